/*
 * Relays the outcome of a stream's metadata lookup back to the activity for the item the lookup
 * was started for.
 */
package com.brivorio.ringtonesdragonballforandroid;

/**
 * Passes metadata lookup results to the activity. On error codes -3 and -1 only, the stream url
 * is kept in lastBadHtml; other errors are ignored.
 */
final class Audio472797_StreamInfoListener implements MetadataTask.SelectionListener {
    final Audio472797 activity;
    final AudioItem item;

    Audio472797_StreamInfoListener(final Audio472797 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo trackInfo) {
        // The captured item goes with the result, so the activity gets the track this lookup was
        // made for.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // Only the latest such url is kept; each later failure overwrites it.
            this.activity.lastBadHtml = url;
        }
    }
}
