package com.valsavo.contacttiles.TileFactory;

import android.app.IntentService;
import android.content.Intent;

public class ServiceRemoveTiles extends IntentService {

    public ServiceRemoveTiles() {
        super("ServiceRemoveTiles");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
