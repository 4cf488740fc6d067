/*
 * An intent service that handles each request on its worker thread. It reads the cache file named
 * by EXTRA_FILENAME, registers the records with AudioCacheService under that name, and reports by
 * local broadcast. The action's last word is the result, and the merge flag is echoed from the
 * request, false when absent.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers it with AudioCacheService under its name.
 * Answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the merge flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.brivorio.ringtonesdragonballforandroid.";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as LOADED and changes only on failure, so exactly one broadcast goes out per
        // request.
        String result = "LOADED";
        try {
            // Nothing is registered when reading fails, so an earlier cache under this name stays
            // as it was.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
