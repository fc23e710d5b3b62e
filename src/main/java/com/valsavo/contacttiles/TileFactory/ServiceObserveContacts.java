/*
 * Keeps a ContentObserver registered on the contacts for as long as the service lives, from
 * onCreate to onDestroy. Each reported change starts ServiceCreateTiles. START_STICKY asks the
 * system to recreate the service after it is killed, which registers the observer again.
 */
package com.valsavo.contacttiles.TileFactory;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * While running, starts ServiceCreateTiles (no list: the contacts without a photo) on every
 * change of the contacts. The tiles it writes notify again, but by then those contacts have a
 * photo, so that second run finds nothing to write and the chain ends.
 */
public class ServiceObserveContacts extends Service {

    // No handler: onChange runs on the thread that reports the change; startService is fine there.
    private ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            startService(new Intent(ServiceObserveContacts.this, ServiceCreateTiles.class).putExtra("GLOBAL", true));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing true also reports changes to URIs below CONTENT_URI.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start carries no work; it only keeps the service, and with it the observer, alive.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
