/*
 * Sets up the app for Robolectric and drives it as the system would. A test first calls
 * contacts(), which drops the cached PreferencesStore and registers a fresh ContactsProviderStub
 * at the contacts authority, and then starts MainActivity. After each action the helpers idle the
 * main looper and flush pending fragment transactions, so assertions see a settled screen and
 * store. All reads and writes go through RuntimeEnvironment's application and its ContentResolver.
 */
package com.valsavo.contacttiles;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valsavo.contacttiles.stubs.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the contacts provider stand-in, the start and the started services. */
final class TestSupport {

    private TestSupport() {
    }

    /** A fresh settings store and a provider holding these visible contacts. */
    static void contacts(String... names) {
        // Nulls PreferencesStore's static instance so the next getInstance builds a store for this
        // test rather than reusing one from an earlier test; if the field is not found, the test
        // fails with an AssertionError.
        try {
            Field instance = PreferencesStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each call registers a new provider instance whose helper has no database name, so
        // contacts from earlier tests are gone.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        for (String name : names) addContact(name, true);
    }

    static long addContact(String name, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // Passing visible = false adds a contact outside the visible groups.
        values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, visible ? 1 : 0);
        // The provider returns the raw_contacts URI with the new row id appended; in
        // ContactsProviderStub that id is also the contact's _id.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
    }

    /** The contact's photo as stored in its Photo data row, or null. */
    static byte[] photoBytes(long rawContactId) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{Long.toString(rawContactId), Photo.CONTENT_ITEM_TYPE}, null);
        try {
            // Only the first matching Photo row is read; with no row the result is null.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Starts MainActivity as the launcher does, with or without the contacts permission. */
    static MainActivity startMain(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are set before the activity is built, so its onCreate already sees them
        // granted or denied.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS);
        }
        // The launcher intent gives the activity the same intent it gets on a device; setup()
        // takes it through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        // Makes the options menu, so tests can click its items.
        activity.openOptionsMenu();
        // Then runs looper work and framework transactions, so the settings fragment is attached
        // before click looks it up.
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }

    /**
     * The activity as the system brings it back from its saved state, with the menu made; the
     * caller clears the statics first when the process was killed.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T restore(T activity) {
        Bundle state = new Bundle();
        // Saves state as the system would before destroying the activity; the new instance is set
        // up from that bundle with the old intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        T restored = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
        restored.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        restored.getFragmentManager().executePendingTransactions();
        return restored;
    }

    /** Taps a row of the main screen's settings and lets whatever it opens come up. */
    static Preference click(MainActivity activity, String key) {
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("main_fragment");
        ListView rows = (ListView) settings.getView().findViewById(android.R.id.list);
        // Rows are matched by identity; for a key not on the screen nothing is clicked and null is
        // returned.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) == settings.findPreference(key))
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
        // Both fragment managers are flushed: the font picker is a framework fragment, the GLOBAL
        // pickers are support fragments.
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().executePendingTransactions();
        return settings.findPreference(key);
    }

    /** Runs every service started so far as the system would, IntentService work included. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until the queue is empty, so services started by a service while it runs are run
        // as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Needs an explicit component: an intent without one makes getComponent() null and
                // this line throw.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                // Runs onStartCommand; any work a service queues on other loopers, such as an
                // IntentService's worker, runs when the loop below idles every looper.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        // Main looper last, for work the services posted back to it.
        ShadowLooper.idleMainLooper();
    }
}
