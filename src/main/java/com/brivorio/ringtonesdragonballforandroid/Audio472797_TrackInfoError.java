/*
 * A posted task that ends the track-info wait by removing its progress dialog and shows a long
 * toast saying the track info could not be had.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.widget.Toast;

final class Audio472797_TrackInfoError implements Runnable {
    final Audio472797 activity;

    Audio472797_TrackInfoError(final Audio472797 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio472797.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
