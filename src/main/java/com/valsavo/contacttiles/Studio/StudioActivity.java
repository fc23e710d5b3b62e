/*
 * Lets the user name a palette and toggle single colours, then stores it. It also offers static
 * helpers that the picker and the tile service use to read saved palettes. The colour grid is
 * index-aligned with colours, so a checked position maps straight to a colour value. Storage has
 * two layers: one newline-joined list of names, and one string of comma-joined decimal ints per
 * name, which the load methods split back.
 */
package com.valsavo.contacttiles.Studio;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.valsavo.contacttiles.PickerDialog.IconAdapter;
import com.valsavo.contacttiles.PreferencesStore;
import com.valsavo.contacttilesplus.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The studio where a named custom palette is made. Saved palettes are kept in PreferencesStore:
 * their names, one a line, under PALETTE_NAMES, and each palette's colours, comma separated,
 * under PALETTE_PREFIX + name. The screen: a name, the single colours to toggle, and Save.
 */
public class StudioActivity extends AppCompatActivity {

    static final String PALETTE_NAMES = "customPalettes";
    /**
     * Put in front of the name to form each palette's colour key, e.g. "customPalette_Warm".
     */
    static final String PALETTE_PREFIX = "customPalette_";

    private EditText nameField;
    private GridView colourGrid;
    /**
     * Filled from single_colors in onCreate; index i is grid position i.
     */
    private int[] colours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_studio);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameField = (EditText) findViewById(R.id.studio_name);

        // The grid's multiple choice mode keeps the toggled colours; a chosen cell is activated,
        // which its background shows.
        TypedArray array = getResources().obtainTypedArray(R.array.single_colors);
        colours = new int[array.length()];
        ArrayList<Drawable> circles = new ArrayList<>();
        for (int i = 0; i < colours.length; i++) {
            colours[i] = array.getColor(i, 0);
            circles.add(IconAdapter.tintedCircle(this, colours[i]));
        }
        array.recycle();
        colourGrid = (GridView) findViewById(R.id.studio_colors);
        // No labels, so each cell shows only its circle.
        colourGrid.setAdapter(new IconAdapter(circles, null));

        findViewById(R.id.studio_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Home goes back, as in AboutActivity. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so no other menu handling runs after this.
        return true;
    }

    /** Stores the palette and closes the studio; without a name or a colour only a toast shows. */
    private void save() {
        // Trimmed, so a name of only spaces counts as empty.
        String name = nameField.getText().toString().trim();
        ArrayList<Integer> chosen = new ArrayList<>();
        SparseBooleanArray checked = colourGrid.getCheckedItemPositions();
        for (int i = 0; i < colours.length; i++) {
            // Positions never touched read as false.
            if (checked.get(i)) {
                chosen.add(colours[i]);
            }
        }

        // Either failed check leaves the studio open with nothing stored.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.studio_no_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (chosen.isEmpty()) {
            Toast.makeText(this, R.string.studio_no_colors, Toast.LENGTH_SHORT).show();
            return;
        }
        savePalette(PreferencesStore.getInstance(this), name, chosen);
        finish();
    }

    public static ArrayList<String> loadPaletteNames(PreferencesStore prefs) {
        String names = prefs.getString(PALETTE_NAMES, "");
        ArrayList<String> list = new ArrayList<>();
        // Splitting an empty string would give one empty name, hence the guard.
        if (!names.isEmpty()) list.addAll(Arrays.asList(names.split("\n")));
        return list;
    }

    public static int[] loadPaletteColors(PreferencesStore prefs, String name) {
        String stored = prefs.getString(PALETTE_PREFIX + name, "");
        if (stored.isEmpty()) return new int[0];
        String[] parts = stored.split(",");
        int[] colors = new int[parts.length];
        // parseInt accepts the negative numbers that join wrote for colours with a high alpha
        // byte; for example, opaque red 0xFFFF0000 is stored as -65536.
        for (int i = 0; i < parts.length; i++) colors[i] = Integer.parseInt(parts[i]);
        return colors;
    }

    static void savePalette(PreferencesStore prefs, String name, ArrayList<Integer> colors) {
        ArrayList<String> names = loadPaletteNames(prefs);
        // Saving under an existing name keeps its place in the list and overwrites its colours.
        if (!names.contains(name)) names.add(name);
        prefs.putString(PALETTE_NAMES, TextUtils.join("\n", names));
        prefs.putString(PALETTE_PREFIX + name, TextUtils.join(",", colors));
    }
}
