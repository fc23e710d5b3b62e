package com.valsavo.contacttiles.TileFactory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServiceObserveContacts extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
