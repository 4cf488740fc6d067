/*
 * Holds the six numbers and the title of a status line as immutable values. parse builds an
 * instance from text or rejects the text with null, and empty returns one shared instance with
 * zero counts and an empty title for when there is nothing to show.
 */
package com.brivorio.ringtonesdragonballforandroid;

/**
 * A SHOUTCAST server's status line: "currentlisteners,status,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Reads a status line; the song title may hold commas.
     * @return the info, or null when the text is not a status line
     */
    static ShoutcastInfo parse(String line) {
        // The limit of 7 keeps any further commas inside the last field, so
        // "1,1,5,32,3,128,Artist, Song" gives the title "Artist, Song". Fewer than seven fields
        // means the text is not a status line.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each numeric field is trimmed, so spaces around the commas are accepted. The title
            // is kept exactly as split, including a leading space after its comma. A non-numeric
            // count rejects the whole line.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for no information.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
