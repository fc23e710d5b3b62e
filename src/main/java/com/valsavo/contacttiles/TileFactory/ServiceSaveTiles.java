/*
 * Saves each tile in an incoming list as a PNG in the ContactTiles/Tiles folder under external
 * storage, running as a foreground IntentService. onHandleIntent puts up an ongoing notification,
 * hands the list to saveTiles, then sends a local TILES_SAVED broadcast and drops the
 * notification. saveTiles decodes each tile's image from its content URI and writes it out,
 * updating the same notification with that tile's name. A tile whose image can't be read or
 * decoded is skipped.
 */
package com.valsavo.contacttiles.TileFactory;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.valsavo.contacttiles.MainActivity;
import com.valsavo.contacttilesplus.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ServiceSaveTiles extends IntentService {

    /**
     * The worker thread is named TileSaveService, and IntentService handles queued intents one at
     * a time on it.
     */
    public ServiceSaveTiles() {
        super("TileSaveService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Going foreground with id 8675310 keeps the service running during the save.
        // showNotification reuses the same id, so its updates replace this notification instead of
        // adding new ones.
        startForeground(8675310,buildNotification());
        // The intent must carry the tilesList extra, because saveTiles calls size() on it
        // directly.
        saveTiles(intent.getParcelableArrayListExtra("tilesList"));
        // This is sent only after every tile has been tried, skipped ones included, so listeners
        // learn that the batch finished, not that each tile was written.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("TILES_SAVED"));
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    private Notification buildNotification()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
        return new Notification.Builder(this)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_saving_title))
                .setSmallIcon(R.drawable.vector_av_ico_rect)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();
    }

    private void showNotification(String title,String summary)
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification.Builder mBuilder = new Notification.Builder(this)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(summary)
                .setSmallIcon(R.drawable.vector_av_ico_rect)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Posting under the foreground id overwrites the saving notification with the current
        // tile's text.
        notificationManager.notify(8675310, mBuilder.build());
    }

    private void saveTiles(ArrayList<TileItem> tilesList)
    {
        for (int i=0; i <tilesList.size(); i++)
        {
            showNotification(getString(R.string.notification_saving_title),
                    String.format(getString(R.string.notification_creating_summary),tilesList.get(i).name));
            File SDCardRoot = Environment.getExternalStorageDirectory();
            Bitmap bitmap = null;
            Uri path = Uri.parse(tilesList.get(i).uri);
            try
            {
                // First pass reads only the image bounds
                InputStream inputStream = getContentResolver().openInputStream(path);
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inJustDecodeBounds = true;
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
                inputStream.close();
                bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                inputStream = getContentResolver().openInputStream(path);
                // A second stream is opened because the first one was consumed and closed.
                // decodeStream returns null for data it can't decode, which leaves bitmap null.
                bitmap = BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
                inputStream.close();
            } catch(IOException e) {
                // A read failure is only logged, so bitmap stays null and the tile is skipped
                // below.
                e.printStackTrace();
            }
            File outputFolder = new File(SDCardRoot.getAbsolutePath()+"/ContactTiles/Tiles");
            // The folder is created before the null check, so it exists even when no tile gets
            // written.
            outputFolder.mkdirs();
            // Spaces and slashes are replaced, so the file stays in the folder. For example, id 7
            // and name "Home Office" give "7_Home_Office.png", and a matching name overwrites the
            // existing file.
            File realFile = new File(outputFolder,(tilesList.get(i).id+"_"+(tilesList.get(i).name).replace
                    (" ","_").replace("/","_")+".png"));
            if (bitmap == null) {
                continue;
            }
            FileOutputStream f = null;
            try {
                f = new FileOutputStream(realFile);
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, f);
                f.flush();
                f.close();
            }catch(FileNotFoundException e) {
                // Write failures are only logged, and the loop moves on to the next tile.
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
