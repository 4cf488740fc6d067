/*
 * Checks the context menu items that set a track as ringtone, alarm or notification sound, and the
 * two share actions. setUp puts a content provider in place for the media store authority, mounts
 * external storage and grants the write permissions. With these, a set-as action can copy the
 * track to a file, insert a media row and point the system setting at that row. checkDefault then
 * follows the setting's URI back to the inserted row and compares its title, its kind flag and the
 * copied file's bytes with the source, which is either an asset or a body served by a local HTTP
 * server.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Stands for the system's media store: keeps the rows inserted into it.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insert order; the URI returned for a row carries its 1-based position.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns the given URI with "/1" appended, the second with "/2".
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        /**
         * Maps a URI back to its row by its last segment minus one, so ".../1" gives rows.get(0);
         * a segment that is not a number, or one past the end, throws.
         */
        ContentValues row(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public String getType(Uri uri) {
            // The type is whatever MIME type the app stored in the row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the row's DATA column read-only, whatever mode is asked for,
            // so a reader gets the copied track.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            // Query, update and delete do nothing here; the tests read rows only through row.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }
    }

    private AppHost host;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        host = new AppHost();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // create(info) registers the provider under MediaStore.AUTHORITY, so the app's resolver
        // calls on media URIs reach it.
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        // Storage reads as mounted, so the set-as path sees writable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    /**
     * Reads an asset in full, to compare with the file copied for a track.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream in = host.app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * setting names the Settings.System key and flag the media column that marks the kind; the row
     * found through the setting must carry the title, a true flag and a file equal to bytes.
     */
    private void checkDefault(String setting, String flag, String title, byte[] bytes) throws Exception {
        Uri uri = Uri.parse(Settings.System.getString(host.app.getContentResolver(), setting));
        ContentValues row = mediaStore.row(uri);
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(flag));
        assertArrayEquals(bytes, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void eachSetAsItemMakesTheTrackTheDefaultOfItsKind() throws Exception {
        Activity ringtones = ScreensTest.launch(host, Audio472797.class);
        // Row 0 of this screen is Low beep and row 2 is High beep; their assets are compared byte
        // for byte.
        ScreensTest.chooseFromContextMenu(ringtones, 0, "Set as ringtone");
        host.run();
        checkDefault(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Low beep", asset("Audio472797/low_beep.wav"));
        ScreensTest.chooseFromContextMenu(ringtones, 2, "Set as alarm sound");
        host.run();
        checkDefault(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, "High beep", asset("Audio472797/high_beep.wav"));

        Activity sounds = ScreensTest.launch(host, Audio472811.class);
        // Row 1 of the second screen is Ping.
        ScreensTest.chooseFromContextMenu(sounds, 1, "Set as notification sound");
        host.run();
        checkDefault(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION, "Ping", asset("Audio472811/ping.wav"));
        // The system's own lookup of the default notification sound gives the same URI that was
        // written to the setting.
        assertEquals(Uri.parse(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND)),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aStreamTrackIsFetchedOverHttp() throws Exception {
        byte[] served = "a remote tone".getBytes(StandardCharsets.US_ASCII);
        // Port 0 lets the system pick a free port, which is read back to build the track URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/far.mp3", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        try {
            Activity activity = ScreensTest.launch(host, Audio472797.class);
            // Replaces the screen's list with a single "stream" track on the local server.
            ScreensTest.loadPlaylist(host, "com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    new Playlist.PlaylistBuilder("Audio472797/remote", "Remote").addTracks(
                            new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/far.mp3"},
                            new String[] {"Far"}, new String[] {""}, new String[] {"stream"}).build());
            ScreensTest.chooseFromContextMenu(activity, 0, "Set as alarm sound");
            host.run();
        } finally {
            // Stopped in finally even if a step throws; the checks after it read only the copied
            // file, so they no longer need the server.
            server.stop(0);
        }
        checkDefault(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, "Far", served);
        Uri uri = Uri.parse(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
        // The copy keeps the URL's last path segment as its file name.
        assertEquals("far.mp3", new File(mediaStore.row(uri).getAsString(MediaStore.MediaColumns.DATA)).getName());
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        Activity activity = ScreensTest.launch(host, Audio472811.class);
        // A single track of type "live".
        ScreensTest.loadPlaylist(host, "com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_LOADED",
                new Playlist.PlaylistBuilder("Audio472811/live", "Live").addTracks(new String[] {"http://127.0.0.1:9/radio"},
                        new String[] {"Radio"}, new String[] {""}, new String[] {"live"}).build());
        ScreensTest.chooseFromContextMenu(activity, 0, "Set as alarm sound");
        host.run();
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // It is refused before any media row is inserted.
        assertEquals(0, mediaStore.rows.size());
    }

    @Test
    public void shareSendsWhatTheListenerHears() throws Exception {
        Activity activity = ScreensTest.launch(host, Audio472797.class);
        // Row 1 is Mid beep, so sharing from the row puts its title in the text.
        ScreensTest.chooseFromContextMenu(activity, 1, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mid beep", share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing, the options menu shares the app.
        shadowOf(activity).clickMenuItem(R.id.share);
        // The text then names "Ringtones", the title this screen shows in its action bar.
        assertEquals("Listening to Ringtones", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
