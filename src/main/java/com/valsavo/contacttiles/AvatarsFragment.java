package com.valsavo.contacttiles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

public class AvatarsFragment extends Fragment {

    public static AvatarsFragment getInstance(Context context) {
        return new AvatarsFragment();
    }

    public Drawable getPalettePreview(String name) {
        return null;
    }
}
