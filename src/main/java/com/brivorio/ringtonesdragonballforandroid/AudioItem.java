/*
 * A parcelable track record: title, description, optional artist, album and year, a uri and the
 * source it comes from. The source decides how the uri is used: an asset is opened from the
 * playlist folder, anything else by its address. Two items are the same track when source and uri
 * agree; title and description play no part.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is its file name in the playlist's asset folder; a
 * stream's or live stream's uri is its address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named as in the track type arrays.
     */
    public enum Source {
        /**
         * These names are matched by fromType and stored by name() in the parcel, so renaming one
         * breaks both.
         */
        ASSET, STREAM, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "asset", "stream" or "live", in any case.
         */
        static Source fromType(String type) {
            // Trimmed and upper-cased, so " Stream " gives STREAM; an unknown word throws
            // IllegalArgumentException and a null type throws NullPointerException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * One shared instance with public, non-final fields, so callers must not change it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    /**
     * Start empty rather than null; the constructor never sets them, only the parcel creator does.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for a remote file, which can be streamed or downloaded; a live stream is neither.
     */
    public boolean isStreamable() {
        return source == Source.STREAM;
    }

    /**
     * Only a remote track's address means something to the listener.
     */
    public boolean showsUri() {
        return source != Source.ASSET;
    }

    /**
     * The same track: same source and uri.
     */
    public boolean matches(AudioItem other) {
        // A null uri never matches, not even another null uri.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // The same object, or two nulls, count as the same; a null and a non-null never do,
        // whichever side the null is on.
        return first == second || (first != null && first.matches(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // The source must be non-null here, or name() throws.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; uri and source are read
            // inside the constructor call, whose arguments Java evaluates left to right, which
            // keeps that order.
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), Source.valueOf(in.readString()));
            // Set after construction because the constructor does not take these three.
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
