/*
 * Drives the main screen's avatar, colour, size and font rows through Robolectric and checks both
 * what PreferencesStore holds afterwards and the row's icon or summary. Before each test, setUp
 * resets the store and the contacts provider to one contact, Ann, whose initial "A" is the letter
 * avatar. TestSupport.startMain opens MainActivity and TestSupport.click taps a row by key. picker
 * and choose are package-static so StudioActivityTest can reuse them on the colour picker's grid.
 */
package com.valsavo.contacttiles;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.ListView;

import com.mikepenz.iconics.IconicsDrawable;
import com.valsavo.contacttilesplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The style rows of the main screen: avatar, colour, size and font. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPickersTest {

    /**
     * Read after the pickers act, so assertions see what the activity wrote; tests also seed
     * values in it before startMain.
     */
    private PreferencesStore store;

    @Before
    public void setUp() {
        // Must run before getInstance: contacts() clears PreferencesStore's cached instance, so a
        // store taken earlier would not be the one this test's activity uses.
        TestSupport.contacts("Ann");
        store = PreferencesStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The avatar and colour pickers live in the support fragment manager under the tag GLOBAL;
     * null means no picker is open, which choose asserts.
     */
    static DialogFragment picker(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GLOBAL");
    }

    /** Clicks a cell of the picker's grid; the picker closes. */
    static void choose(MainActivity activity, GridView grid, int position) {
        // The view argument is null, so this only works while the grid's listener uses the
        // position and id alone.
        grid.performItemClick(null, position, position);
        // The choice and the dismissal may be posted to the main looper; idling it and then
        // flushing pending transactions lets the dialog's removal finish before the null check.
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(picker(activity));
    }

    @Test
    public void avatarRowStoresTheChosenIcon() {
        // Letter mode on first, so the row starts with Ann's initial and the test can see the icon
        // choice turn letter mode off.
        store.putBoolean(PrefKeys.USE_LETTER, true);
        MainActivity activity = TestSupport.startMain(true);
        Preference row = TestSupport.click(activity, "pref_avatars_set");
        assertEquals("A", ((IconicsDrawable) row.getIcon()).getPlainIcon());

        DialogFragment picker = picker(activity);
        // The picker hosts its pages as child fragments; the avatar grid is the first.
        AvatarsFragment page = (AvatarsFragment) picker.getChildFragmentManager().getFragments().get(0);
        // The position is looked up in AvatarsFragment.iconNames() rather than fixed, which
        // assumes the grid shows icons in that list's order.
        choose(activity, (GridView) page.getView(), AvatarsFragment.iconNames().indexOf("cta_heart"));

        assertEquals("cta_heart", store.getString(PrefKeys.ICON_NAME, null));
        // The default is the opposite of the expected value, so a missing key fails the assertion
        // instead of passing by default; the same holds for the USE_PALETTE checks below.
        assertFalse(store.getBoolean(PrefKeys.USE_LETTER, true));
        assertEquals("cta_heart", ((IconicsDrawable) row.getIcon()).getIcon().getName());
    }

    @Test
    public void colourRowStoresABuiltInPaletteOrASingleColour() {
        MainActivity activity = TestSupport.startMain(true);

        Preference row = TestSupport.click(activity, "pref_color_set");
        // Cell 1 is the second built-in palette, which the assertions expect to be pal_pastel.
        choose(activity, (GridView) picker(activity).getView(), 1);
        assertEquals(R.array.pal_pastel, store.getInt(PrefKeys.PALETTE, 0));
        assertEquals(R.drawable.pal_pastel, store.getInt(PrefKeys.PALETTE_ICON, 0));
        assertTrue(store.getBoolean(PrefKeys.USE_PALETTE, false));
        // getCreatedFromResId shows the row icon was loaded from the palette's drawable resource.
        assertEquals(R.drawable.pal_pastel, shadowOf(row.getIcon()).getCreatedFromResId());

        TestSupport.click(activity, "pref_color_set");
        GridView grid = (GridView) picker(activity).getView();
        // The single colours follow the three built-in palettes; no custom palette is saved.
        int blue = activity.getResources().obtainTypedArray(R.array.single_colors).getColor(4, 0);
        // Cell 3 + 4 = 7: past the three palette cells, the fifth single colour, index 4 of
        // single_colors, read above.
        choose(activity, grid, 3 + 4);
        assertEquals(blue, store.getInt(PrefKeys.COLOR, 0));
        assertFalse(store.getBoolean(PrefKeys.USE_PALETTE, true));
        // A single colour is shown by tinting the row icon with the colour in MULTIPLY mode.
        assertEquals(new PorterDuffColorFilter(blue, PorterDuff.Mode.MULTIPLY), row.getIcon().getColorFilter());
    }

    @Test
    public void sizeRowStepsThroughTheProviderSizesAndWraps() {
        MainActivity activity = TestSupport.startMain(true);
        // Each click advances one step, and the third wraps round: 360 to 720 to 96; 720 is
        // ContactsProviderStub.DISPLAY_MAX_DIM, the provider's largest photo side.
        String[] summaries = {"Medium 360x360", "Large 720x720", "Small 96x96"};
        int[] sizes = {360, 720, 96};
        for (int i = 0; i < sizes.length; i++) {
            Preference row = TestSupport.click(activity, "pref_size_set");
            assertEquals(summaries[i], row.getSummary());
            assertEquals(sizes[i], store.getInt(PrefKeys.AVATAR_SIZE, 0));
        }
    }

    @Test
    public void fontRowListsTheBundledAndTheUsersFonts() throws Exception {
        // The user's font folder on external storage gets one real font and one non-font file; the
        // list below must show mine.ttf but not notes.txt.
        File fonts = new File(Environment.getExternalStorageDirectory(), "ContactTiles/Fonts");
        fonts.mkdirs();
        File mine = new File(fonts, "mine.ttf");
        // Copies the bundled asset so mine.ttf is a loadable font.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("normal_regular.ttf"), mine.toPath());
        new File(fonts, "notes.txt").createNewFile();

        MainActivity activity = TestSupport.startMain(true);
        Preference row = TestSupport.click(activity, "pref_font_size");
        FontsFragment fragment = (FontsFragment) activity.getFragmentManager().findFragmentByTag("font");
        // The font picker is a framework fragment (getFragmentManager) holding a support
        // AlertDialog, unlike the grid pickers in the support manager.
        ListView list = ((android.support.v7.app.AlertDialog) fragment.getDialog()).getListView();
        // Bundled font first, then the user's fonts; notes.txt is filtered out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("normal_regular.ttf", list.getAdapter().getItem(0));
        assertEquals("mine.ttf", list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        // Choosing a user font turns letter mode on and stores its absolute path, and the avatar
        // row shows Ann's initial again.
        assertTrue(store.getBoolean(PrefKeys.USE_LETTER, false));
        assertEquals(mine.getAbsolutePath(), store.getString(PrefKeys.LETTER_FONT, null));
        assertFalse(fragment.isAdded());
        Preference avatar = row.getPreferenceManager().findPreference("pref_avatars_set");
        assertEquals("A", ((IconicsDrawable) avatar.getIcon()).getPlainIcon());
    }
}
