/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast. Every status change is also written to private
 * shared preferences, so the static helpers report the last stored status rather than this
 * instance's field. The current playlist is a static field shared with setCurrentPlaylist and
 * getCurrentPlaylist, and successful loads and expands replace it. CANCEL is acted on in
 * onStartCommand on the main thread: it flags the loader and expander and stops the service, and
 * onHandleIntent checks those flags after the work finishes.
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

public class Audio472797_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any single service instance and is shared by every caller in the
     * process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
     * on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on every load and save so that onStartCommand and onDestroy can mark the operation
     * in progress as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only the CANCEL branch of onStartCommand sets this flag and nothing in this class clears it,
     * so later LOAD and EXPAND work on this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio472797_PlaylistManager()
    {
        // The string names the IntentService worker thread; the UNKNOWN status stays in memory
        // only until the first setStatus writes preferences.
        super("Audio472797_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the 86400000 ms (24 hour) default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.LOAD", null, context, Audio472797_PlaylistManager.class);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the file through a fresh PlaylistFileStore, and returns null with the status unchanged
     * when the store reports cancelled or finished after load. Age is now minus the store's
     * startTime: with a max age of 86400000 and a startTime two days earlier, the age of 172800000
     * is too large and the status becomes STALE, and a negative age is treated the same way. Only
     * a fresh read sets FRESH and notifies AudioService before returning. FileNotFoundException
     * must be caught before IOException because it is a subclass.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        this.loader = new Playlist.PlaylistFileStore();
        if (this.loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (this.loader.isCancelled() || this.loader.isFinished()) {
                    return null;
                }

                long lastModified = now - this.loader.startTime;
                if (maxAgeMillis > 0 && (lastModified < 0 || lastModified > maxAgeMillis))
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    Playlist playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            }
            catch (FileNotFoundException e)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored text
     * is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Common start of the action and broadcast names this service uses.
     */
    public static String getActionPrefix()
    {
        return "com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        Audio472797_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
     * and broadcastError leaves out a null filename. Otherwise the status goes SAVING, then SAVED,
     * and a PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
        if (playlist == null || saveFilename == null || "".equals(saveFilename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveFilename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistFileStore(playlist);

        if (this.loader == null) {
            return;
        }

        try
        {
            this.loader.save(this, saveFilename);
            this.setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME", saveFilename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveFilename, null);
        }
    }

    /**
     * The field is set before the preferences so that a broadcastError that follows reports this
     * status, and commit() writes synchronously so that a getStatus call made just after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so every caller runs setStatus first, and null
     * filename or id extras are simply omitted.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorBroadcast.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorBroadcast.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio472797_PlaylistManager.currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must exist before onHandleIntent runs, because every result path
        // sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress load is marked cancelled, and so is a save unless the stored status field
        // is SAVING. A running or pending expander is asked to cancel.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
        {
            this.loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        // Dispatches on the action string, and an intent with an unknown action does nothing.
        if (workIntent != null)
        {
            Playlist createdPlaylist;
            String action = workIntent.getAction();
            if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME");
                // Without the extra, a cached file older than 86400000 ms (24 hours) counts as
                // stale.
                long maxAgeMillis = workIntent.getLongExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                createdPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any of three sources (the service flag, the loader or the
                // expander) outranks the load result and is reported as CANCELLED_LOADING.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
                {
                    if (createdPlaylist != null)
                    {
                        this.onPlaylistLoaded(createdPlaylist, filename);
                    }
                    else
                    {
                        this.onPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expanding rebuilds the current playlist, keeping its id, title and metadata,
                // from four string-array resources whose ids come from the intent.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio472797_PlaylistManager.currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    createdPlaylist = null;

                    int filenamesId = workIntent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = workIntent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = workIntent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = workIntent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = workIntent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME");

                    // Saving needs the flag to be true and the filename not to be empty; a null
                    // filename passes this check because the empty string never equals null, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && workIntent.getBooleanExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received earlier skips the build entirely, and createdPlaylist
                    // stays null.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null)
                            {
                                String[] filenames = resources.getStringArray(filenamesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);

                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                this.expander.author = playlist.author;
                                this.expander.date = playlist.date;

                                createdPlaylist = this.expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that lands during the build is reported as cancelled even when a
                    // playlist was produced.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // On success the order is: EXPANDED status, AudioService told about the source
                    // playlist, then the broadcast that makes the new playlist current, then an
                    // optional save of the new one.
                    if (createdPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        this.onPlaylistExpanded(createdPlaylist);

                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(createdPlaylist, saveFilename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current at the moment, which may be null and then
                // yields ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio472797_PlaylistManager.currentPlaylist;
                String saveFilename = workIntent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, saveFilename);
            }
            else if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The static field is set before the broadcast is sent, so receivers that call
     * getCurrentPlaylist see the new playlist.
     */
    private void onPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist == null) {
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Audio472797_PlaylistManager.currentPlaylist = playlist;

        broadcastIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra explains the failure: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
     * when the store finished without data.
     */
    private void onPlaylistNotLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.STATUS", this.status.name());

        broadcastIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The expanded playlist replaces the current one before receivers are told about it.
     */
    private void onPlaylistExpanded(Playlist playlist)
    {
        if (playlist == null) {
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Audio472797_PlaylistManager.currentPlaylist = playlist;

        broadcastIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind running work. The intent still goes to super, so it is queued and reaches
     * onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
