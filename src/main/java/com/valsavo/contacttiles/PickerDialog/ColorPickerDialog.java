/*
 * Shows either the avatar page or a colour grid, as the "avatar" argument set in newInstance
 * decides. The colour grid joins three runs into one list: built-in palettes, then saved palettes,
 * then single colours. The click handler recovers the kind and the index by subtracting the
 * lengths of the earlier runs, so the order in which icons are added must match its ranges.
 */
package com.valsavo.contacttiles.PickerDialog;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valsavo.contacttiles.AvatarsFragment;
import com.valsavo.contacttiles.MainActivity;
import com.valsavo.contacttiles.PreferencesStore;
import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttilesplus.R;

import java.util.ArrayList;

/**
 * The settings' picker. With avatar it shows the AvatarsFragment's icons; without, one grid of
 * the built-in palettes, the studio's saved palettes (with their names) and the single colours.
 * A choice goes to MainActivity.applySetting and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {

    /** Each icon's colours are the array of the same name (MainActivity.applySetting). */
    static final int[] PALETTES = {R.drawable.pal_default, R.drawable.pal_pastel, R.drawable.pal_dark};

    /**
     * Arguments survive the dialog's recreation, unlike fields, so onCreateView reads the mode
     * from them.
     */
    public static ColorPickerDialog newInstance(boolean avatar) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("avatar", avatar);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments().getBoolean("avatar")) {
            View view = inflater.inflate(R.layout.dialog_picker_avatars, container, false);
            // A restored dialog gets its page back from the child fragment manager.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction().add(R.id.picker_container,
                        AvatarsFragment.getInstance(getActivity())).commit();
            }
            return view;
        }

        ArrayList<Drawable> icons = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        for (int palette : PALETTES) {
            icons.add(ContextCompat.getDrawable(getActivity(), palette));
            // A null label keeps the cell's text hidden, and adding one per icon keeps labels
            // index-aligned with icons.
            labels.add(null);
        }

        final ArrayList<String> names = StudioActivity.loadPaletteNames(PreferencesStore.getInstance(getActivity()));
        // This instance is never attached; it is used only for its getPalettePreview drawing.
        AvatarsFragment previews = AvatarsFragment.getInstance(getActivity());
        for (String name : names) {
            icons.add(previews.getPalettePreview(name));
            labels.add(name);
        }

        // Read once into colours so that a click sends the exact value behind each circle.
        TypedArray array = getResources().obtainTypedArray(R.array.single_colors);
        final int[] colours = new int[array.length()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = array.getColor(i, 0);
            icons.add(IconAdapter.tintedCircle(getActivity(), colours[i]));
            labels.add(null);
        }
        // The TypedArray must be recycled once its values have been copied out.
        array.recycle();

        GridView grid = (GridView) inflater.inflate(R.layout.picker_grid, container, false);
        grid.setAdapter(new IconAdapter(icons, labels));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainActivity main = (MainActivity) getActivity();
                // With 3 palettes and 2 saved names, positions 0–2 are palettes, positions 3–4 are
                // saved palettes (name index is position − 3), and position 5 onward are single
                // colours (colour index is position − 5).
                if (position < PALETTES.length) {
                    main.applySetting("palette", PALETTES[position], null);
                } else if (position < PALETTES.length + names.size()) {
                    // -666 is the value ServiceCreateTiles.loadColors reads as the saved custom
                    // palette; the name is passed alongside it.
                    main.applySetting("palette", -666, names.get(position - PALETTES.length));
                } else {
                    main.applySetting("color", colours[position - PALETTES.length - names.size()], null);
                }
                // Called only after applySetting has run, whichever branch was taken.
                dismiss();
            }
        });
        return grid;
    }
}
