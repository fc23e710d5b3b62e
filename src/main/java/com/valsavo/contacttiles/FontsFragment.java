/*
 * Builds a dialog list of letter fonts from two parallel lists. fonts holds the value saved for
 * each row and labels holds the text the row shows; they stay index-aligned, so the clicked index
 * picks the value. The bundled font is always first, so the list is never empty even when the
 * folder is missing.
 */
package com.valsavo.contacttiles;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.valsavo.contacttilesplus.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The letter's font: the bundled normal_regular.ttf, then the .ttf files the user put in
 * ContactTiles/Fonts on external storage. A choice goes to MainActivity.applySetting, as the
 * asset name or the file's path, and closes the list.
 */
public class FontsFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> fonts = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        fonts.add("normal_regular.ttf");
        labels.add("normal_regular.ttf");

        // listFiles returns null when the folder doesn't exist or can't be read, hence the check
        // below.
        File[] files = new File(Environment.getExternalStorageDirectory(), "ContactTiles/Fonts").listFiles();
        if (files != null) {
            for (File file : files) {
                // The match is case-sensitive, so a file named "X.TTF" is not listed.
                if (file.getName().endsWith(".ttf")) {
                    // The absolute path is what ServiceCreateTiles.loadTypeface opens as a file
                    // when no asset has that name.
                    fonts.add(file.getAbsolutePath());
                    labels.add(file.getName());
                }
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fonts_title)
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list closes itself after an item's click.
                        ((MainActivity) getActivity()).applySetting("letter", 0, fonts.get(which));
                    }
                })
                .create();
    }
}
