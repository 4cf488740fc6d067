/*
 * Drives AudioCacheService through AppHost against a local HTTP server. The server returns a fixed
 * 100000-byte song, or a 500 error for any path that contains "broken". A receiver records the
 * last dotted segment of every AudioCache broadcast, so each test compares the short event names
 * it heard, in order. The cases are download, cache hit and delete; a cancel that arrives before
 * its download runs; a server error; saving and reopening the cache file; and two screens
 * resetting a record whose file is missing.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Shared by all tests; setUp fills it with 7s each time, so the bytes served and the bytes
     * compared are known.
     */
    private static final byte[] SONG = new byte[100000];

    private AppHost host;
    private HttpServer server;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean broken = exchange.getRequestURI().getPath().contains("broken");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends the 500 status with no body, while a success declares the
            // song's exact length.
            exchange.sendResponseHeaders(broken ? 500 : 200, broken ? -1 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!broken) {
                    out.write(SONG);
                }
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // A filter matches only intents whose categories it all lists, so CATEGORY_DEFAULT is
        // added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.brivorio.ringtonesdragonballforandroid.AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in
                // ".broadcast.DOWNLOADED" is recorded as DOWNLOADED.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Starts the cache service with one action and one string extra, then lets AppHost deliver
     * that intent and everything it sets off.
     */
    private void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent("com.brivorio.ringtonesdragonballforandroid.AudioCache.action." + action)
                .setClass(host.app, AudioCacheService.class).putExtra(extra, value));
        host.run();
    }

    @Test
    public void downloadThenDelete() throws Exception {
        String url = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getService(host.app, 1,
                new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        // Calls onStartCommand directly instead of send so that AppHost.run does not deliver the
        // later ACTION_PLAY start, which stays queued to be checked.
        host.cacheService.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The next started service is the FileDownloader request, which is handled on the test
        // thread.
        AppHost.handle(FileDownloader.class, shadowOf(host.app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // With autoplay set, a finished download sends the supplied PendingIntent, which is the
        // AudioService play request.
        assertEquals(AudioService.ACTION_PLAY, shadowOf(host.app).getNextStartedService().getAction());
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heard);
        assertTrue(host.cacheService.isReady(url));
        File file = new File(host.cacheService.getCachedPath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        heard.clear();
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        // A second download of a url that is already cached only reports the hit and leaves the
        // foreground state.
        assertEquals(List.of("ALREADY_IN_CACHE"), heard);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        heard.clear();
        send("DELETE", AudioCacheService.EXTRA_FROM_URI, url);
        assertEquals(List.of("DELETED"), heard);
        assertFalse(file.exists());
        assertFalse(host.cacheService.isReady(url));
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        String url = url("cancelled.mp3");
        // Both the download and the cancel are only queued here, not delivered, so the test can
        // choose the order they arrive in.
        host.cacheService.startDownload(url);
        Intent download = shadowOf(host.app).getNextStartedService();
        host.cacheService.cancelDownload(url);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // The cancel reaches the downloader at once, while the download waits its turn.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        // Delivering the cancel through onStartCommand before handling the download stands for a
        // cancel that arrives while the download is still waiting; no file may be left behind.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getCacheItem(url).state);
        assertFalse(new File(host.cacheService.getCachedPath(url)).exists());
    }

    @Test
    public void aServerErrorEndsInError() throws Exception {
        String url = url("broken.mp3");
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getCacheItem(url).state);
        assertEquals(List.of("DOWNLOADING", "ERROR"), heard);
    }

    @Test
    public void aSavedCacheLoadsBackWithTheSameRecords() throws Exception {
        // Two urls get records set directly (the first cached, at progress 42 and PAUSED, the
        // second QUEUED), and these are then saved under saved.dat.
        host.cacheService.setCached("http://a/1.mp3", true);
        host.cacheService.setProgress("http://a/1.mp3", 42);
        host.cacheService.setStatus("http://a/1.mp3", CacheItem.CacheState.PAUSED);
        host.cacheService.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "saved.dat");
        assertEquals(List.of("SAVED"), heard);

        // A new service, with nothing of the file in memory, opens it.
        AudioCacheService.putCache("saved.dat", null);
        host = new AppHost();
        // openCache finishes its work during run, after which the records must equal what was
        // saved.
        host.cacheService.openCache("saved.dat");
        host.run();
        CacheItem first = host.cacheService.getCacheItem("http://a/1.mp3");
        assertTrue(first.cached);
        assertEquals(42, first.progress);
        assertEquals(CacheItem.CacheState.PAUSED, first.state);
        assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getCacheItem("http://a/2.mp3").state);
    }

    @Test
    public void screensOpenTheCacheAndCheckTheirTracksRecords() throws Exception {
        check(Audio472797.class, "low_beep.wav");
        check(Audio472811.class, "chime.wav");
    }

    /**
     * Stores a DOWNLOADED record whose file name points at a missing file under audio_cache.dat.
     * It then launches and finishes the screen on a new host, after which the record must be NONE.
     */
    private void check(Class<? extends Activity> type, String track) throws Exception {
        // A record says the track was downloaded, but its file is gone.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus(track, CacheItem.CacheState.DOWNLOADED);
        cache.setFileName(track, "gone.wav");
        AudioCacheService.putCache("audio_cache.dat", cache);
        host = new AppHost();
        ScreensTest.launch(host, type).finish();
        assertEquals(CacheItem.CacheState.NONE, host.cacheService.getCacheItem(track).state);
    }
}
