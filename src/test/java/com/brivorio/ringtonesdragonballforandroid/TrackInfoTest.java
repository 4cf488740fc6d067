/*
 * Checks the track info dialog for an asset, for a live stream with and without a status page, and
 * for an asset that cannot be opened. setUp starts a local HTTP server that answers only /7.html
 * with statusPage and counts those requests. The tests can thus shape the status and also see how
 * often it was fetched. The live-stream tests hand the screen a one-track playlist that points at
 * that server, open the dialog from the context menu and read its fields through dialogText.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String LOADED_797 = "com.brivorio.ringtonesdragonballforandroid.Audio472797.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String LOADED_811 = "com.brivorio.ringtonesdragonballforandroid.Audio472811.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private AppHost host;
    private HttpServer server;
    /**
     * Incremented on the server's thread and read on the test thread.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Set by each live-stream test before the dialog opens; volatile, so the server thread sees
     * the write.
     */
    private volatile String statusPage;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A SHOUTCAST server serves its status page at its root only.
            if (!exchange.getRequestURI().getPath().equals("/7.html")) {
                // Any other path gets a 404 with length -1, meaning no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            statusRequests.incrementAndGet();
            // ISO-8859-1 takes one byte per character, so the length sent matches the text.
            byte[] body = statusPage.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so an assert on "" holds for a field that is hidden as well
        // as for one that is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void assetTrackInfoShowsTheFilesMetadata() throws Exception {
        long offset;
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd("Audio472811/ping.wav")) {
            // The asset's start offset inside its file descriptor selects which metadata is
            // returned.
            offset = descriptor.getStartOffset();
        }
        // Each opened descriptor is keyed by "asset@" plus its start offset, so the metadata added
        // under that key is what the app's retriever sees for ping.wav.
        DataSource.setFileDescriptorTransform((descriptor, start) -> "asset@" + start);
        DataSource ping = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(ping, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(ping, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(ping, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Activity activity = ScreensTest.launch(host, Audio472811.class);
        ScreensTest.chooseFromContextMenu(activity, 1, "Track info");
        host.run();
        assertEquals("Ping", dialogText(R.id.title_text));
        assertEquals("Tone Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // The description comes from the screen's playlist, and the stream status field stays
        // hidden for an asset.
        assertEquals("An 880 Hz tone", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    private Playlist liveStream(String folder) {
        // The /radio path itself gets a 404; only the status page at /7.html is served.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
        return new Playlist.PlaylistBuilder(folder + "/live", "Live")
                .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {"On air"}, new String[] {"live"})
                .build();
    }

    @Test
    public void liveStreamInfoShowsTheShoutcastStatus() throws Exception {
        // Comma-separated status: 12 listeners, 1 for online, peak 40, max 100, 9 unique, 128
        // kbps; everything after the sixth comma is the song, commas and all.
        statusPage = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>";
        Audio472797 activity = ScreensTest.launch(host, Audio472797.class);
        ScreensTest.loadPlaylist(host, LOADED_797, liveStream("Audio472797"));
        ScreensTest.chooseFromContextMenu(activity, 0, "Track info");
        host.run();
        String separator = System.getProperty("line.separator");
        // The song goes under the track title, after a blank line.
        assertEquals("Radio" + separator + separator + "Song, with a comma", dialogText(R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        // The status page was fetched exactly once.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void aStreamWithoutStatusOpensWithoutFetchingNextTime() throws Exception {
        // A body without the comma fields gives no status: the title stays alone and the status
        // field is hidden.
        statusPage = "<html><body>Not a status page</body></html>";
        Audio472811 activity = ScreensTest.launch(host, Audio472811.class);
        ScreensTest.loadPlaylist(host, LOADED_811, liveStream("Audio472811"));
        ScreensTest.chooseFromContextMenu(activity, 0, "Track info");
        host.run();
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals(1, statusRequests.get());
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();

        ScreensTest.chooseFromContextMenu(activity, 0, "Track info");
        host.run();
        // The second open makes a new dialog, yet the count stays at 1: the missing status is
        // remembered and the page is not asked for again.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals("On air", dialogText(R.id.description_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedSaysSo() throws Exception {
        Activity activity = ScreensTest.launch(host, Audio472797.class);
        // No asset of that name exists, so opening it fails and a toast is shown.
        ScreensTest.loadPlaylist(host, LOADED_797, new Playlist.PlaylistBuilder("Audio472797/missing", "Missing")
                .addTracks(new String[] {"missing.wav"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"})
                .build());
        ScreensTest.chooseFromContextMenu(activity, 0, "Track info");
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
