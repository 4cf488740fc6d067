/*
 * A single-method interface, so a lambda can implement it.
 */
package com.brivorio.ringtonesdragonballforandroid;

/**
 * Receives a track file's metadata on the UI thread, null when none could be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata trackMetadata);
}
