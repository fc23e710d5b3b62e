/*
 * Runs MainActivity once against ContactsProviderStub with contacts from a text file, then prints
 * the toolbar title and settings rows and saves the drawn screen as a PNG.
 */
package com.valsavo.contacttiles.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.valsavo.contacttiles.MainActivity;
import com.valsavo.contacttilesplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: not a test (surefire's default includes skip it), run with
 * {@code mvn -B test -Dtest=StartApp -Dcontacts=FILE}. It registers the contacts provider
 * stand-in, adds the contacts named in FILE (one a line, default stubs/contacts.txt), grants the
 * contacts permission as a user tapping Allow would, starts MainActivity, prints what the screen
 * shows and writes the screen to a PNG whose path it prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        File names = new File(System.getProperty("contacts", "stubs/contacts.txt"));
        for (String name : Files.readAllLines(names.toPath(), StandardCharsets.UTF_8)) {
            // Names are trimmed, blank lines skipped.
            if (name.trim().isEmpty()) continue;
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, name.trim());
            app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        activity.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        MainActivity.SettingsFragment settings = (MainActivity.SettingsFragment)
                activity.getFragmentManager().findFragmentByTag("main_fragment");
        print(settings.getPreferenceScreen(), "");

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/main-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screen: " + png);
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            CharSequence summary = preference.getSummary();
            System.out.println(indent + preference.getTitle() + (summary == null ? "" : " | " + summary));
            if (preference instanceof PreferenceGroup) print((PreferenceGroup) preference, indent + "  ");
        }
    }
}
