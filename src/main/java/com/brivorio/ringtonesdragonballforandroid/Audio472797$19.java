package com.brivorio.ringtonesdragonballforandroid;

import android.widget.Toast;

final class Audio472797$19 implements Runnable {
    final Audio472797 activity;

    Audio472797$19(final Audio472797 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
