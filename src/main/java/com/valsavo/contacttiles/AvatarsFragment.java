/*
 * Builds the avatar page of the picker as a grid of icon drawables. A click stores the chosen icon
 * name through MainActivity.applySetting and dismisses the parent dialog. iconNames fixes the
 * order, so a grid position maps straight back to a name. getPalettePreview is separate from the
 * grid: it draws a stored custom palette as a striped bitmap and needs no lifecycle, only the
 * context field.
 */
package com.valsavo.contacttiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mikepenz.ct_avatars_typeface_library.ct_avatars;
import com.mikepenz.iconics.IconicsDrawable;
import com.valsavo.contacttiles.PickerDialog.IconAdapter;
import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttilesplus.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The picker's page of avatar icons, inside ColorPickerDialog. MainActivity also uses an instance
 * that is never attached for getPalettePreview, which therefore only uses the Context given to
 * getInstance.
 */
public class AvatarsFragment extends Fragment {

    /**
     * Set only by getInstance. A fragment that the system recreates through the no-argument
     * constructor has this field null, so getPalettePreview needs an instance made by getInstance.
     */
    private Context context;

    public static AvatarsFragment getInstance(Context context) {
        AvatarsFragment fragment = new AvatarsFragment();
        fragment.context = context;
        return fragment;
    }

    /** A few GoogleMaterial icons, then every ct_avatars icon. */
    static ArrayList<String> iconNames() {
        // The material names come first and the ct_avatars names follow in enum order;
        // onCreateView and the click handler both index this one list.
        ArrayList<String> names = new ArrayList<>(Arrays.asList("gmd_person", "gmd_face", "gmd_mood",
                "gmd_child_care", "gmd_pets", "gmd_favorite", "gmd_star"));
        // A fresh ct_avatars is enough here, since getIcons reads only the enum.
        names.addAll(new ct_avatars().getIcons());
        return names;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so the click listener can map a position back to its name.
        final ArrayList<String> names = iconNames();
        ArrayList<Drawable> icons = new ArrayList<>();
        for (String name : names) {
            // Iconics picks each icon's font by the prefix of its name, so gmd_ and cta_ names can
            // sit side by side in one list.
            icons.add(new IconicsDrawable(getActivity()).icon(name).color(ContextCompat.getColor(getActivity(), R.color.color_icon)).sizeDp(40).respectFontBounds(true));
        }

        GridView grid = (GridView) inflater.inflate(R.layout.picker_grid, container, false);
        // Passing no labels means every cell shows only its icon.
        grid.setAdapter(new IconAdapter(icons, null));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The parent fragment is the dialog that hosts this page, so it is dismissed once the
            // setting has been applied. Both casts assume that host and MainActivity.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).applySetting("icon", 0, names.get(position));
                ((DialogFragment) getParentFragment()).dismiss();
            }
        });
        return grid;
    }

    /** A square of vertical stripes, one per colour of the saved custom palette name. */
    public Drawable getPalettePreview(String name) {
        // An unknown name yields an empty array, so the loop draws nothing and a transparent
        // square is returned.
        int[] colours = StudioActivity.loadPaletteColors(PreferencesStore.getInstance(context), name);
        int size = context.getResources().getDimensionPixelSize(R.dimen.icl_avatar_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colours.length; i++) {
            paint.setColor(colours[i]);
            // Stripe edges use integer division: stripe i spans size*i/n to size*(i+1)/n. With
            // size 100 and 3 colours the stripes cover 0–33, 33–66 and 66–100, so together they
            // always fill the width.
            canvas.drawRect(size * i / colours.length, 0, size * (i + 1) / colours.length, size, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
