/*
 * Reads a track's tags from an asset file descriptor: the background step runs readMetadata on a
 * MediaMetadataRetriever, and the result step hands the tags, or null when anything failed, to the
 * callback.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and try-with-resources closes it on every path, so
        // the caller hands it over on execute.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length restrict the retriever to this asset's bytes within the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        callback.onMetadata(trackMetadata);
    }
}
