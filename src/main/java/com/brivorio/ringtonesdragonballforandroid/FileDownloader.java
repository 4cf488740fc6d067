/*
 * Handles queued download requests one after another on the service's worker thread. Each response
 * is streamed into its target file, and every step is broadcast locally with the request's extras
 * attached. A cancel is handled at once on the main thread: onStartCommand records its time in the
 * shared cancelTimes map, and the download loop reads that map between buffers. The cancel intent
 * is still queued afterwards, and onHandleIntent then ignores it.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras. A CANCEL for a
 * url stops its download when the cancel is not older than the request.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.brivorio.ringtonesdragonballforandroid.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /**
     * When each url was last cancelled.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, not behind the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp is stamped with the time it arrives.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A request without a timestamp counts as time 0, so a recorded cancel stamped at 0 or
        // later stops it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // DOWNLOADING goes out before connecting, so even a request that fails at once sends
        // DOWNLOADING and then ERROR.
        report(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above take the ERROR path, with the status in the message.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    // Matching is by prefix: a refused entry of text/ rejects a type of text/html;
                    // charset=UTF-8.
                    if (type.startsWith(refusedType)) {
                        throw new IOException("Not audio: " + type);
                    }
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    Long cancelTime = cancelTimes.get(url);
                    // Example: a request stamped 1000 stops at a cancel stamped 1200, while a
                    // later request stamped 1500 ignores that cancel and runs.
                    if (cancelTime != null && cancelTime >= requested) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast is sent per buffer read, carrying the running byte
                    // count.
                    Intent progress = report(intent, "PROGRESS", null);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelled) {
                // The partial file is removed so that no half download is left under TO_PATH.
                target.delete();
                report(intent, "CANCELLED", null);
            } else {
                report(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed url or a timeout, deletes whatever was
            // written and reports ERROR with the exception's message.
            target.delete();
            report(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a report, except PROGRESS, which the caller completes and sends.
     */
    private Intent report(Intent request, String event, String errorMessage) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which url and path a report is about.
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        if (!"PROGRESS".equals(event)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        return broadcast;
    }
}
