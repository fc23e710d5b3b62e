/*
 * Shows a bottom sheet built from its arguments (a tiles list, a single flag, a thumbnail path and
 * a name line) and turns its three buttons into tile work. Create and Remove go through the
 * hosting ContactListActivity's startTileService, while Save starts ServiceSaveTiles directly with
 * the tiles from the arguments. Every button dismisses the sheet, and onDismiss reads the single
 * flag to decide whether to clear the activity's selection.
 */
package com.valsavo.contacttiles;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.contacttiles.TileFactory.ServiceSaveTiles;
import com.valsavo.contacttiles.TileFactory.TileItem;
import com.valsavo.contacttilesplus.R;

import java.util.ArrayList;

/**
 * Bottom sheet for the contacts chosen in ContactListActivity: the first one's thumbnail and the
 * name line, then Create, Remove and Save. Each action closes the sheet.
 */
public class TileSheetFragment extends BottomSheetDialogFragment {

    /**
     * Kept from the arguments so the Save listener can send the same list, and so onDismiss can
     * read the flag after onCreateView has run.
     */
    ArrayList<TileItem> tiles;
    boolean single;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_tile, container, false);
        Bundle args = getArguments();
        tiles = args.getParcelableArrayList("tiles");
        single = args.getBoolean("single");
        // A null miniAV falls back to the empty-avatar drawable, which is what a sheet for a
        // contact without a photo shows.
        String miniAV = args.getString("miniAV");

        ImageView avatar = (ImageView) view.findViewById(R.id.sheet_avatar);
        if (miniAV != null)
            avatar.setImageBitmap(((ContactListActivity) getActivity()).loadBitmap(miniAV, 40));
        else avatar.setImageResource(R.drawable.vector_empty_av_circle);
        ((TextView) view.findViewById(R.id.sheet_name)).setText(args.getString("name"));

        // The service is started before dismiss: closing a single-tap sheet clears the selection
        // that startTileService reads.
        view.findViewById(R.id.sheet_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When editing is not allowed, only a toast is shown, but the sheet still closes
                // below.
                if (PrefKeys.isEditingAllowed())
                    ((ContactListActivity) getActivity()).startTileService(1, true);
                else Toast.makeText(getActivity(), R.string.no_editing, Toast.LENGTH_LONG).show();
                dismiss();
            }
        });

        view.findViewById(R.id.sheet_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ContactListActivity) getActivity()).startTileService(0, true);
                dismiss();
            }
        });

        view.findViewById(R.id.sheet_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save bypasses the activity and its selection, sending only the tiles passed in
                // the arguments under the "tilesList" key.
                Intent i = new Intent(getActivity(), ServiceSaveTiles.class);
                i.putParcelableArrayListExtra("tilesList", tiles);
                getActivity().startService(i);
                dismiss();
            }
        });

        return view;
    }

    /**
     * A cancel (Back, a tap outside) ends here too. A sheet opened by a single tap holds a
     * one-row selection, which the list's own Back clears. With no selection (a sheet restored
     * into a recreated list) that Back would leave the list, so it is not called.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ContactListActivity list = (ContactListActivity) getActivity();
        if (single && !list.selectedPositions.isEmpty()) list.onBackPressed();
    }
}
