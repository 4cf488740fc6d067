/*
 * Opens a remote uri with MediaMetadataRetriever on the background thread, then hands the artist,
 * album and year, or null, to the callback on the main thread.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a remote address.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public RemoteMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only the first uri is read. A source that cannot be reached or parsed throws a
            // RuntimeException, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // The callback gets null both when the source failed and when it declares no artist, album
        // or year.
        callback.onMetadata(trackMetadata);
    }
}
