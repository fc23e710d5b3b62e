/*
 * Builds palettes in StudioActivity and checks that the colour picker then offers them, and that
 * saving refuses a missing name or a missing colour. setUp registers one contact and starts
 * MainActivity. studio() opens the studio from that activity's menu, builds it from the intent
 * MainActivity started, types the name and toggles grid cells. Picking the saved palette reuses
 * SettingsPickersTest's picker and choose on the main screen.
 */
package com.valsavo.contacttiles;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.GridView;

import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttilesplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The studio makes a named palette that the colour picker then offers. */
@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {

    private Application app;
    private PreferencesStore store;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.contacts("Ann");
        app = RuntimeEnvironment.getApplication();
        store = PreferencesStore.getInstance(app);
        main = TestSupport.startMain(true);
    }

    /** Opens the studio from the main screen's menu and toggles the single colours at these positions. */
    private StudioActivity studio(String name, int... positions) {
        // Robolectric does not launch started activities itself, so the intent is taken from the
        // shadow application and the studio is built from it here.
        main.toolbar.getMenu().performIdentifierAction(R.id.action_studio, 0);
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) studio.findViewById(R.id.studio_name)).setText(name);
        GridView grid = (GridView) studio.findViewById(R.id.studio_colors);
        // Each click toggles a cell, so a position given twice ends unselected.
        for (int position : positions) grid.performItemClick(null, position, position);
        return studio;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedPaletteIsChosenInTheColourPicker() {
        // Colour 0 is toggled on and off again.
        StudioActivity studio = studio("Sea", 0, 4, 5, 9, 0);
        GridView grid = (GridView) studio.findViewById(R.id.studio_colors);
        // Selection shows as the activated state of the grid's child views; cell 0 was clicked
        // twice and is off.
        assertTrue(grid.getChildAt(4).isActivated());
        assertFalse(grid.getChildAt(0).isActivated());
        studio.findViewById(R.id.studio_save).performClick();
        assertTrue(studio.isFinishing());
        int[] colours = app.getResources().getIntArray(R.array.single_colors);
        // The expected palette is colours 4, 5 and 9, in that order.
        int[] sea = {colours[4], colours[5], colours[9]};

        Preference row = TestSupport.click(main, "pref_color_set");
        GridView picker = (GridView) SettingsPickersTest.picker(main).getView();
        // Item 3 comes right after the three built-in palettes, so the first saved palette sits
        // there.
        assertEquals("Sea", picker.getAdapter().getItem(3));
        SettingsPickersTest.choose(main, picker, 3);

        // A studio palette is stored as this fixed PALETTE value plus its name in
        // CUSTOM_PALETTE_NAME.
        assertEquals(-666, store.getInt(PrefKeys.PALETTE, 0));
        assertEquals("Sea", store.getString(PrefKeys.CUSTOM_PALETTE_NAME, null));
        assertEquals("Sea", row.getSummary());
        // The row's preview has a stripe per colour, left to right.
        Bitmap preview = ((BitmapDrawable) row.getIcon()).getBitmap();
        int width = preview.getWidth();
        // Samples the middle of each third of row 1 (width/6, width/2, 5*width/6), so three equal
        // stripes yield the three colours; NATIVE graphics mode is what gives real pixels here.
        int[] stripes = {preview.getPixel(width / 6, 1), preview.getPixel(width / 2, 1), preview.getPixel(width * 5 / 6, 1)};
        assertArrayEquals(sea, stripes);
    }

    @Test
    public void withoutANameOrAColourNothingIsStored() {
        StudioActivity noName = studio("", 4);
        noName.findViewById(R.id.studio_save).performClick();
        // An empty name is refused with a toast, and the studio stays open.
        assertEquals(app.getString(R.string.studio_no_name), ShadowToast.getTextOfLatestToast());
        assertFalse(noName.isFinishing());

        StudioActivity noColour = studio("Sea");
        noColour.findViewById(R.id.studio_save).performClick();
        assertEquals(app.getString(R.string.studio_no_colors), ShadowToast.getTextOfLatestToast());
        // After both refusals, no palette name has been stored.
        assertTrue(StudioActivity.loadPaletteNames(store).isEmpty());

        // The toolbar's home arrow goes back.
        shadowOf(noColour).clickMenuItem(android.R.id.home);
        assertTrue(noColour.isFinishing());
    }
}
