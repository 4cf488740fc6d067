/*
 * A posted task that removes dialog 3 and shows a long toast saying the track info could not be
 * had.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.widget.Toast;

final class Audio472811_TrackInfoError implements Runnable {
    final Audio472811 activity;

    Audio472811_TrackInfoError(final Audio472811 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
