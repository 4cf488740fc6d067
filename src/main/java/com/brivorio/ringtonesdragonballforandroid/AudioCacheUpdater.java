/*
 * An intent service that marks one url as downloaded in a named cache file. It uses the map
 * AudioCacheService has registered under that name; otherwise it loads the file, or starts an
 * empty map when there is none, and registers it so later requests share it. The record gets the
 * file's base name, cached true and DOWNLOADED, and the whole map is written back while the
 * service runs in the foreground.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open.
 * Answers SAVED with the request's extras, which carry the url as KEY, the file as PATH and the
 * autoplay request, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.brivorio.ringtonesdragonballforandroid.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file counts as a first use; any other read error skips to ERROR
                    // and registers nothing.
                    cache = new AudioCacheMap(null);
                }
                AudioCacheService.putCache(fileName, cache);
            }
            // Only the last path segment is stored, so ".../files/audio/0000abcd.mp3" gives
            // "0000abcd.mp3"; getPath rebuilds the full path from the cache folder.
            cache.setFileName(url, new File(path).getName());
            cache.setCached(url, true);
            // Also tells the map's status listener, when one is attached and the state changed.
            cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied onto the result, whatever the outcome.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
