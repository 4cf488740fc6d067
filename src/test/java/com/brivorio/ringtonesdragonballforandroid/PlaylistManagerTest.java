/*
 * Checks the per-screen playlist manager services through the local broadcasts they send:
 * expanding a screen's track arrays into a playlist, saving it to a file, loading it back,
 * refusing missing or stale files, and cancelling an expansion. setUp registers one receiver for
 * every event of both screens and records each event as a short string in heard, so tests compare
 * whole sequences of events. Each manager's current playlist is reached through its static
 * getCurrentPlaylist and setCurrentPlaylist, which the tests use to set up and inspect it.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and extra names are built from this prefix, the screen name and the manager part,
     * e.g. PREFIX + "Audio472811.PlaylistManager.action.LOAD".
     */
    private static final String PREFIX = "com.brivorio.ringtonesdragonballforandroid.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    private AppHost host;
    /**
     * Events in arrival order, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND"; the tests clear it before
     * each step they check.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Ten actions in all: five events for each of the two screens.
        for (String screen : new String[] {"Audio472797", "Audio472811"}) {
            for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + event);
            }
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event is the action's last dot-separated segment, so
                // ".broadcast.PLAYLIST_SAVED" records "PLAYLIST_SAVED", followed by the STATUS
                // extra when one is sent.
                String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(status != null ? event + " " + status : event);
            }
        }, filter);
    }

    /**
     * Compares two playlists field by field rather than by identity, since a loaded list is a new
     * object.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            AudioItem want = expected.getItem(i);
            AudioItem got = actual.getItem(i);
            assertEquals(want.title, got.title);
            assertEquals(want.description, got.description);
            assertEquals(want.uri, got.uri);
            assertEquals(want.source, got.source);
        }
    }

    /**
     * Builds a LOAD intent for a screen's manager; the stale test below shows that a file older
     * than maxAge milliseconds is refused.
     */
    private Intent load(String screen, String file, long maxAge) {
        return new Intent(PREFIX + screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void aScreensRefreshExpandsAndSavesItsListWhichLoadsBackWhole() throws Exception {
        check(Audio472797.class, "Audio472797");
        check(Audio472811.class, "Audio472811");
    }

    private void check(Class<? extends Activity> type, String screen) throws Exception {
        Activity activity = ScreensTest.launch(host, type);
        heard.clear();
        // Refresh alone sends exactly an expand and then a save, in that order, with no status.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = screen.equals("Audio472797") ? Audio472797_PlaylistManager.getCurrentPlaylist()
                : Audio472811_PlaylistManager.getCurrentPlaylist();
        // Each screen's arrays hold three tracks, and the playlist's folder is the screen name.
        assertEquals(3, expanded.size());
        assertEquals(screen, expanded.folder);

        // A load while the screen is started: the screen's list follows it.
        heard.clear();
        // Started by class name on the manager component; the file name is the screen name plus
        // "_playlist.json", which the load finds after the refresh.
        host.app.startService(load(screen, screen + "_playlist.json", 0L).setClassName(host.app, PREFIX + screen + "_PlaylistManager"));
        host.run();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        Playlist loaded = screen.equals("Audio472797") ? Audio472797_PlaylistManager.getCurrentPlaylist()
                : Audio472811_PlaylistManager.getCurrentPlaylist();
        // loaded is a different object that holds the same tracks.
        assertNotSame(expanded, loaded);
        assertSameTracks(expanded, loaded);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter hands out the very item of the loaded list, which shows the screen has
        // switched to it.
        assertSame(loaded.getItem(2), ((PlaylistAdapter) list.getAdapter()).getItem(2));
        activity.finish();
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        // No file of that name exists, so the only event is NOT_LOADED with status NOT_FOUND.
        AppHost.handle(Audio472811_PlaylistManager.class, load("Audio472811", "none.json", 0L));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

        Audio472811_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio472811/p", "P")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Chime"}, new String[] {""}, new String[] {"asset"}).build());
        // Saves a one-track list as old.json, so the next load finds a real file.
        AppHost.handle(Audio472811_PlaylistManager.class, new Intent(PREFIX + "Audio472811.PlaylistManager.action.SAVE")
                .putExtra(EXTRA + "FILENAME", "old.json"));
        host.run();
        // With the file at least 20 ms old and a max age of 10 ms, the load reports STALE rather
        // than NOT_FOUND.
        Thread.sleep(20);
        heard.clear();
        AppHost.handle(Audio472811_PlaylistManager.class, load("Audio472811", "old.json", 10L));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), heard);
    }

    @Test
    public void aCancelStopsTheExpansion() throws Exception {
        // An empty playlist under the screen's id, so a size of 0 afterwards shows that no tracks
        // were added.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio472797/playlist";
        Audio472797_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(PREFIX + "Audio472797.PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio472797_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio472797_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio472797_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio472797_track_types);
        // Created but not started, so the test can order the calls itself.
        Audio472797_PlaylistManager manager = org.robolectric.Robolectric.buildService(Audio472797_PlaylistManager.class, expand)
                .create().get();
        // The cancel goes through onStartCommand before the expand is handled in onHandleIntent,
        // so it is already pending when the expansion begins.
        manager.onStartCommand(new Intent(PREFIX + "Audio472797.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        host.run();
        // The cancel is reported first, and nothing is expanded.
        assertEquals("ERROR CANCELLED_EXPANDING", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(0, Audio472797_PlaylistManager.getCurrentPlaylist().size());
    }
}
