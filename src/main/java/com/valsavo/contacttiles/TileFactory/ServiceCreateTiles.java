/*
 * Runs on the IntentService worker thread, one intent at a time. It resolves the target contacts
 * and reads the size and background colours once. For each contact it then picks a colour from the
 * name, draws a bitmap and writes it into the Contacts provider. When every contact is written it
 * sends the local "CONTACTS_UPDATED" broadcast so a listening screen can reload. Settings are read
 * fresh for each intent, so a change applies to the next run.
 */
package com.valsavo.contacttiles.TileFactory;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;

import com.mikepenz.ct_avatars_typeface_library.ct_avatars;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;
import com.valsavo.contacttiles.Contact;
import com.valsavo.contacttiles.PrefKeys;
import com.valsavo.contacttiles.PreferencesStore;
import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttilesplus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Draws an avatar tile for each target contact and writes it as the contact's photo. The targets
 * are the "contactsList" extra, or without it every contact that has no photo. The look comes from
 * the main screen's settings (the GLOBAL extra is always true).
 */
public class ServiceCreateTiles extends IntentService {

    public ServiceCreateTiles() {
        super("ServiceCreateTiles");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registered here as well: after boot this runs without MainActivity having started.
        Iconics.registerFont(new GoogleMaterial());
        // Both fonts are registered because ICON_NAME may hold either a gmd_ or a cta_ name.
        Iconics.registerFont(new ct_avatars());

        // Each Contact in the list carries a raw contact id, which writePhoto needs.
        ArrayList<Contact> contacts = intent.getParcelableArrayListExtra("contactsList");
        if (contacts == null)
            contacts = loadContactsWithoutPhoto();

        PreferencesStore settings = PreferencesStore.getInstance(this);
        // The tile edge in pixels, 96 when never set.
        int size = settings.getInt(PrefKeys.AVATAR_SIZE, 96);
        int[] colors = loadColors(settings);
        for (Contact contact : contacts)
            writePhoto(contact.id, drawTile(settings, contact.name, pickColor(contact.name, colors), size));

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CONTACTS_UPDATED"));
    }

    /**
     * The one rule that gives a contact its colour: the name's hash, made non-negative, modulo the
     * number of colours. The same name always gets the same colour.
     */
    private static int pickColor(String name, int[] colors) {
        // Masking the sign bit keeps the index in 0..n−1 even for a negative hashCode, which
        // Math.abs would not do for Integer.MIN_VALUE. For example, a hash of -7 masks to
        // 2147483641, which modulo 5 is 1.
        return colors[(name.hashCode() & Integer.MAX_VALUE) % colors.length];
    }

    /**
     * The background colours: the chosen palette's, or the single COLOR when palettes are off.
     * PALETTE 0 means pal_default and -666 the saved custom palette named CUSTOM_PALETTE_NAME.
     */
    private int[] loadColors(PreferencesStore settings) {
        // The default is true, so palettes stay on until the switch is turned off.
        if (!settings.getBoolean(PrefKeys.USE_PALETTE, true))
            return new int[]{settings.getInt(PrefKeys.COLOR, 0)};
        int palette = settings.getInt(PrefKeys.PALETTE, 0);
        if (palette == -666)
            return StudioActivity.loadPaletteColors(settings, settings.getString(PrefKeys.CUSTOM_PALETTE_NAME, null));
        if (palette == 0)
            palette = R.array.pal_default;
        // Any other value is used directly as an array resource id, so PALETTE must hold one.
        TypedArray array = getResources().obtainTypedArray(palette);
        int[] colors = new int[array.length()];
        // Entries that are not colours read as 0, which is transparent.
        for (int i = 0; i < colors.length; i++)
            colors[i] = array.getColor(i, 0);
        array.recycle();
        return colors;
    }

    /**
     * The contacts without a photo, as Contacts with their name's raw contact id.
     */
    private ArrayList<Contact> loadContactsWithoutPhoto() {
        // NAME_RAW_CONTACT_ID is the raw contact that supplies the display name, and writePhoto
        // writes the Photo row under that id.
        String[] projection = {ContactsContract.Contacts.NAME_RAW_CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME};
        // The PHOTO_ID IS NULL filter selects aggregate contacts that have no photo at all.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsContract.Contacts.PHOTO_ID + " IS NULL", null, null);
        ArrayList<Contact> contacts = new ArrayList<>();
        while (cursor.moveToNext())
            contacts.add(new Contact(cursor.getInt(0), cursor.getString(1), null, null));
        cursor.close();
        return contacts;
    }

    /**
     * A square of the background colour with the chosen icon, or the name's first letter in the
     * chosen font, in white over it.
     */
    private Bitmap drawTile(PreferencesStore settings, String name, int background, int size) {
        // Letter mode draws the upper-cased first character in the chosen font; otherwise the icon
        // named in ICON_NAME is drawn.
        IconicsDrawable icon = new IconicsDrawable(this);
        if (settings.getBoolean(PrefKeys.USE_LETTER, false))
            icon.iconText(name.substring(0, 1).toUpperCase()).typeface(loadTypeface(settings.getString(PrefKeys.LETTER_FONT, "normal_regular.ttf")));
        else
            icon.icon(settings.getString(PrefKeys.ICON_NAME, "gmd_person"));
        // Padding is a fifth of the edge on each side, using integer division: 19 px when size is
        // 96.
        icon.color(Color.WHITE).sizePx(size).paddingPx(size / 5).respectFontBounds(true);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the whole bitmap before the icon is drawn on top of it.
        canvas.drawColor(background);
        // IconicsDrawable draws into its bounds, so they are set to the full bitmap.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * The font as MainActivity's preview finds it: a bundled asset, then a file, then
     * normal_regular.ttf.
     */
    private Typeface loadTypeface(String font) {
        try {
            // createFromAsset throws when no asset has that name, which sends a stored file path
            // on to the file check.
            return Typeface.createFromAsset(getAssets(), font);
        } catch (Exception e) {
            if (new File(font).exists())
                return Typeface.createFromFile(font);
            return Typeface.createFromAsset(getAssets(), "normal_regular.ttf");
        }
    }

    /**
     * Stores the PNG in the raw contact's Photo data row, inserting the row when it has none.
     */
    private void writePhoto(int rawContactId, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        ContentValues values = new ContentValues();
        values.put(Photo.PHOTO, bytes.toByteArray());
        String where = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] args = {String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE};
        // update returns the number of rows changed. 0 means the raw contact has no Photo row yet,
        // so one is inserted with the raw contact id and mimetype that a Data row needs.
        if (getContentResolver().update(Data.CONTENT_URI, values, where, args) == 0) {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            getContentResolver().insert(Data.CONTENT_URI, values);
        }
    }
}
