/*
 * A posted task that ends the track-info wait and opens dialog 2 filled from the item alone, with
 * artist, album, year and shoutcast text blank.
 */
package com.brivorio.ringtonesdragonballforandroid;

final class Audio472811_BasicTrackInfo implements Runnable {
    final Audio472811 activity;
    final AudioItem item;

    Audio472811_BasicTrackInfo(final Audio472811 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows track info with only the item's title and description. Unlike the metadata callback,
     * the view is shown before the fields are filled.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        this.activity.showTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        // These are activity fields, so blanking them keeps an earlier track's values out of this
        // dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after every field is set and before the dialog is shown, so it sees this item's
        // values.
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
