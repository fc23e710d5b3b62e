/*
 * Runs ServiceCreateTiles against a provider with Ann, Bob and Cid, where only Bob (raw contact 2)
 * has a photo. It decodes each contact's stored photo bytes to check tile size and pixel colours.
 * Native graphics mode gives the drawn tiles real pixels for getPixel and sameAs. Settings are
 * written to PreferencesStore before create starts the service and runs it to the end.
 */
package com.valsavo.contacttiles;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;

import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttiles.TileFactory.ServiceCreateTiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** ServiceCreateTiles as the main screen and the contact list start it; reads the tiles' pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTilesTest {

    /**
     * Marker bytes, not an image; the tests compare them byte for byte to see whether Bob's own
     * photo was kept.
     */
    private static final byte[] OWN_PHOTO = {1, 2, 3};
    private Application app;
    private PreferencesStore settings;

    @Before
    public void setUp() {
        // Ids 1, 2, 3 in this order; the list sorts them the same way.
        TestSupport.contacts("Ann", "Bob", "Cid");
        app = RuntimeEnvironment.getApplication();
        settings = PreferencesStore.getInstance(app);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, 2);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, OWN_PHOTO);
        app.getContentResolver().insert(Data.CONTENT_URI, photo);
    }

    @Test
    public void addTilesFromMainScreenGivesContactsWithoutPhotoAPaletteTile() {
        int[] updates = countUpdates();
        // countUpdates is registered before the click, so the service's broadcast is not missed.
        TestSupport.click(TestSupport.startMain(true), "pref_add_tiles");
        TestSupport.runStartedServices();

        // pal_default by the name's hash: "Ann" picks #F44336 (index 0), "Cid" #009688 (index 2).
        Bitmap ann = tile(1), cid = tile(3);
        assertEquals(96, ann.getWidth());
        assertEquals(96, ann.getHeight());
        assertEquals(0xFFF44336, ann.getPixel(0, 0));
        assertEquals(0xFF009688, cid.getPixel(0, 0));
        // Without a list, the service leaves Bob's own photo unchanged and sends a single
        // "CONTACTS_UPDATED" for the whole run.
        assertArrayEquals(OWN_PHOTO, TestSupport.photoBytes(2));
        assertEquals(1, updates[0]);
    }

    @Test
    public void createWithAListRedrawsOnlyTheListedContacts() {
        // As ContactListActivity.startTileService sends it: Bob, who has a photo of his own.
        create(new Contact(2, "Bob", null, null));

        // Ann and Cid get no photo, while Bob's own photo is replaced by a 96-pixel tile. So a
        // listed contact is redrawn even when he already has a photo.
        assertNull(TestSupport.photoBytes(1));
        assertEquals(96, tile(2).getWidth());
        assertNull(TestSupport.photoBytes(3));
    }

    @Test
    public void singleColourAtTheChosenSize() {
        // With the palette off, every tile takes the single COLOR and is drawn at AVATAR_SIZE 360,
        // so the last pixel is (359, 359).
        settings.putBoolean(PrefKeys.USE_PALETTE, false);
        settings.putInt(PrefKeys.COLOR, 0xFF4CAF50);
        settings.putInt(PrefKeys.AVATAR_SIZE, 360);
        create(null);

        Bitmap ann = tile(1);
        assertEquals(360, ann.getWidth());
        assertEquals(0xFF4CAF50, ann.getPixel(0, 0));
        assertEquals(0xFF4CAF50, tile(3).getPixel(359, 359));
    }

    @Test
    public void customPaletteGivesItsColours() throws Exception {
        // savePalette is not public, so it is called by reflection to store a palette "Sea" with
        // one colour.
        Method save = StudioActivity.class.getDeclaredMethod("savePalette", PreferencesStore.class, String.class, ArrayList.class);
        save.setAccessible(true);
        save.invoke(null, settings, "Sea", new ArrayList<>(Arrays.asList(0xFF2196F3)));
        settings.putInt(PrefKeys.PALETTE, -666);
        settings.putString(PrefKeys.CUSTOM_PALETTE_NAME, "Sea");
        // With the one-colour custom palette selected, both names map to the same colour whatever
        // their hash.
        create(null);

        assertEquals(0xFF2196F3, tile(1).getPixel(0, 0));
        assertEquals(0xFF2196F3, tile(3).getPixel(0, 0));
    }

    @Test
    public void letterAndIconDrawDifferentTiles() {
        create(null);
        Bitmap icon = tile(1);
        // Turns the letter mode on with a font; the second run redraws only Ann.
        settings.putBoolean(PrefKeys.USE_LETTER, true);
        settings.putString(PrefKeys.LETTER_FONT, "normal_regular.ttf");
        create(new Contact(1, "Ann", null, null));
        Bitmap letter = tile(1);

        // The corner pixel matches because Ann's background colour does not change with the mode,
        // yet the bitmaps differ where the letter or icon is drawn.
        assertEquals(icon.getPixel(0, 0), letter.getPixel(0, 0));
        assertFalse(icon.sameAs(letter));
    }

    /** Starts the service as the main screen does, or with one contact as the list does. */
    private void create(Contact contact) {
        // GLOBAL is always true here, so the list, when given, is what narrows the run to one
        // contact.
        Intent intent = new Intent(app, ServiceCreateTiles.class).putExtra("GLOBAL", true);
        if (contact != null)
            intent.putParcelableArrayListExtra("contactsList", new ArrayList<>(Arrays.asList(contact)));
        app.startService(intent);
        TestSupport.runStartedServices();
    }

    /** Counts the "CONTACTS_UPDATED" broadcasts from now on. */
    static int[] countUpdates() {
        // A one-element array, so the anonymous receiver can increment a count the caller keeps
        // reading.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("CONTACTS_UPDATED"));
        return updates;
    }

    private static Bitmap tile(long rawContactId) {
        byte[] png = TestSupport.photoBytes(rawContactId);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
