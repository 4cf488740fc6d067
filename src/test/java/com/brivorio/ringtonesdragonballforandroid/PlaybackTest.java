/*
 * Drives the two track screens through the shared playback service and checks both the service
 * state and the controls each screen shows. Every test launches a screen through ScreensTest, taps
 * a row or a control, calls host.run() and only then asserts. Playback time is moved on by idling
 * the main looper instead of waiting. The media info provider set in setUp fixes every track at
 * TRACK_MILLIS, which is what makes the shown times and the ends of tracks predictable.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every track lasts 2000 ms, so the total time reads "0:02" and a track ends once the looper
     * has idled past that.
     */
    private static final int TRACK_MILLIS = 2000;

    /**
     * Replaced in setUp, so each test, and each screen within the first test, starts on a fresh
     * host.
     */
    private AppHost host;

    @Before
    public void setUp() {
        // Stands for the decoder: every track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        host = new AppHost();
    }

    /**
     * Taps a view by id, then runs the host so that the caller's asserts see the result of the
     * tap.
     */
    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Idles 2100 ms, 100 ms past TRACK_MILLIS, so the current track surely reaches its end; the
     * host then runs so that the stop or repeat that follows is in place.
     */
    private void endTrack() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        host.run();
    }

    @Test
    public void rowTapPlaysAndTheControlsActOnTheService() throws Exception {
        check(ScreensTest.launch(host, Audio472797.class), "Low beep", "Mid beep");
        // Called again so the second screen gets a new host and a freshly set provider instead of
        // sharing the first screen's service.
        setUp();
        check(ScreensTest.launch(host, Audio472811.class), "Chime", "Ping");
    }

    /**
     * Walks one screen through its controls in a fixed order; first and second are the titles of
     * rows 0 and 1, so next and prev are checked against them.
     */
    private void check(Activity activity, String first, String second) throws Exception {
        ScreensTest.row(activity, 0).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        assertEquals(first, ScreensTest.text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", ScreensTest.text(activity, R.id.time_total));

        // After 1000 ms of the 2000 ms track, the position label reads "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", ScreensTest.text(activity, R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true), then idles so the seek reaches
        // the service, which then reports 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, host.audioService.getPosition());

        click(activity, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        // Resumed where it paused, not started over.
        assertTrue(host.audioService.getPosition() >= 1500);

        // Next from row 0 gives row 1's title in both the service and the title label, and prev
        // goes back to row 0.
        click(activity, R.id.next);
        assertEquals(second, host.audioService.getTrackTitle());
        assertEquals(second, ScreensTest.text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(first, host.audioService.getTrackTitle());

        // Stop from the options menu leaves the play button showing again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.finish();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        Activity activity = ScreensTest.launch(host, Audio472797.class);

        // Repeat off: the last track ends the list.
        ScreensTest.row(activity, 2).performClick();
        host.run();
        // Row 2 is the last of the three tracks, so with repeat off its end leaves the player
        // stopped.
        endTrack();
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());

        // The repeat button goes from off to the current track: it plays again.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        // Row 1 is Mid beep; with ONE_TRACK its end restarts it, so the title is unchanged and the
        // player is still playing.
        ScreensTest.row(activity, 1).performClick();
        host.run();
        endTrack();
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        assertEquals("Mid beep", host.audioService.getTrackTitle());

        // All tracks: the last is followed by the first.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        // From Mid beep the next end moves on to High beep, and the end of High beep, the last
        // row, wraps around to Low beep, the first.
        endTrack();
        assertEquals("High beep", host.audioService.getTrackTitle());
        endTrack();
        assertEquals("Low beep", host.audioService.getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());

        // The menu sets it back to off, and the mode is kept for the next screen.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getPlaylist().repeatMode);
        activity.finish();
        // The mode is read back from the screen's shared preferences after finish, stored as the
        // enum name "OFF" under REPEAT_MODE.
        assertEquals("OFF", activity.getSharedPreferences("com.brivorio.ringtonesdragonballforandroid.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffledPassPlaysNoTrackTwice() throws Exception {
        // This screen lists three tracks: Chime, Ping and Buzz.
        Activity activity = ScreensTest.launch(host, Audio472811.class);
        ScreensTest.row(activity, 0).performClick();
        host.run();
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        List<String> heard = new ArrayList<>();
        // At most four rounds: three tracks with repeat off should end within three, and the cap
        // keeps the loop finite if playback never stops, in which case the assert after it fails.
        for (int i = 0; i < 4 && host.audioService.isPlaying(); i++) {
            heard.add(host.audioService.getTrackTitle());
            endTrack();
        }
        // With repeat off the pass ends at the end of the shuffled order, never playing a track twice.
        assertFalse(host.audioService.isPlaying());
        // A set of the titles has the list's size only when no title was heard twice.
        assertEquals(heard.size(), new HashSet<>(heard).size());
        activity.finish();
    }
}
