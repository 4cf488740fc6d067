/*
 * Keeps one CacheItem per track url in a concurrent map, holding whether the download is done, its
 * file name, state and progress. Reads never return null: an unknown or null url reads as
 * CacheItem.empty(). Setters create the record on first use, and only setStatus notifies, and only
 * on a change. The map round-trips through a private JSON file with writeTo and readFrom, keyed by
 * url, and merge folds another map's records in.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of tracks, by url. Cached files live in one folder on external storage.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * Shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Concurrent, so service worker threads and the main thread can read and write records at
     * once; ConcurrentHashMap rejects null keys, hence the null checks in the readers.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    public FileDeleteListener deleteListener;
    public CacheStatusCallback.StatusListener statusListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Falls back to CacheItem.empty() rather than null, so callers can read fields without
        // checks.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Get-or-create; the url must be non-null, since ConcurrentHashMap.get throws
     * NullPointerException on a null key.
     */
    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Records the state and tells the status listener when it changed.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = record(url);
        // Setting the same state again changes nothing and sends no callback.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    public void setCached(String url, boolean cached) {
        record(url).cached = cached;
    }

    public void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    public void setFileName(String url, String fileName) {
        record(url).file = fileName;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).cached;
    }

    public String getFolder() {
        // Built afresh on every call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brivorio.ringtonesdragonballforandroid/files/audio").getPath();
    }

    /**
     * The cached file of a url, or of a cached file name; "" when there is none.
     */
    public String getPath(String urlOrFileName) {
        // A recorded url maps to its item's file name, and anything else is taken as a file name
        // itself: an unknown "a.mp3" gives the folder plus "/a.mp3", while a recorded url whose
        // item has no file gives "".
        CacheItem item = urlOrFileName != null ? items.get(urlOrFileName) : null;
        String name = item != null ? item.file : urlOrFileName;
        return name == null || name.length() == 0 ? "" : new File(getFolder(), name).getPath();
    }

    /**
     * A file name for the url's download: its hash, then the extension of its last path part.
     */
    public String createFileName(String url) {
        // The regex cuts everything from the first ? or #, so "…/Song.MP3?v=1.2" becomes
        // "…/Song.MP3" before any dot is searched, and the extension comes out as ".mp3".
        String last = AudioCacheService.getFileName(url.replaceAll("[?#].*$", ""));
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).toLowerCase(Locale.US) : "";
        // Hash of the full url, query included, as eight lower-case hex digits: hashCode 255 gives
        // "000000ff", and -1 gives "ffffffff" because %x prints an int's two's-complement bits.
        return String.format(Locale.US, "%08x", url.hashCode()) + extension;
    }

    /**
     * Takes in the other map's records; where both have one for a url, the other's wins.
     */
    public void merge(AudioCacheMap other) {
        // Items are shared by reference, not copied, so a later change to a merged item shows in
        // both maps.
        items.putAll(other.items);
    }

    /**
     * Writes the records to a file in the app's files.
     */
    void writeTo(Context context, String fileName) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // Iteration over a ConcurrentHashMap tolerates concurrent writes; a record changed
            // during the walk may or may not be written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each record holds cached, file, state by enum name, and progress; readFrom reads
                // exactly these four keys, so both sides must change together.
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("file", item.file)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            // The JSON is fully built before the file is opened, so a JSON failure leaves the old
            // file untouched; MODE_PRIVATE then replaces its contents.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads the records that writeTo wrote.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read returns at least one byte or -1 at end of stream,
            // which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // Decoded as UTF-8 to match the bytes writeTo wrote.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject record = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.cached = record.getBoolean("cached");
                item.file = record.getString("file");
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // caught below together with the JSON errors.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
                map.items.put(url, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // One malformed record fails the whole file; a partly read map is never returned.
            throw new IOException("Not a cache file", e);
        }
    }
}
