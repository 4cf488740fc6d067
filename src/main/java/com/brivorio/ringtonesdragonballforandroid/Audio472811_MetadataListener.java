/*
 * Receives the tags read for an item and fills the activity's track-info fields from them and from
 * the item, then shows the view and dialog 2.
 */
package com.brivorio.ringtonesdragonballforandroid;

final class Audio472811_MetadataListener implements MetadataCallback {
    final Audio472811 activity;
    final AudioItem item;

    Audio472811_MetadataListener(final Audio472811 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before the track info fields are filled, and dialog 2 is shown last.
     * With null metadata, artist, album and year are blanked. Title and description always come
     * from the item.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            // Tag values are copied as given, so a field the metadata holds as null stays null.
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared so shoutcast text from an earlier lookup is not shown with this track.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfo();
        // Set before the view and dialog are shown, so track info already counts as showing when
        // they appear.
        this.activity.showingTrackInfo = true;
        this.activity.showTrackInfoView();
        this.activity.showDialog(2);
    }
}
