/*
 * A mutable record of one track's cache state whose public fields are set directly. A new record
 * starts uncached, in state NONE, with progress 0.
 */
package com.brivorio.ringtonesdragonballforandroid;

/**
 * The cache record of one track: whether its file is in the cache, the file's name in the cache
 * folder, where it stands in downloading and playing, and the position it was played to.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String file = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A record that stands for no record; it is never stored.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
