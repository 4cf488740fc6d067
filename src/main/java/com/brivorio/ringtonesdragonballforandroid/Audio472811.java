/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Audio472811_PlaylistManager, which answers through local
 * broadcasts that PlaylistManagerReceiver turns into a new local playlist. Whenever the service
 * connects or a playlist arrives, the local playlist and the service's playlist are reconciled,
 * and isPlayingThisPlaylist decides whether service state is shown at all. A long press offers
 * track info, sharing, and setting the track as ringtone, notification or alarm sound after the
 * write-settings and storage permission steps. Bindings and receivers are set up in onStart and
 * released in onStop.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio472811 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and several places compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. It survives recreation through
     * "TrackInfoScrollY" and is reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* texts feed the sections of dialog 2; fillTrackInfo writes them and
     * onSaveInstanceState stores them. A null or empty text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog starts the fetch for it, and it is saved as "GettingTrackInfo" so a fetch
     * interrupted by recreation is started again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so it can be cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream URL for which stream metadata is not fetched; hasNewHtml compares item URLs
     * with it. Being volatile, a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isPrebuilt for this activity's resource arrays. When true, the playlist
     * goes through the manager service: it is loaded in onCreate, reloaded or re-expanded in
     * onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onServiceConnected and
     * refreshList consume it, with autoPlayTrack taking precedence.
     */
    private boolean pendingPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, non-null only while the menu was built with needRefresh set.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it then. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is shown or should be shown again after recreation; the dialog's OK and
     * cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Toolbar swatch color last applied to the music controls background.
     */
    private int barColor;
    /**
     * The local playlist. onServiceConnected may replace it with the service's own instance when
     * the two match, after which both refer to one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusCallback cacheTracker;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads it from AppInfo.
     */
    int themeIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting for a permission
     * step; -1 means nothing is pending. Each path that finishes or abandons the step sets both
     * back to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the player controls; applyColors replaces both, and secondaryColor tints the
     * shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is called, before the connection arrives, so
     * onStart and playTrackAt do not bind twice; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The playback service from the binder; null until the first connection and again after
     * onDestroy.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Decides whether the toolbar share item is shown or removed in onCreateOptionsMenu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main looper and posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset
     * after its first use so it cannot start playback twice.
     */
    private int autoPlayTrack = -1;
    /**
     * Local broadcast manager used to register and unregister the three receivers.
     */
    private LocalBroadcastManager broadcaster;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to true before bindService in onStart rather than on connection, so a second onStart
     * does not bind again; the connection's onServiceDisconnected sets it back to false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connection the service is taken from the binder, the player UI refreshed, the blink
     * started when this playlist is paused, the two playlists reconciled, and any pending autoplay
     * run. Reconciliation and autoplay need both a local playlist and a service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // get() on the reference may yield null; the checks below and updatePlayerUi both
            // tolerate a null service.
            Audio472811.this.service = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio472811.this.serviceBound = true;
            Audio472811.this.updatePlayerUi();
            if (Audio472811.this.service != null && Audio472811.this.isPlayingThisPlaylist()
                    && Audio472811.this.service.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio472811.this.startBlink();
            }
            // The local playlist may already exist here, built in onCreate, or arrive later
            // through PlaylistManagerReceiver, which then does its own handover to the service.
            if (Audio472811.this.playlist != null && Audio472811.this.service != null) {
                Playlist servicePlaylist = Audio472811.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service playlist that matches the local one replaces the local instance,
                    // so the list shows the service's current index and state. A different
                    // non-empty service playlist is left as it is.
                    if (Audio472811.this.playlist.matches(servicePlaylist)) {
                        Audio472811.this.playlist = servicePlaylist;
                        // trackIndex is reset to 0 and autoplay turned off, the same pair of calls
                        // that follows most handovers to the service in this class.
                        Audio472811.this.service.trackIndex = 0;
                        Audio472811.this.service.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio472811.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio472811.this.service.setPlaylist(Audio472811.this.playlist);
                    Audio472811.this.service.trackIndex = 0;
                    Audio472811.this.service.setAutoPlay(false);
                }
                // An explicit track wins over pendingPlay: for AutoPlayTrack 3 the service plays
                // index 3 and both requests are cleared, so neither fires again from refreshList.
                if (Audio472811.this.autoPlayTrack >= 0) {
                    Audio472811.this.playTrackAt(Audio472811.this.autoPlayTrack);
                    Audio472811.this.autoPlayTrack = -1;
                    Audio472811.this.pendingPlay = false;
                } else if (Audio472811.this.pendingPlay) {
                    Audio472811.this.playTrackAt(0);
                    Audio472811.this.pendingPlay = false;
                }
            }
            // Mode icons are drawn after the playlist is settled, since getShuffleMode and
            // getRepeatMode fall back to the playlist and service when no preferences are
            // available.
            Audio472811.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            Audio472811.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache file is opened, this activity's own cache file requested for
     * merging, and a fresh CacheSyncTask started to reconcile item states with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio472811.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio472811.this.cacheBound = true;
            Audio472811.this.cacheService.openCache("audio_cache.dat");
            Audio472811.this.cacheService.requestMerge("Audio472811_cache.dat");
            Audio472811.this.cacheSyncTask = new CacheSyncTask();
            // The activity is assigned before execute because doInBackground reads every field it
            // uses through this reference.
            Audio472811.this.cacheSyncTask.activity = Audio472811.this;
            Audio472811.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheService itself is kept, so code that checks it for null still sees the old
            // instance.
            Audio472811.this.cacheBound = false;
            Audio472811.this.cacheTracker = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio472811.this.currentTimeView != null) {
                // INVISIBLE rather than GONE, so the label keeps its space and the controls do
                // not shift while it blinks.
                Audio472811.this.currentTimeView.setVisibility(Audio472811.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each tick, so successive ticks alternate: starting from
                // false, the first tick hides the label and the next shows it.
                Audio472811.this.blinkVisible = !Audio472811.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second while playing. It reposts itself only
     * while service.isPlaying() holds, so the loop ends when playback stops; updatePlayerUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio472811.this.service != null) {
                if (Audio472811.this.seekBar != null) {
                    int position = Audio472811.this.service.getPosition();
                    // getPosition returns -1 when there is no position, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio472811.this.seekBar.setProgress(position);
                        Audio472811.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio472811.this.seekBar.setProgress(position);
                        Audio472811.this.setCurrentTime("0:00");
                    }
                    if (Audio472811.this.service.isPlaying()) {
                        // Posted on the seek bar, so it runs on the UI thread.
                        Audio472811.this.seekBar.postDelayed(Audio472811.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item in the listening_to format. The title gets details in
     * parentheses, with artist, album and year joined by ", " and empty ones skipped: title
     * "Intro" with artist "A" and year "1999" becomes "Intro (A, 1999)", and a year alone gives
     * "Intro (1999)". A null item yields listening_to of an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title is used bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // With showsUri set, the URL follows the text after one space. Without a title, the
                // URL alone is used. With neither, an empty string is still wrapped in
                // listening_to.
                description = audioItem.showsUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets item `position` as sound type 1, 2 or 3 once storage write permission is held. Without
     * it, the choice is stored and the permission requested, directly or after a rationale dialog,
     * with the type as request code so onRequestPermissionsResult can finish the job. With it, the
     * sound is set now and the pending choice cleared.
     */
    private void setItemAsType(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        // Without the storage permission, it has to be obtained before the sound can be set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when shouldShowRequestPermissionRationale
            // returns true; otherwise the system prompt is shown directly below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any value other than the two buttons drops the pending choice as if it
                        // had been declined.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio472811.this.pendingType = -1;
                                Audio472811.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio472811.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio472811.this.pendingType);
                                return;
                            default:
                                Audio472811.this.pendingType = -1;
                                Audio472811.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio472811.this.pendingType = -1;
                        Audio472811.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm; any other
        // value sets nothing and only clears the pending choice.
        switch (type) {
            case 1:
                setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Sends the LOAD action to the playlist manager service with the playlist file name and
     * maxAgeMillis as extras. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.action.LOAD",
                null, this, Audio472811_PlaylistManager.class);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME",
                "Audio472811_playlist.json");
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog texts for one item. A stream song title is added after a blank line, so
     * "Radio" with song "Track" gives "Radio", two line separators, then "Track". The stream block
     * lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance, or
        // null, counts as having no stream information.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Cleared on every call, so the artist, album and year sections of the dialog stay hidden
        // after this method runs.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The pending fetch is forgotten at once, then the dialog work is posted to the UI thread:
     * progress dialog 3 is removed, the texts filled, the scroll reset and dialog 2 shown, whose
     * onPrepareDialog copies the texts into its view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio472811.this.removeDialog(3);
                    Audio472811.this.fillTrackInfo(item, info);
                    Audio472811.this.trackInfoScrollY = 0;
                    Audio472811.this.showingTrackInfo = true;
                    Audio472811.this.showDialog(2);
                    Audio472811.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished fetch and the item it was for.
     */
    void dismissProgress() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * A newly fetched track opens scrolled to the top.
     */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops dialog 2, so the next showDialog(2) builds its view afresh.
     */
    void showTrackInfoView() {
        removeDialog(2);
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the secondary color and SHUFFLE with the primary
     * color, leaving the drawable as it is; any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist, and finally updates the icon, saves the mode and shows the message. Menu items
     * pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SEQUENTIAL does not reorder anything here; only the mode field
                // changes.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when hasSameShuffle reports that it does not
            // share order with the local playlist. With no local playlist, it is always
            // reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameShuffle(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getShuffleMode, so
                // renaming a constant would make the stored value throw IllegalArgumentException
                // on the next read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a read right after sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to the local playlist, the icon and the
     * "REPEAT_MODE" preference. With no service known, only the local copy and the preference
     * change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its `which` argument; the cancel
     * listener covers a dialog dismissed without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playback is on and the service's playlist is this one; otherwise Play
     * shows. The other one is GONE, so only one of the two buttons takes space.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a bound cache service, or for a null or empty name. Otherwise it
     * checks the path that getCachedPath returns for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml; with lastBadHtml null, every non-null URL
     * counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Records the choice and asks the user to allow system-settings writes. OK opens the app's
     * write-settings screen with request code 50; onActivityResult then checks again and, if
     * allowed, continues with setItemAsType.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button keeps the pending choice alive while the settings
                // screen is open.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio472811.this.pendingType = -1;
                        Audio472811.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app instead of the
                        // full list.
                        intent.setData(Uri.parse("package:com.brivorio.ringtonesdragonballforandroid"));
                        Audio472811.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio472811.this.pendingType = -1;
                        Audio472811.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio472811.this.pendingType = -1;
                Audio472811.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service's playlist is neither the local one nor matches the new
     * one, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.service != null && newPlaylist != null) {
            Playlist currentPlaylist = this.service.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When sameAs reports the service's playlist as the local one, no current index is
                // searched for and only the player state is copied.
                if (!currentPlaylist.sameAs(this.playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own current index is trusted only if its item is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first as an item, then by URI: a track at index 2 that sits at
                    // index 5 after expanding gives 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.service.getCurrentItem())) {
                        AudioItem currentItem = this.service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed lookup (-1) leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list show the same playing or paused state as
                // the service.
                newPlaylist.playerState = this.service.getPlayerState();
            }
            this.service.setPlaylist(newPlaylist);
            this.service.trackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
     * it. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A color of -1 means none was supplied, so the primary color comes
     * from the toolbar theme's primary text color; if that theme attribute is missing,
     * primaryColor keeps its previous value. The secondary color is derived from the theme and the
     * primary color, or equals the primary one without a theme.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRef));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRef), this.primaryColor);
        }
        // Play, pause, previous, next and the time and title texts take the primary color; shuffle
        // and repeat take the secondary one until updateShuffleIcon or updateRepeatIcon tint them
        // for their mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for a ringtone, that the device has telephony;
     * each failure shows a long toast and stops. On success SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        // Without mounted external storage, nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getTypeLabel accepts only the three RingtoneManager types used here and
                        // throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a voice radio; notification and alarm sounds
                    // still go ahead on such devices.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes `index` current in the local playlist and, if the adapter has an item there and a
     * service is known, hands the playlist over and sends the play action with that index. Without
     * a service only the local index moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.trackIndex = 0;
            this.service.setAutoPlay(false);
            Intent intent = new Intent(this.service.getActionPlay(), null, this, this.service.getClass());
            intent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi treat the title as unset and
            // take the new track's title from the service.
            this.trackTitleView = null;
            // The service was started above but is not bound yet. Binding lets
            // onServiceConnected refresh the UI once the connection arrives.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts of setRingtoneForItem.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving and comparisons
     * even when the view is absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A playlist with this activity's id, modes and owner, built without
     * withResources, is handed over through setCurrentPlaylist. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472811_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate, so playlists from both paths carry
        // one id.
        playlistBuilder.id = "Audio472811/playlist_902778_714185_472811";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The owner name is this class's full name.
        playlistBuilder.ownerName = getClass().getName();
        Audio472811_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472811_track_files);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472811_track_titles);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472811_track_descriptions);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472811_track_types);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME",
                "Audio472811_playlist.json");
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnim();
    }

    /**
     * Puts the local playlist into the list, creating the adapter on first use with this activity
     * as its listeners, then scrolls to the position savePosition stored as "listIndex" (0 when
     * absent). Does nothing without a RecyclerView.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio472811));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A requested track, or pendingPlay, starts playback only if the service is stopped, or
        // paused on a different playlist. autoPlayTrack is consumed either way, so it never fires
        // twice.
        if (this.playlist != null && this.service != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.service.getPlaylist());
                if (this.service.getPlayerState() == AudioService.PlayerState.Stopped || this.service.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.service.getPlaylist());
                if (this.service.getPlayerState() == AudioService.PlayerState.Stopped || this.service.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.pendingPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this shared file. It is separate from getPreferences(MODE_PRIVATE),
     * which is private to this activity's class and holds the list position and player state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.brivorio.ringtonesdragonballforandroid.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when unset. Enum.valueOf never returns null, so the
     * playlist, service and OFF fallbacks below apply only when getPlayerPrefs returns null; an
     * unknown stored name throws instead.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getPlayerPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.service != null) {
                return this.service.getDefaultRepeat();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.service != null) {
                return this.service.getDefaultShuffle();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current track into the
     * activity's private preferences. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1 and 0 is saved, so refreshList later
     * scrolls to the top. Nothing is saved without a layout manager.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates depend on this check. It is false without a service or a local playlist, or
     * when the service holds a playlist that does not match the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.service != null && this.playlist != null && this.playlist.matches(this.service.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed, so the
     * write-settings dialog is skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no voice radio. A missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded and the pending flag cleared;
     * otherwise refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnim() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Resets the seek bar and current time label to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view if present and drops any pending start request.
     */
    private void stopRefreshAnim() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Syncs the controls with the service. When the service holds this playlist, the seek bar is
     * enabled and loaded with duration and position, times and title filled, and the progress loop
     * started if playing. Otherwise everything is reset to the no-track state and the list
     * redrawn. Nothing happens when the layout has no seek bar.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.service.hasTrack()) {
                    this.seekBar.setMax(this.service.getDuration());
                    // The service title is taken only when no title view is cached, no title was
                    // set, or the title is no_track, so a title set from a NOW_PLAYING broadcast
                    // is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.service.getTrackTitle());
                    }
                    int position = this.service.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = this.service.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service still holds this playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio472811.this.service != null) {
                            if (Audio472811.this.isPlayingThisPlaylist()) {
                                Audio472811.this.service.seekTo(progress);
                            }
                            Audio472811.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(this.service.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the local playlist to the manager through setCurrentPlaylist and asks it to save to
     * "Audio472811_playlist.json". The result comes back as PLAYLIST_SAVED, which the receiver
     * leaves without action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.action.SAVE",
                null, this, Audio472811_PlaylistManager.class);
        intent.putExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.FILENAME",
                "Audio472811_playlist.json");
        Audio472811_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time label, used while this playlist is paused.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Forces the label back to VISIBLE, since the blinker may have stopped while the label was
     * hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws both indicators for the modes read by getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * PlaylistItemListener callback for a tapped row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action and item ids the list position, which onContextItemSelected
     * decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an
     * invalid position, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472811_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If
     * writing is now allowed and a choice is pending, setItemAsType continues with it and may
     * still ask for storage permission; otherwise the choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    setItemAsType(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts the local current track, or
            // index 0 without a playlist, with player type 0. Nothing happens before the service
            // is known.
            if (this.service != null) {
                this.service.setPlaylist(this.playlist);
                this.service.trackIndex = 0;
                Intent intent = new Intent(this.service.getActionPlay(), null, this, this.service.getClass());
                intent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.service != null) {
                startService(new Intent(this.service.getActionPause(), null, this, this.service.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.service != null) {
                startService(new Intent(this.service.getActionStop(), null, this, this.service.getClass()));
            }
            return;
        }
        // Previous and next go through the service only while it holds this playlist; otherwise
        // they just move the local cursor and redraw the rows, with a toast when there is no
        // playlist.
        if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.service.getActionPrev(), null, this, this.service.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.service.getActionNext(), null, this, this.service.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.TriggerReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its
            // own toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the list position and the group id the action, as set up in
     * onTrackContextMenu; an item id of -1 or an unknown group goes to the superclass. Every known
     * group returns true, even when it ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 shown, whose onPrepareDialog starts
        // the fetch for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Sound groups 1 to 3 pass first through the write-settings check and then through
        // setItemAsType, which handles storage permission; a disabled type is consumed silently.
        switch (groupId) {
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setItemAsType(1, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        setItemAsType(2, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        setItemAsType(3, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(3, itemId);
                    return true;
                }
                return true;
            // Sharing uses describeItem's text, falling back to listening_to with the app title,
            // and shows a toast instead when the item or playlist is missing.
            case 4:
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String description = describeItem(item);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getTitle(this, this.themeIndex))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Downloads a streamable, non-live item and plays it when done. The play intent
            // carries the track index, playlist id, manager action prefix and title, plus a
            // PendingIntent that reloads the playlist file, and is wrapped in a PendingIntent for
            // the cache side to fire. The bound cache service is used when present, otherwise a
            // DOWNLOAD intent with autoplay.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isStreamable() && !item.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system keeps them apart instead of matching one to the other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.brivorio.ringtonesdragonballforandroid.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio472811_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio472811_PlaylistManager.createLoadIntent(this, "Audio472811_playlist.json");
                        playIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only, without autoplay, for streamable non-live items.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isStreamable() && !item.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            // Both entries play the track, like a tap on its row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause acts only when the service plays this playlist and isCurrent reports the
                // item as available.
                if (this.service != null && this.playlist != null
                        && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.service.trackIndex = 0;
                    this.service.setAutoPlay(false);
                    startService(new Intent(this.service.getActionPause(), null, this, this.service.getClass()));
                    return true;
                }
                return true;
            // Stop acts under the same condition as pause above.
            case 17:
                if (this.service != null && this.playlist != null
                        && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.service.trackIndex = 0;
                    this.service.setAutoPlay(false);
                    startService(new Intent(this.service.getActionStop(), null, this, this.service.getClass()));
                    return true;
                }
                return true;
            // Restart from the beginning. For the current track of this playlist the service seeks
            // to 0 and the stored progress is reset; for any other track only the stored progress
            // is reset, which needs the cache service. The rows are redrawn after a change.
            case 18:
                if (this.service != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.service.trackIndex = 0;
                        this.service.setAutoPlay(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, through the bound cache service or else a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.brivorio.ringtonesdragonballforandroid.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons, creates the list,
     * restores saved state, reads the autoplay request, then obtains the playlist either through
     * the manager service or built here from resources. Volume keys, ads, rotation and colors are
     * set last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio472811_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // The stub is hidden when inflation yields nothing.
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout is expected to contain R.id.recycler, which the rest of the class uses
        // directly.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks a theme index that has not been read yet.
        if (this.themeIndex == -1) {
            this.themeIndex = AppInfo.getThemeIndex(this);
        }
        // True when the saved state had dialog 2 open or a fetch in progress; either way the
        // playlist is loaded with max age 0 below.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Keys match those written in onSaveInstanceState, including "LastBad7Html" as
            // spelled.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlay = false;
        // When the manager is not already loading or expanding, this activity starts the work
        // itself. Otherwise the manager's broadcast will deliver the playlist, so only the flags
        // are recomputed on a fresh start and the refresh animation shown during an expand.
        if (!Audio472811_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isPrebuilt(this, R.array.Audio472811_track_types,
                    R.array.Audio472811_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A day's age is allowed. While the track-info dialog is showing or being
                // restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo
                        ? Audio472811_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio472811/playlist_902778_714185_472811";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio472811_track_files,
                        R.array.Audio472811_track_titles, R.array.Audio472811_track_descriptions,
                        R.array.Audio472811_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // Built synchronously, so the list is filled at once; playback still waits for the
                // service connection.
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isPrebuilt(this, R.array.Audio472811_track_types,
                        R.array.Audio472811_track_files);
            }
            if (Audio472811_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads load into the contentAdLayout container here and again in onDelayedAdLoad.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view whose OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * running fetch and removes the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio472811.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio472811.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio472811.this.pendingTask != null) {
                            Audio472811.this.pendingTask.cancel(true);
                            Audio472811.this.pendingTask = null;
                            Audio472811.this.pendingItem = null;
                            Audio472811.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes a toolbar action or is removed, and refresh stays only when needRefresh is
     * set, starting its animation if one was requested earlier. Returns the superclass's
     * three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnim();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and the pending item and service reference dropped before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position before expanding.
     * The repeat items need a playlist. The shuffle items change the mode but report unhandled, so
     * the superclass sees them too. Stop sends the stop action when a service is known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track in the service, the text uses the service title (skipped if it
                // equals "no track") plus the URL when showsUri is set. Otherwise the local current
                // item is described.
                if (this.service != null && this.service.hasTrack()) {
                    String title = this.service.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.service.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getTitle(this, this.themeIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.service != null) {
                    startService(new Intent(this.service.getActionStop(), null, this, this.service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving here keeps the scroll position and player state even if the activity is not resumed
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.configChanging = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream, description) shows its heading,
     * rule and text when its text is non-empty and is GONE otherwise; the title falls back to
     * track_has_no_title. This runs on every showDialog(2), so the view reflects the current
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the text has
                        // been set, and only when there is a description to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio472811.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch depends on the source. Live streams read stream metadata unless their URL
            // equals lastBadHtml. Assets are read through an asset file descriptor. Anything else
            // goes through RemoteMetadataTask with the URL.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio472811_StreamInfoListener(this, item));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // For a URL equal to lastBadHtml no stream fetch runs; a runnable built for
                    // this item is posted instead.
                    this.uiHandler.post(new Audio472811_BasicTrackInfo(this, item));
                    return;
                }
                this.pendingItem = item;
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(new Audio472811_MetadataListener(this, item));
                    this.pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "f" and url
                        // "a.mp3" open "f/a.mp3". With a null or empty folder, or no playlist yet
                        // (a dialog restored before the load), the URL is the asset path.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is missing.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure the pending fetch is forgotten and an error runnable posted
                        // to the UI thread.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio472811_TrackInfoError(this));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are fetched by URL.
                RemoteMetadataTask fileTask = new RemoteMetadataTask(new Audio472811_MetadataListener(this, item));
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next UI turn.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio472811.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setItemAsType. grantResults[0] == 0 is PERMISSION_GRANTED,
     * and the codes map to RingtoneManager types 1 ringtone, 2 notification and 4 alarm. The
     * pending choice is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only for manager-backed playlists: a playlist last expanded is expanded again and a saved
     * one reloaded; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio472811_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Uses the same one-day maximum age as the first load in onCreate.
                loadPlaylist(Audio472811_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while dialog 2 is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers once each, and
     * refreshes the player UI. With no service yet, that refresh shows the no-track state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting prevents a second bindService before onServiceConnected arrives.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.brivorio.ringtonesdragonballforandroid.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set before binding; the connection callback then opens the cache and
        // starts the sync.
        if (!this.cacheBound) {
            this.cacheBound = true;
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.broadcast.STATE_CHANGED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcaster.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcaster.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcaster.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * serviceStarting counts as bound here because bindService was already called for it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio472811_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcaster.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnim();
    }

    /**
     * -1 means no swatch color, leaving the controls background unchanged; the text color goes to
     * applyColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barSwatchColor, int textColor) {
        if (barSwatchColor != -1) {
            this.barColor = barSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns manager broadcasts into a new local playlist. LOADED and EXPANDED replace the
     * playlist, reapply the stored modes, sync the service and redraw; NOT_LOADED starts an
     * expand; ERROR stops the refresh animation for a failed expand. PLAYLIST_SAVED is registered
     * but changes nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided before the playlist is replaced, so it compares the
            // service's playlist with the old local one. It stays true when the service has no
            // playlist or a matching one.
            if (loaded) {
                if (Audio472811.this.service == null
                        || Audio472811.this.service.getPlaylist() != null
                        && !Audio472811.this.service.getPlaylist().matches(Audio472811.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio472811.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio472811.this.getShuffleMode();
                Playlist loadedPlaylist = Audio472811_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio472811.this.playlist = loadedPlaylist;
                    // Modes come from preferences, so the user's latest choice overrides whatever
                    // the loaded object holds.
                    Audio472811.this.playlist.repeatMode = repeatMode;
                    Audio472811.this.playlist.shuffleMode = shuffleMode;
                    Audio472811.this.syncServicePlaylist(Audio472811.this.playlist);
                    Audio472811.this.refreshList();
                    Audio472811.this.updateModeIcons();
                    // The loaded playlist is saved straight back through the manager.
                    Audio472811.this.savePlaylist();
                    if (updateService) {
                        Audio472811.this.service.setPlaylist(Audio472811.this.playlist);
                        Audio472811.this.service.trackIndex = 0;
                    }
                    Audio472811.this.updatePlayerUi();
                    if (Audio472811.this.service != null && Audio472811.this.isPlayingThisPlaylist()
                            && Audio472811.this.service.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio472811.this.startBlink();
                    }
                }
                return;
            }
            if ("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Audio472811.this.expandPlaylist();
                return;
            }
            if ("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio472811.this.service == null
                        || Audio472811.this.service.getPlaylist() != null
                        && !Audio472811.this.service.getPlaylist().matches(Audio472811.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio472811.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio472811.this.getShuffleMode();
                Playlist expandedPlaylist = Audio472811_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio472811.this.playlist = expandedPlaylist;
                    Audio472811.this.playlist.repeatMode = repeatMode;
                    Audio472811.this.playlist.shuffleMode = shuffleMode;
                    Audio472811.this.syncServicePlaylist(Audio472811.this.playlist);
                    Audio472811.this.refreshList();
                    Audio472811.this.updateModeIcons();
                    if (updateService) {
                        Audio472811.this.service.setPlaylist(Audio472811.this.playlist);
                        Audio472811.this.service.trackIndex = 0;
                    }
                }
                Audio472811.this.stopRefreshAnim();
                return;
            }
            if ("com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PlaylistStatus.valueOf throws for a name it does not know. Only ERROR_EXPANDING
                // has an effect.
                String statusExtra = intent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio472811.this.stopRefreshAnim();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds a playlist
     * matching the local one; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio472811.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brivorio.ringtonesdragonballforandroid.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.extra.STATE");
                intent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.extra.PLAYER_TYPE", 0);
                // Preparing shows the service title and the pause button with zero progress;
                // Stopped resets progress and clears the title unless it is no_track; Playing
                // refreshes the whole player; Paused shows play and starts the blink. The rows are
                // redrawn for every state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio472811.this.service != null) {
                            Audio472811.this.setTrackTitle(Audio472811.this.service.getTrackTitle());
                        }
                        Audio472811.this.updatePlayButtons(true);
                        Audio472811.this.stopBlink();
                        if (Audio472811.this.seekBar != null) {
                            Audio472811.this.seekBar.setProgress(0);
                        }
                        Audio472811.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio472811.this.resetProgress();
                        Audio472811.this.updatePlayButtons(false);
                        Audio472811.this.stopBlink();
                        if (Audio472811.this.statusText != null
                                && !Audio472811.this.statusText.equals(Audio472811.this.getString(R.string.no_track))) {
                            Audio472811.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio472811.this.updatePlayerUi();
                        Audio472811.this.updatePlayButtons(true);
                        Audio472811.this.stopBlink();
                        break;
                    case Paused:
                        Audio472811.this.updatePlayButtons(false);
                        Audio472811.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio472811.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position from the broadcast drives both bar and label; a missing extra
            // means 0.
            if ("com.brivorio.ringtonesdragonballforandroid.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio472811.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brivorio.ringtonesdragonballforandroid.extra.SEEK_POSITION", 0);
                    Audio472811.this.seekBar.setProgress(seekPosition);
                    Audio472811.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty or missing text becomes no_track. A non-empty text is blanked when the
            // service is stopped and the title is not no_track, matching the Stopped handling
            // above.
            if ("com.brivorio.ringtonesdragonballforandroid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio472811.this.service != null
                            && Audio472811.this.service.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio472811.this.statusText != null
                            && !Audio472811.this.statusText.equals(Audio472811.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio472811.this.getString(R.string.no_track);
                }
                Audio472811.this.setTrackTitle(nowPlaying);
                return;
            }
            // The service's error text replaces the track title.
            if ("com.brivorio.ringtonesdragonballforandroid.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brivorio.ringtonesdragonballforandroid.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio472811.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio472811 activity;

        /**
         * Runs off the UI thread and reports whether any cache entry changed. With a playback
         * service it also starts queued downloads, marks stale PLAYING or STREAMING entries
         * STOPPED and sets the current item's state from the player. Without one only the cached
         * flags are checked against the files. Each loop stops early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepCached decides whether cached files count at all: when false, every cached
                // flag is cleared. autoDownload decides whether QUEUED items start downloading.
                boolean storageAvailable = CachePreferences.keepCached();
                boolean networkAvailable = CachePreferences.autoDownload();
                if (activity.service != null) {
                    boolean playingThis = activity.playlist.matches(activity.service.getPlaylist());
                    // When another playlist is playing, playingThis is false and the current item
                    // is AudioItem.empty().
                    AudioItem currentItem = playingThis ? activity.service.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone, or any cached entry when
                                    // files are not kept, loses its cached flag.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.file))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.file)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when autoDownload allows it
                                // and the item is streamable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is no longer the current
                                    // track of this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player even without a cache entry:
                            // playing in streaming mode gives STREAMING, playing otherwise
                            // PLAYING, paused PAUSED; any other player state leaves it unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreamingMode()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached flags and finished downloads are
                    // reconciled, as in the first part of the loop above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // The file is present and kept, so nothing changes and the
                                    // next item is checked.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.file)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.file)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
