/*
 * Covers MainActivity's toolbar menu, its rate dialog driven by a stored launch count, the About
 * screen, and the rows that start the tile services and the contact list. Each test launches the
 * activity through TestSupport with the permission granted, after setUp leaves one contact and a
 * PreferencesStore to seed or read.
 */
package com.valsavo.contacttiles;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttiles.TileFactory.ServiceCreateTiles;
import com.valsavo.contacttiles.TileFactory.ServiceObserveContacts;
import com.valsavo.contacttiles.TileFactory.ServiceRemoveTiles;
import com.valsavo.contacttilesplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's rate dialog, menu, About and contacts rows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private PreferencesStore store;

    @Before
    public void setUp() {
        TestSupport.contacts("Ann");
        app = RuntimeEnvironment.getApplication();
        store = PreferencesStore.getInstance(app);
    }

    /** The launch count is stored in "rateDialog" (1 before the first launch). */
    private AlertDialog launchWithCount(int count) {
        // Seeded before the launch, since the launch reads this count to decide whether the dialog
        // shows.
        store.putInt("rateDialog", count);
        TestSupport.startMain(true);
        // Returns the last dialog Robolectric saw, or null if none has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogShowsOnTheFifteenthLaunch() {
        // At 14 no dialog appears. At 15 it shows on every launch in the loop, since each launch
        // starts again from the seeded count, so each button gets a fresh dialog.
        assertNull(launchWithCount(14));
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        // What each button leaves in "rateDialog": positive and neutral store -9999, and negative
        // resets the count to 0.
        int[] stored = {-9999, -9999, 0};
        for (int i = 0; i < buttons.length; i++) {
            AlertDialog dialog = launchWithCount(15);
            assertTrue(dialog.isShowing());
            dialog.getButton(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(stored[i], store.getInt("rateDialog", 1));
        }
    }

    @Test
    public void menuTogglesAutoCreationAndOpensStudioAndAbout() {
        MainActivity activity = TestSupport.startMain(true);
        // The flag is off, so the launch stops the observer.
        assertEquals(ServiceObserveContacts.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Menu menu = activity.toolbar.getMenu();

        // Each toggle flips "autoCreation" and starts or stops the observer to match, so two
        // toggles return to off.
        menu.performIdentifierAction(R.id.action_auto, 0);
        assertTrue(store.getBoolean("autoCreation", false));
        assertEquals(ServiceObserveContacts.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_auto, 0);
        assertFalse(store.getBoolean("autoCreation", true));
        assertEquals(ServiceObserveContacts.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        menu.performIdentifierAction(R.id.action_studio, 0);
        assertEquals(StudioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionCatModeAndLibraries() {
        MainActivity main = TestSupport.startMain(true);
        main.toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // Back after the process was killed: its settings are read again.
        AboutActivity.prefs = null;
        about = TestSupport.restore(about);
        AboutActivity.AboutFragment fragment = (AboutActivity.AboutFragment)
                about.getFragmentManager().findFragmentByTag("about_fragment");

        assertEquals("Contact Tiles Plus 3.7.1p", fragment.findPreference("pref_about_versioninfo").getTitle());
        Preference version = fragment.findPreference("pref_about_version");
        String[] toasts = {".", "..", "...", "Cat mode on"};
        // The first three clicks toast a growing row of dots; the fourth turns cat mode on and
        // stores "cat_mode" as true.
        for (String toast : toasts) {
            version.getOnPreferenceClickListener().onPreferenceClick(version);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(store.getBoolean("cat_mode", false));

        Preference libraries = fragment.findPreference("pref_about_libs");
        // The libraries row opens a dialog rather than an activity.
        libraries.getOnPreferenceClickListener().onPreferenceClick(libraries);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void tileRowsStartTheGlobalServicesAndContactsOpensTheList() {
        MainActivity activity = TestSupport.startMain(true);

        TestSupport.click(activity, "pref_add_tiles");
        Intent create = shadowOf(app).getNextStartedService();
        assertEquals(ServiceCreateTiles.class.getName(), create.getComponent().getClassName());
        // Both tile rows put GLOBAL true on their service Intents, as the create helper in
        // CreateTilesTest does.
        assertTrue(create.getBooleanExtra("GLOBAL", false));

        TestSupport.click(activity, "pref_remove_tiles");
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals(ServiceRemoveTiles.class.getName(), remove.getComponent().getClassName());
        assertTrue(remove.getBooleanExtra("GLOBAL", false));

        TestSupport.click(activity, "pref_contacts_list");
        assertEquals(ContactListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
