/*
 * On its worker thread, deletes Photo data rows from the Contacts provider, then broadcasts
 * "CONTACTS_UPDATED" so a screen can refresh.
 */
package com.valsavo.contacttiles.TileFactory;

import android.app.IntentService;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;

import com.valsavo.contacttiles.Contact;

import java.util.ArrayList;

/**
 * Deletes the photos of the "contactsList" extra's contacts, or without it of every contact.
 */
public class ServiceRemoveTiles extends IntentService {

    public ServiceRemoveTiles() {
        super("ServiceRemoveTiles");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<Contact> contacts = intent.getParcelableArrayListExtra("contactsList");
        if (contacts == null) {
            // Without a list, the filter is only the mimetype, so every Photo row in the provider
            // is deleted.
            getContentResolver().delete(Data.CONTENT_URI, Data.MIMETYPE + " = ?",
                    new String[]{Photo.CONTENT_ITEM_TYPE});
        } else {
            // One delete per contact, matched by raw contact id, the same key writePhoto stores.
            for (Contact contact : contacts)
                getContentResolver().delete(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                        new String[]{String.valueOf(contact.id), Photo.CONTENT_ITEM_TYPE});
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CONTACTS_UPDATED"));
    }
}
