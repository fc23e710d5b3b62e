package com.valsavo.contacttiles.TileFactory;

import android.app.IntentService;
import android.content.Intent;

public class ServiceCreateTiles extends IntentService {

    public ServiceCreateTiles() {
        super("ServiceCreateTiles");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
