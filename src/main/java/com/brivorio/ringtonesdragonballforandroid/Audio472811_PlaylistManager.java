/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file.
 * onHandleIntent picks the job from the intent action, and each stage records its progress through
 * setStatus in both a volatile field and a shared-preferences entry, so the static readStatus
 * helpers can answer from any component without a service reference. Results go out as local
 * broadcasts with filename, playlist id or status extras, and the loaded or expanded playlist is
 * kept in a static field. A cancel intent is handled in onStartCommand on the main thread, so it
 * can flag the in-flight file store and builder while onHandleIntent is still busy.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio472811_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MGR_ACTION_PREFIX =
            "com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.";
    // Extras use a prefix without the "Audio472811" part
    private static final String PLAYLIST_MGR_EXTRA_PREFIX =
            "com.brivorio.ringtonesdragonballforandroid.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status: the action prefix without its
     * trailing dot.
     */
    private static final String PLAYLIST_MGR_PREFS_NAME = PLAYLIST_MGR_ACTION_PREFIX.substring(0,
            PLAYLIST_MGR_ACTION_PREFIX.length() - 1);

    /**
     * These actions are private; other classes can rebuild them from getActionPrefix(), and a load
     * request can come from createLoadIntent.
     */
    private static final String ACTION_LOAD = PLAYLIST_MGR_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MGR_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MGR_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MGR_ACTION_PREFIX + "action.CANCEL";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BRDCST_PLAYLIST_LOADED =
            PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BRDCST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BRDCST_PLAYLIST_EXPANDED =
            PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BRDCST_PLAYLIST_SAVED =
            PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BRDCST_ERROR =
            PLAYLIST_MGR_ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a load intent carries no EXTRA_MAX_AGE.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // one day

    public static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * String-array resource ids for an expand request; a missing extra reads as 0, so callers are
     * expected to supply all four.
     */
    public static final String EXTRA_FILES_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MGR_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static String getActionPrefix() {
        return PLAYLIST_MGR_ACTION_PREFIX;
    }

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent, and nothing here clears it, so it lasts for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted copy, and broadcasts
     * read their EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it survives between service instances; set after a load or expand, and read as
     * the input of expand and save.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its age, because it reads whenever
     * maxAge <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472811_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        playlist = thePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * such as an activity.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MGR_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public Audio472811_PlaylistManager() {
        super("Audio472811_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is being written is left alone while status is SAVING, so a save is not
        // marked cancelled; loads and a running or pending builder are cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null &&
                (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so readers see it at once;
                // a null or empty name then becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
                // null in every case but FRESH.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist read just before a
                // cancel arrived is not published.
                if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BRDCST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(loadedPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE when
                    // the file is older than maxAge or NOT_FOUND when it is missing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BRDCST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once into a local, so a later setCurrentPlaylist cannot
                // change the playlist during expansion.
                Playlist playlistToExpand = playlist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save, but a null one passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder goes into the field before tracks are added, so a cancel
                            // intent or onDestroy can reach it during the build.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                    playlistToExpand.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the source playlist so the expanded one
                                // keeps its description, version, author and date.
                                expander.description = playlistToExpand.description;
                                expander.version = playlistToExpand.version;
                                expander.author = playlistToExpand.author;
                                expander.date = playlistToExpand.date;

                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over any built result, which is then neither
                    // published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the playlist as it was before expansion; the
                        // expanded one becomes current just below.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BRDCST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, with its own broadcasts.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if it is null, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * job still running in onHandleIntent. Cancel intents are still passed to super and later
     * reach onHandleIntent, where they do nothing; stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so
     * readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus statusVal) {
        this.status = statusVal;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MGR_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS", statusVal.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling this, since EXTRA_STATUS comes from the field;
     * filename and id extras are added only when non-null.
     */
    private void 	broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BRDCST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A new store is made per call and kept in the field so cancellation can reach it. now is
     * taken before load(), and the age is now minus the store's startTime: with maxAge 86,400,000
     * and a startTime two hours back, delta is 7,200,000 and the file is read as FRESH; a negative
     * delta or one above maxAge gives STALE. If the store ends up cancelled or finished, nothing
     * is read and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        fileStore = new Playlist.PlaylistFileStore();

        Playlist loadedPlaylist = null;

        if (fileStore != null) {
            try {
                final long now = System.currentTimeMillis();

                fileStore.load(this, filename);

                if (!fileStore.isCancelled() && !fileStore.isFinished()) {
                    long deltaInMillisecs = now - fileStore.startTime;

                    if (maxAge <= 0L || (deltaInMillisecs >= 0L && deltaInMillisecs <= maxAge)) {
                        loadedPlaylist = fileStore.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException, so a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * The store replaces any earlier one in the field; with status SAVING, onDestroy will not
     * cancel it. Any IOException from save(), FileNotFoundException included, becomes ERROR_SAVING
     * with an error broadcast, and SAVED is set only after save() returns.
     */
    private void savePlaylist(Playlist theExpandedPlaylist, String filename) {
        if (theExpandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistFileStore(theExpandedPlaylist);

        if (fileStore != null) {
            try {
                fileStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();

                savedIntent.setAction(BRDCST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
