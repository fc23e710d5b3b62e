/*
 * Checks the services that write and delete tile photos in the contacts provider. setUp registers
 * Ann, Bob and Cid and runs ServiceCreateTiles once, so every contact starts with a photo. Each
 * test then starts removal, observation or the boot receiver. It calls
 * TestSupport.runStartedServices to run whatever was queued, then reads photos back with
 * photoBytes.
 */
package com.valsavo.contacttiles;

import android.app.Application;
import android.content.Intent;

import com.valsavo.contacttiles.TileFactory.ServiceCreateTiles;
import com.valsavo.contacttiles.TileFactory.ServiceObserveContacts;
import com.valsavo.contacttiles.TileFactory.ServiceRemoveTiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Removing tiles, and creating them on contact changes (while observed, and after boot). */
@RunWith(RobolectricTestRunner.class)
public class TileServicesTest {

    private Application app;

    @Before
    public void setUp() {
        // In a fresh provider the autoincrement ids make Ann 1, Bob 2 and Cid 3, which the
        // photoBytes calls below rely on.
        TestSupport.contacts("Ann", "Bob", "Cid");
        app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, ServiceCreateTiles.class).putExtra("GLOBAL", true));
        // Leaves the service queue empty, so each test sees only the services it starts.
        TestSupport.runStartedServices();
    }

    @Test
    public void removeFromMainScreenDeletesEveryPhoto() {
        int[] updates = CreateTilesTest.countUpdates();
        TestSupport.click(TestSupport.startMain(true), "pref_remove_tiles");
        TestSupport.runStartedServices();

        assertNull(TestSupport.photoBytes(1));
        assertNull(TestSupport.photoBytes(2));
        assertNull(TestSupport.photoBytes(3));
        assertEquals(1, updates[0]);
    }

    @Test
    public void removeFromListDeletesOnlyTheListedPhotos() {
        // As ContactListActivity.startTileService sends it.
        ArrayList<Contact> listed = new ArrayList<>(Arrays.asList(new Contact(2, "Bob", null, null)));
        app.startService(new Intent(app, ServiceRemoveTiles.class).putExtra("GLOBAL", true)
                .putParcelableArrayListExtra("contactsList", listed));
        TestSupport.runStartedServices();

        assertNotNull(TestSupport.photoBytes(1));
        assertNull(TestSupport.photoBytes(2));
        assertNotNull(TestSupport.photoBytes(3));
    }

    @Test
    public void newContactGetsATileOnlyWhileObserved() {
        // Created and started by hand instead of through runStartedServices, so it stays alive
        // until destroy() below.
        ServiceController<ServiceObserveContacts> observer =
                Robolectric.buildService(ServiceObserveContacts.class).create().startCommand(0, 1);
        // The stub provider notifies Contacts.CONTENT_URI on this insert, which is what the
        // observer reacts to.
        long dee = TestSupport.addContact("Dee", true);
        TestSupport.runStartedServices();
        // runStartedServices returned: the tile's own write started one more run, which found
        // no contact without a photo and wrote nothing.
        assertNotNull(TestSupport.photoBytes(dee));

        // Once destroyed, the observer no longer reacts, so Eve's insert starts no tile run.
        observer.destroy();
        long eve = TestSupport.addContact("Eve", true);
        TestSupport.runStartedServices();
        assertNull(TestSupport.photoBytes(eve));
    }

    @Test
    public void bootStartsTheObserverOnlyWhenAutoCreationIsOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootCompletedReceiver().onReceive(app, boot);
        // With OBSERVE_CONTACTS not set, the receiver starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        PreferencesStore.getInstance(app).putBoolean(PrefKeys.OBSERVE_CONTACTS, true);
        new BootCompletedReceiver().onReceive(app, boot);
        // Runs the observer service the receiver started, so the insert below is seen.
        TestSupport.runStartedServices();
        long dee = TestSupport.addContact("Dee", true);
        TestSupport.runStartedServices();
        assertNotNull(TestSupport.photoBytes(dee));
    }
}
