/*
 * Checks MainActivity's permission flow. Without WRITE_CONTACTS it shows the "perm" fragment,
 * whose button requests that permission, and a granted result swaps in the settings fragment
 * "main_fragment". It then checks the settings rebuild when MainActivity's static settings and
 * avatarSizes are null on restore.
 */
package com.valsavo.contacttiles;

import android.Manifest;
import android.widget.Button;

import com.valsavo.contacttilesplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.contacts("Ann", "Bob", "Cid");
    }

    @Test
    public void withoutPermissionAsksForItThenShowsTheSettings() {
        MainActivity activity = TestSupport.startMain(false);
        assertNull(activity.getFragmentManager().findFragmentByTag("main_fragment"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("perm"));

        ((Button) activity.findViewById(R.id.buttonPermission)).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);

        // Grants in the shadow first, so the activity's own permission checks agree with the
        // result passed in next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // Runs the fragment swap committed by the result handler, so the lookups below see it.
        activity.getFragmentManager().executePendingTransactions();

        MainActivity.SettingsFragment settings = (MainActivity.SettingsFragment)
                activity.getFragmentManager().findFragmentByTag("main_fragment");
        assertNotNull(settings);
        assertNull(activity.getFragmentManager().findFragmentByTag("perm"));
        assertTrue(settings.findPreference("pref_add_tiles").isEnabled());
        // With nothing stored, the size row's summary reads "Small 96x96".
        assertEquals("Small 96x96", settings.findPreference("pref_size_set").getSummary());

        // Back after the process was killed in the background: the settings come back.
        MainActivity.settings = null;
        MainActivity.avatarSizes = null;
        activity = TestSupport.restore(activity);
        settings = (MainActivity.SettingsFragment) activity.getFragmentManager().findFragmentByTag("main_fragment");
        assertEquals("Small 96x96", settings.findPreference("pref_size_set").getSummary());
    }
}
