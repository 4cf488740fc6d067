/*
 * An intent service that writes the cache AudioCacheService holds under the requested file name to
 * that private file, then broadcasts SAVED or ERROR locally with the file name. It runs in the
 * foreground while it works, using the notification that AudioCacheUpdater shares through
 * startForeground.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under a file name to that file in the app's
 * files. Answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService show the cache's download notification while
     * they work.
     */
    static void startForeground(Service service) {
        // One fixed notification id on the "audio_cache" channel, so the saver and the updater
        // replace the same notification rather than stacking two.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.status_downloading)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, so the foreground requirement is met however long the write
        // takes.
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A name with no registered cache is reported as ERROR, like a failed write, and
                // no file is created.
                throw new IOException("No cache is registered as " + fileName);
            }
            cache.writeTo(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Reached on both outcomes, since every IOException is caught above, so the notification
        // is always removed before the result goes out.
        stopForeground(true);
        Intent broadcast = new Intent("com.brivorio.ringtonesdragonballforandroid.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
