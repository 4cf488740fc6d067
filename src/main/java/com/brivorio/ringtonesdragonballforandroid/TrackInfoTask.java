/*
 * Base for AsyncTasks that fetch track information. Subclasses share readMetadata to turn a
 * prepared MediaMetadataRetriever into a TrackMetadata.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of what is known about a track, which the screen can cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the artist, album and year the retriever's source declares, then releases it.
     * @return the metadata, or null when it declares none of them
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track that declares at least one of the three gets a result, with the missing ones
            // as empty strings, so the fields are never null.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackMetadata(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
