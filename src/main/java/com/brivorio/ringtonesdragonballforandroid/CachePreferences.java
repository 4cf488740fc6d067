/*
 * Answers from the device's current state on every call. Caching depends only on external storage
 * being mounted, and downloading depends on some non-loopback network interface being up.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the audio cache can be used now.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * Cached files are kept while the external storage that holds them is mounted.
     */
    public static boolean keepCached() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start while a network connection is up.
     */
    public static boolean autoDownload() {
        try {
            // Any non-loopback interface that is up counts; whether a server can actually be
            // reached is not tested.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to list
        }
        return false;
    }

    public static boolean isCacheEnabled() {
        return keepCached();
    }
}
