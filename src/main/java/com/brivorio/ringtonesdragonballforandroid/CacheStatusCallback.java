/*
 * Declares the listener that is told a track's url and its new cache state.
 */
package com.brivorio.ringtonesdragonballforandroid;

/**
 * Something that reports changes of cache records.
 */
public interface CacheStatusCallback {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
