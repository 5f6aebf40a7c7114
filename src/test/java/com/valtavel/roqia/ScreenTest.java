/*
 * Robolectric tests of the main audio screen's list, indicators, options menu and share action.
 * open builds the screen and waits until the host has delivered the playlist. It then lays the
 * list out so row views can be read. optionsMenu recreates the menu each time through create and
 * prepare, so checked states show the screen's current modes. The shared helper reads the next
 * started ACTION_SEND activity, and each call consumes one. tearDown resets the static playlist,
 * cache and cache registration that otherwise carry over.
 */
package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * A new host per test also replaces the shared LocalBroadcastManager, so receivers of an
     * earlier screen stay deaf.
     */
    private ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.shutdown();
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
        // The playlist cache and cache registration are static, so they are cleared for the next
        // test.
        Playlist.clearCache();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private Audio626272 open() {
        Audio626272 screen = Robolectric.buildActivity(Audio626272.class).setup().get();
        // The adapter appears only after the services have answered, so the host must run until it
        // holds all four tracks.
        host.await(() -> recycler(screen).getAdapter() != null && recycler(screen).getAdapter().getItemCount() == 4);
        return layOut(screen);
    }

    /** Lays the list out, so that its rows exist and show the latest binding. */
    private static Audio626272 layOut(Audio626272 screen) {
        RecyclerView recycler = recycler(screen);
        // Exact specs give a tall enough area for all four rows to be laid out as children, which
        // screenOpensWithTracksAndControls reads by index.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return screen;
    }

    private static RecyclerView recycler(Audio626272 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Audio626272 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The options menu as the screen builds and prepares it. */
    private static Menu optionsMenu(Audio626272 screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static int icon(View indicator) {
        // The indicator's drawable records the resource it came from, letting the test compare
        // resource ids instead of bitmaps.
        return shadowOf(((ImageView) indicator).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Menu menu, int id) {
        return menu.findItem(id).isChecked();
    }

    /** The text that the last started activity, an ACTION_SEND, shares. */
    private static String shared(Audio626272 screen) {
        // This consumes the started activity, so a second call sees only a later share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void screenOpensWithTracksAndControls() {
        Audio626272 screen = open();
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = recycler(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals(List.of("Tone A", "Tone B", "Remote track", "Live stream"), titles);
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleFollowTheMenuAndPersist() {
        Audio626272 screen = open();
        // Each optionsMenu call builds a new menu, so every check reflects the screen's state at
        // that moment.
        assertTrue(checked(optionsMenu(screen), R.id.shuffle_mode_off));
        assertTrue(checked(optionsMenu(screen), R.id.repeat_mode_off));
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Shuffle toggles on and off; repeat cycles off, then single, then all, then off again, as
        // the toasts below show.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        assertTrue(checked(optionsMenu(screen), R.id.repeat_mode_single));
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
        Menu menu = optionsMenu(screen);
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_all));

        // A second screen in the same test, without tearDown, must show the modes the first one
        // chose, so they are stored beyond one screen.
        Audio626272 reopened = open();
        menu = optionsMenu(reopened);
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_all));
        reopened.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        reopened.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu = optionsMenu(reopened);
        assertTrue(checked(menu, R.id.shuffle_mode_off));
        assertTrue(checked(menu, R.id.repeat_mode_off));
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheAppTitle() {
        Audio626272 screen = open();
        assertTrue(screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share)));
        // With no current track the share text falls back to the app title.
        assertEquals("Listening to Audio", shared(screen));

        // With no current track, "previous" selects the last one: the live stream.
        screen.findViewById(R.id.prev).performClick();
        // The host delivers the play intent that "previous" started, so the live stream becomes
        // the current track before sharing.
        host.run();
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        assertEquals("Listening to Live stream http://example.com/live/stream", shared(screen));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Row 2 is the remote track; group 4 is its share entry, which shares that track instead
        // of the current one.
        recycler(screen).getChildAt(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 4) {
                screen.onContextItemSelected(item);
            }
        }
        assertEquals("Listening to Remote track http://example.com/audio/remote_track.mp3", shared(screen));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio626272 screen = open();
        // Returns true although there is nothing to go to; the toast reports it.
        assertTrue(screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track)));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
