/*
 * Holds the screen helpers the other tests share, and checks that each screen lists its tracks
 * under its title with nothing playing. The helpers launch a screen from a launcher intent, find a
 * list row by position, pick a context menu item by its title, and hand a screen a new playlist
 * the way its manager's broadcast does. launch and loadPlaylist run the host before returning;
 * callers of chooseFromContextMenu run it themselves.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Opens a screen from its launcher intent, with the app's services running.
     */
    static <T extends Activity> T launch(AppHost host, Class<T> type) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        // setup() takes the activity through create, start, resume and visible, so its list is
        // laid out when this returns.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildAt counts the views attached to the list, so the position matches the track
        // index only while the list shows from its first row.
        return list.getChildAt(position);
    }

    /**
     * Long-presses a row and picks the context menu item with the given title.
     */
    static void chooseFromContextMenu(Activity activity, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the menu as it would on a long press.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose title matches is passed straight to the activity's
            // onContextItemSelected.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when no item has that title.
        throw new AssertionError("No context menu item " + title);
    }

    /**
     * Hands the screen a playlist as its playlist manager does after a load.
     */
    static void loadPlaylist(AppHost host, String action, Playlist playlist) throws Exception {
        // The manager is chosen by the screen number in the action; any action without "472797"
        // goes to the Audio472811 manager.
        if (action.contains("472797")) {
            // Set before the broadcast, so it is already current when PLAYLIST_LOADED reaches the
            // screen.
            Audio472797_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio472811_PlaylistManager.setCurrentPlaylist(playlist);
        }
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(action));
        host.run();
    }

    @Test
    public void eachScreenListsItsTracksUnderItsTitle() throws Exception {
        check(Audio472797.class, "Ringtones", "Low beep", "Mid beep", "High beep");
        check(Audio472811.class, "Notification sounds", "Chime", "Ping", "Buzz");
    }

    private void check(Class<? extends AppCompatActivity> type, String title, String... tracks) throws Exception {
        // A fresh host for each screen.
        AppHost host = new AppHost();
        AppCompatActivity activity = launch(host, type);
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Every track has a laid-out row.
        assertEquals(tracks.length, list.getChildCount());
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(tracks[i], ((TextView) row(activity, i).findViewById(android.R.id.text1)).getText().toString());
        }
        // Before anything plays, the title reads "No track" and only the play button shows.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        activity.finish();
    }
}
