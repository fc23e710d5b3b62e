/*
 * Reacts to a broadcast by starting the contact-observing tile service when the autoCreation
 * preference is true; when it is false or unset, nothing starts.
 */
package com.valsavo.contacttiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsavo.contacttiles.TileFactory.ServiceObserveContacts;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        boolean observerEnabled = prefs.getBoolean("autoCreation", false);
        if (observerEnabled)
            context.startService(new Intent(context, ServiceObserveContacts.class));
    }
}
