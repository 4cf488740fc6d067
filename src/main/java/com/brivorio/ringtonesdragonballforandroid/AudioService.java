/*
 * A started and bound service that owns one MediaPlayer at a time and the playlist it plays from.
 * Intents drive it: PLAY starts or resumes a track, PAUSE and STOP act on the player, PREV and
 * NEXT move the playlist and start the new track. Each start releases the old player, sets the
 * data source, broadcasts the track change and title, and prepares asynchronously; onPrepared then
 * starts playback. Every state change is mirrored into the playlist and broadcast, and the static
 * runningService lets playlist code swap or drop the playlist the service holds.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer, answers the player actions and reports what it does
 * through local broadcasts. At the end of a track it moves on by the playlist's repeat and shuffle
 * modes.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared or an error; position, duration and seeking
     * are refused during it.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.brivorio.ringtonesdragonballforandroid.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /**
     * The running service, which the playlist managers hand new copies of its playlist to.
     */
    private static volatile AudioService runningService;

    /**
     * The track PLAY starts when its intent names none.
     */
    public int trackIndex;

    /**
     * Volatile because the static hooks replace or clear it from outside the service's own calls;
     * while it is null, PLAY, PREV and NEXT do nothing.
     */
    private volatile Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * Starts as Stopped; afterwards only setPlayerState changes it, which also copies it into the
     * playlist.
     */
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Kept after the player is released, so hasTrack checks both.
     */
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;

    /**
     * A loaded copy of the playlist the running service plays replaces it, at the same track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Read once into a local, since the volatile field may change between checks.
        AudioService service = runningService;
        Playlist current = service != null ? service.playlist : null;
        // Only a distinct object that matches counts: passing the service's own playlist, or null,
        // changes nothing. The copy takes over index and player state before it is installed, so
        // it is never seen without them.
        if (loaded != null && current != null && current != loaded && current.matches(loaded)) {
            loaded.setCurrentIndex(current.getCurrentIndex());
            loaded.playerState = current.playerState;
            service.playlist = loaded;
        }
    }

    /**
     * The running service lets go of a playlist that has been expanded anew, unless it is playing
     * from it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = runningService;
        Playlist current = service != null ? service.playlist : null;
        // Once dropped, PLAY, PREV and NEXT do nothing until setPlaylist supplies a playlist
        // again.
        if (current != null && current.matches(expanded) && service.playerState == PlayerState.Stopped) {
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The last created instance is the one the static hooks act on; onDestroy clears it only
        // if it is still this one.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action not listed below, falls through and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // -1 means there is no track to move to and the player is left as it is; otherwise the
            // playlist's new current index is started.
            if (playlist != null && playlist.previous() != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL here and COMPLETED in onCompletion let the playlist tell a skip from a
            // finished track.
            if (playlist != null && playlist.advance(Playlist.TriggerReason.MANUAL) != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player so its resources do not outlive the service.
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Resumes the given track when it is paused, leaves it playing when it plays, and starts it
     * otherwise. An index outside the playlist means the current track, or the first one.
     */
    private void play(int index) {
        // With no playlist or an empty one, PLAY does nothing and broadcasts nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, with index -1, a valid current index 2 plays track 2, and an invalid
            // current index falls back to track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Same track loaded and not stopped: a pause resumes in place, and Playing or Preparing is
        // left alone, so pressing play twice never restarts a track.
        if (player != null && AudioItem.areSame(currentItem, playlist.getItem(index)) && playerState != PlayerState.Stopped) {
            if (playerState == PlayerState.Paused) {
                player.start();
                setPlayerState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        // Stored before the source is set, so even a failed start leaves the playlist pointing at
        // this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        // Must be set before prepare for MediaPlayer to use it.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // An asset's uri is relative to the playlist folder, so folder "audio" and uri
                // "a.mp3" open "audio/a.mp3". openFd needs the asset stored uncompressed, and
                // closing the descriptor once setDataSource returns is allowed.
                try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Announced before prepareAsync, so listeners learn of the new track while it loads; a
            // failure in prepareAsync still lands in the catch.
            setPlayerState(PlayerState.Preparing);
            sendBroadcast("broadcast.TRACK_CHANGED", null, null);
            sendBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", currentItem.title);
            // Returns at once; onPrepared or onError reports the outcome.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString is used to still name the exception.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // A pause while Preparing, Paused or Stopped is ignored.
        if (player != null && playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The player is always released, but the state is broadcast only on a real change, so a
        // repeated STOP sends nothing.
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
    }

    private void fail(String message) {
        releasePlayer();
        // Unlike stop, always broadcasts Stopped, even when already stopped, and then the error
        // message.
        setPlayerState(PlayerState.Stopped);
        sendBroadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so hasTrack and the other guards see no player.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause asked for while Preparing was ignored, so a prepared track always starts
        // playing.
        mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED lets the playlist's repeat and shuffle choose the next track; -1 ends playback
        // with a normal stop.
        if (playlist != null && playlist.advance(Playlist.TriggerReason.COMPLETED) != -1) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Copied into the playlist so a new copy handed over through onPlaylistLoaded can
            // carry it on.
            playlist.playerState = state;
        }
        // The state is carried by enum name, e.g. "Paused".
        sendBroadcast("broadcast.STATE_CHANGED", "extra.STATE", state.name());
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            // An extra is added only when a key is given, and the key gets the same prefix as the
            // action.
            intent.putExtra(PREFIX + extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * @return the position in the track in milliseconds, or -1 when no track is loaded
     */
    public int getPosition() {
        // MediaPlayer cannot report a position while Preparing, so -1 is returned then as well.
        return hasTrack() && playerState != PlayerState.Preparing ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in milliseconds, or -1 when it is not known yet
     */
    public int getDuration() {
        return hasTrack() && playerState != PlayerState.Preparing ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * True while the current track comes over the network.
     */
    public boolean isStreamingMode() {
        // Stream and live sources both count, since anything that is not an asset plays from its
        // address.
        return currentItem != null && !currentItem.isAsset();
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        // A seek while Preparing or with no track is dropped without a broadcast.
        if (hasTrack() && playerState != PlayerState.Preparing) {
            player.seekTo(millis);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the requested position, not where the player actually lands.
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist, the mode is stored nowhere and is lost.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeat() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffle() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrev() {
        return ACTION_PREV;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }
}
