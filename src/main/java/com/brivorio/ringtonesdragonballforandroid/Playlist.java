/*
 * Holds a fixed list of tracks and a current index, which previous and advance move. When shuffle
 * is on, they map list positions to play positions through order. PlaylistBuilder collects fields
 * and tracks, from resource arrays or from a file, and its build hands them to the private
 * constructor. PlaylistFileStore writes a playlist as JSON with save, and reads it back with load
 * followed by readPlaylist, which goes through a builder again. The track list never changes after
 * construction; the modes, the current index and the play order can.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the repeat and shuffle modes that decide
 * which track follows. Indexes are list positions; with shuffle on, the play order is a
 * permutation of them.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the listener asked for it, or the current track ended.
     */
    public enum TriggerReason { MANUAL, COMPLETED }

    /**
     * Created lazily by ensureInitialized and shared by all playlists. shuffle calls
     * ensureInitialized first, so random is set whenever shuffle uses it.
     */
    private static Random random;

    public final String id;
    public final String title;
    public final String description;
    public final String version;
    public final String author;
    public final String date;
    /**
     * The asset folder of the playlist's tracks: the part of the id before its first '/'.
     */
    public final String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * order[p] is the list index of the track at play position p. It starts as 0, 1, 2 and so on,
     * and only shuffle reorders it.
     */
    private int[] order;
    /**
     * -1 means no current track: advance then starts at the first play position and previous at
     * the last.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        version = builder.version;
        author = builder.author;
        date = builder.date;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // The builder's list is copied, so tracks it gains later do not reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
        int slash = id.indexOf('/');
        // Example: an id of anime/openings gives the folder anime; an id without a slash gives an
        // empty folder.
        folder = slash >= 0 ? id.substring(0, slash) : "";
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A shuffled list draws its order at once. A sequential one keeps the identity order, and
        // keeps it even if shuffleMode is switched later, until shuffle is called.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track is not an asset: such a list is built by the playlist manager and kept as
     * a file rather than built from the resources each time.
     */
    public static boolean isPrebuilt(Context context, int typesId, int filesId) {
        // Any single non-asset type makes the whole list prebuilt.
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.Source.fromType(type) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // This is false whenever currentIndex is -1 or out of range, even when index equals it.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so when several tracks match, the first one wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // This is an exact string comparison, so a null uri matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     * @return the new current index, or -1 for an empty list
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Example, sequential list of 3 at index 0: position -1 wraps to the last index, 2. With
        // shuffle order 2,0,1 and track 0 current: position 1 minus 1 is 0, so track 2 becomes
        // current.
        int position = positionOf(currentIndex) - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. A track that ended is repeated under ONE_TRACK, and
     * after the last track the list ends under OFF and starts again under ALL_TRACKS; a manual
     * move always goes on to the next track, from the last to the first.
     * @return the new current index, or -1 when the list has ended
     */
    public int advance(TriggerReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        boolean completed = reason == TriggerReason.COMPLETED;
        // Repeating one track needs a valid current index. With -1 it falls through and starts at
        // the first position.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // When currentIndex is not found in a shuffled order, positionOf gives -1, so this starts
        // at position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example, order 2,0,1 with track 1 current: position 3 reaches the end. A completed
            // track under OFF returns -1 and leaves currentIndex at 1, while ALL_TRACKS or a
            // manual move goes to track 2.
            if (completed && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Draws a new play order.
     */
    public void shuffle() {
        ensureInitialized();
        // A Fisher-Yates pass from the back: each slot i swaps with a random slot from 0 to i,
        // giving every permutation the same chance. currentIndex is untouched, so the current
        // track stays current at a new play position.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    public boolean hasSameShuffle(Playlist other) {
        // Two unshuffled lists of the same size also compare equal, since both keep the identity
        // order.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same playlist, perhaps another copy of it: same id.
     */
    public boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    private int positionOf(int index) {
        // Sequential play order equals list order, and -1 stays -1 so that the callers' +1 and -1
        // land on the ends.
        if (shuffleMode != ShuffleMode.SHUFFLE || index < 0) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        // An index missing from order, such as one out of range, gives -1.
        return -1;
    }

    private int trackAt(int position) {
        // Under shuffle, position must lie from 0 to size-1, or the array access throws.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Collects a playlist's fields and tracks. A build from the resource arrays can be cancelled
     * from another thread.
     */
    public static class PlaylistBuilder {
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String id = "";
        public String title = "";
        public String description = "";
        public String version = "";
        public String author = "";
        public String date = "";
        public String ownerName = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by a running addTracks loop and by
         * build.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds a track for each file; a missing title or description is left empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first addTracks moves PENDING to RUNNING. A cancelled builder stays
            // cancelled and adds nothing.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            // Cancel is checked before each track, so a cancel mid-loop keeps the tracks added so
            // far. types must have an entry for every file.
            for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
                // Example: three files with two titles give the third track an empty title.
                items.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                        files[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when the build was cancelled
         */
        public Playlist build() {
            // A cancel at any point before build, even after all tracks are in, yields null.
            if (state == BuildState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(this);
            // The state becomes DONE only after the playlist exists. A later addTracks leaves DONE
            // in place but still adds tracks to the builder, not to the playlist already built.
            state = BuildState.DONE;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's files, with the time it was written.
     */
    public static class PlaylistFileStore {
        public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop a load, which is
         * checked between buffers.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was written, in milliseconds since the epoch.
         */
        public long startTime;

        /**
         * Set only by the second constructor; save needs it.
         */
        private Playlist playlist;
        /**
         * Set by a successful load; readPlaylist needs it.
         */
        private JSONObject json;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its header. A file that is not a playlist leaves the store finished
         * without one.
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String name) throws IOException {
            state = LoadState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check follows each read, so after a cancel one more buffer may be
                // read but is not kept.
                for (int count; (count = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            if (state == LoadState.CANCELLED) {
                // A cancelled load stays CANCELLED and parses nothing.
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without a written field that reads as a number fails here and ends as
                // FAILED, like text that is not JSON.
                startTime = json.getLong("written");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Every field must be present, and mode and source names must be enum constants.
                // Otherwise the JSONException or valueOf's IllegalArgumentException becomes an
                // IOException.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("title"));
                builder.description = json.getString("description");
                builder.version = json.getString("version");
                builder.author = json.getString("author");
                builder.date = json.getString("date");
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    // Tracks go straight into the builder's list, bypassing addTracks, so the
                    // builder stays PENDING until build.
                    builder.items.add(item);
                }
                // The play order is not stored, so a SHUFFLE playlist gets a fresh order from the
                // constructor.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String name) throws IOException {
            state = LoadState.SAVING;
            try {
                // written holds the save time, which a later load reads into startTime.
                JSONObject out = new JSONObject()
                        .put("written", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("version", playlist.version)
                        .put("author", playlist.author)
                        .put("date", playlist.date)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("uri", item.uri)
                            .put("source", item.source.name()));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * True when loading ended without a usable file.
         */
        public boolean isFinished() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
