package com.valsavo.contacttiles;

import android.support.design.widget.BottomSheetDialogFragment;

public class TileSheetFragment extends BottomSheetDialogFragment {
}
