/*
 * Runs one request per intent on the IntentService worker thread: it reads the track, its asset
 * folder and the kind of default from the intent's extras, and passes them to setAsDefault. That
 * method picks the target folder and media-store flag from the kind, copies the bytes, replaces
 * any earlier media-store row for the same path and makes the new row the default. Any IOException
 * or RuntimeException on the way turns the success broadcast into the error broadcast, which is
 * sent locally in both cases.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist's track the default ringtone, notification or alarm sound: copies it (an asset
 * from the playlist's asset folder, any other track from its uri over HTTP, named after the uri's
 * last path segment) to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store with the flag of its kind and sets it as the default of that kind. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone, and so does any value other than notification or
        // alarm, through setAsDefault's default branch.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            setAsDefault(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT to hear this result.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment());
        // The folder is created when it is missing. If mkdirs fails and the folder still does not
        // exist, the request fails before any copying.
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IOException("Unable to create " + target.getParent());
        }
        // Asset paths are relative to the assets root, so folder "tones" and uri "x.ogg" open
        // "tones/x.ogg". A null or empty folder leaves the uri as the whole path.
        String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // The loop copies until read returns -1 at the end of the stream. Try-with-resources
            // closes both streams even when a read or a write throws.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(target.getName()));
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        // All four kind flags are cleared first and then only the chosen one is set, so the row
        // counts only as the requested kind.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        values.put(flag, true);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        // Any earlier row for the same file path is removed before the insert, so asking again for
        // the same track leaves a single row.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {target.getAbsolutePath()});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + target);
        }
        // The inserted row becomes the default for the same type constant that chose the folder
        // and the flag.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return lower.endsWith(".wav") ? "audio/x-wav" : "audio/*";
    }
}
