package com.valsavo.contacttiles;

import android.app.DialogFragment;

public class FontsFragment extends DialogFragment {
}
