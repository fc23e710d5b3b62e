package com.valsavo.contacttiles.Studio;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.valsavo.contacttiles.PreferencesStore;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The studio where a named custom palette is made. Saved palettes are kept in PreferencesStore:
 * their names, one a line, under PALETTE_NAMES, and each palette's colours, comma separated,
 * under PALETTE_PREFIX + name.
 */
public class StudioActivity extends AppCompatActivity {

    static final String PALETTE_NAMES = "customPalettes";
    static final String PALETTE_PREFIX = "customPalette_";

    public static ArrayList<String> loadPaletteNames(PreferencesStore prefs) {
        String names = prefs.getString(PALETTE_NAMES, "");
        ArrayList<String> list = new ArrayList<>();
        if (!names.isEmpty()) list.addAll(Arrays.asList(names.split("\n")));
        return list;
    }

    public static int[] loadPaletteColors(PreferencesStore prefs, String name) {
        String stored = prefs.getString(PALETTE_PREFIX + name, "");
        if (stored.isEmpty()) return new int[0];
        String[] parts = stored.split(",");
        int[] colors = new int[parts.length];
        for (int i = 0; i < parts.length; i++) colors[i] = Integer.parseInt(parts[i]);
        return colors;
    }

    static void savePalette(PreferencesStore prefs, String name, ArrayList<Integer> colors) {
        ArrayList<String> names = loadPaletteNames(prefs);
        if (!names.contains(name)) names.add(name);
        prefs.putString(PALETTE_NAMES, TextUtils.join("\n", names));
        prefs.putString(PALETTE_PREFIX + name, TextUtils.join(",", colors));
    }
}
