package com.valsavo.contacttiles.PickerDialog;

import android.support.v4.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment {

    public static ColorPickerDialog newInstance(boolean avatar) {
        return new ColorPickerDialog();
    }
}
