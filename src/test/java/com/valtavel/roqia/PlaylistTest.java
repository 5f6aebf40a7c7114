/*
 * Checks Audio626272_PlaylistManager and Playlist together. It covers how the screen gets its
 * list: offline, from a saved JSON file, by expanding from resources, and on refresh. It also
 * covers the manager's error and cancel replies, and Playlist's own next and previous rules. A
 * receiver records every manager broadcast as "ACTION STATUS", so tests can wait for a count and
 * compare the exact sequence. Opened screens are kept for tearDown to destroy, and the static
 * current playlist and Playlist cache are reset before and after each test.
 */
package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Private file name under which the manager saves the playlist.
     */
    private static final String FILE = "Audio626272_playlist.json";
    /**
     * Manager intents are named PREFIX + "action." + name, and its broadcasts PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = Audio626272_PlaylistManager.getPrefix();

    /**
     * Made fresh in setUp for every test.
     */
    private ServiceHost host;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audio626272>> screens = new ArrayList<>();
    /** Manager broadcasts as "ACTION STATUS", in the order they came. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix and "broadcast." and appends the status extra, which reads "null"
            // when none was sent, as in "PLAYLIST_EXPANDED null".
            heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
                    + intent.getStringExtra(Audio626272_PlaylistManager.EXTRA_STATUS));
        }
    };

    @Before
    public void setUp() {
        host = new ServiceHost();
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
        Playlist.clearCache();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio626272> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.shutdown();
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
        Playlist.clearCache();
    }

    private Audio626272 open() {
        ActivityController<Audio626272> controller = Robolectric.buildActivity(Audio626272.class).setup();
        screens.add(controller);
        return controller.get();
    }

    private static RecyclerView list(Audio626272 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String title(Audio626272 screen, int position) {
        return ((TrackListAdapter) list(screen).getAdapter()).getItem(position).title;
    }

    private PlaylistStatus status() {
        // Reads the last status the manager stored, apart from any broadcast.
        return Audio626272_PlaylistManager.readStatus(app);
    }

    @Test
    public void offlineScreenBuildsListAndMovesCurrentTrackWithoutService() {
        // With no network and AudioService refusing to bind, the screen has to build its list by
        // itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Audio626272 screen = open();
        host.run();
        RecyclerView list = list(screen);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Live stream", title(screen, 3));
        // No manager broadcast arrives at all in this case.
        assertTrue(heard.isEmpty());

        // Two nexts and one prev, with no service, leave track 0 current.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        host.run();
        // The first three rows fit on the screen.
        for (int i = 0; i < 3; i++) {
            assertEquals("row " + i, i == 0, list.findViewHolderForAdapterPosition(i).itemView.isActivated());
        }
    }

    @Test
    public void firstStartOnlineLoadsNothingThenExpandsAndSaves() {
        Audio626272 screen = open();
        host.await(() -> heard.size() == 3);
        assertEquals(PlaylistStatus.SAVED, status());
        // With no saved file, loading reports NOT_FOUND; the list is then expanded from resources
        // and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Tone A", title(screen, 0));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void savedFileIsUsedWhileFreshAndExpandedAgainWhenStale() throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio626272/playlist_0", 1);
        saved.setTracks(new String[] {"audio/tone_a.wav"}, new String[] {"Saved track"}, null, null);
        // Writes a one-track playlist to FILE before the screen opens, so the screen has a fresh
        // file to load.
        new Playlist.PlaylistLoader(saved.build()).save(app, FILE);

        ActivityController<Audio626272> controller = Robolectric.buildActivity(Audio626272.class).setup();
        screens.add(controller);
        Audio626272 screen = controller.get();
        // The screen saves the loaded playlist at once, and again when it stops.
        host.await(() -> status() == PlaylistStatus.SAVED);
        assertEquals("PLAYLIST_LOADED null", heard.get(0));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("Saved track", title(screen, 0));
        controller.pause().stop();
        // LOADED plus the two saves make three broadcasts.
        host.await(() -> heard.size() == 3);

        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time 25 hours back (90,000,000 ms), which the test expects to be read as
        // STALE.
        json.put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Playlist.clearCache();
        // The Playlist cache is cleared and heard emptied, so the restart reads the edited file
        // and its sequence is compared from the start.
        heard.clear();
        // restart() followed by start() and resume() runs the screen's start path again on the
        // same instance.
        controller.restart().start().resume();
        host.await(() -> status() == PlaylistStatus.SAVED && heard.size() == 3);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
        // The stale file is replaced by an expansion to four tracks.
        assertEquals(4, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainWithSpinnerUntilExpandedOrError() {
        Audio626272 screen = open();
        host.await(() -> status() == PlaylistStatus.SAVED);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while a refresh runs and collapsed when idle.
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> heard.contains("PLAYLIST_EXPANDED null"));
        // It collapses once the expansion broadcast arrives.
        assertFalse(refresh.isActionViewExpanded());
        host.await(() -> status() == PlaylistStatus.SAVED);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        // With the shell taken away the manager has nothing to expand.
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
        host.await(() -> heard.contains("ERROR ERROR_EXPANDING"));
        // An ERROR broadcast collapses it too.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void expandHandsTheServiceTheBuiltPlaylistWithNoScreenListening() {
        Playlist shell = new Playlist.PlaylistExpander("Audio626272/playlist_0", 1).build();
        // The service holds only the empty shell before expansion.
        host.service(AudioService.class).setPlaylist(shell);
        Audio626272_PlaylistManager.setCurrentPlaylist(shell);
        // Starts the manager directly with the four resource arrays and no screen open, so only
        // the service can take the result.
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio626272_PlaylistManager.class);
        String extra = "com.valtavel.roqia.PlaylistManager.extra.";
        intent.putExtra(extra + "FILES_RES_ID", R.array.Audio626272_track_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.Audio626272_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio626272_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio626272_track_types);
        app.startService(intent);
        host.await(() -> heard.contains("PLAYLIST_EXPANDED null"));
        // The service takes the expanded playlist, not the empty shell that was sent to expand.
        assertEquals(4, host.service(AudioService.class).getPlaylist().size());
    }

    @Test
    public void nextAndPreviousFollowShuffleOrderAndRepeatMode() {
        // A three-track playlist with nothing current yet; the first automatic next moves onto
        // index 0.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", 1);
        expander.setTracks(new String[] {"a", "b", "c"}, null, null, null);
        Playlist playlist = expander.build();
        Playlist.TrackAdvance auto = Playlist.TrackAdvance.AUTOMATIC;

        assertTrue(playlist.next(auto));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat OFF, an automatic next from the last track fails and the index stays.
        assertFalse(playlist.next(auto));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next wraps past the end even with repeat off, and previous wraps from 0 back to
        // 2.
        assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(auto));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 on an automatic next, but a manual next still moves to 1.
        assertTrue(playlist.next(auto));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffle();
        // shuffle() fills shuffleOrder with a permutation of the track indices.
        assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().collect(Collectors.toList()));
        // A fixed order of 2, 0, 1 makes the walk predictable: from 2, next gives 0 then 1; next
        // from the order's end fails with repeat off; previous steps back to 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        playlist.next(auto);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(auto);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(auto));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void managerReportsErrorsAndCancels() {
        // An empty filename makes the load fail with ERROR_LOADING.
        startManager("LOAD", "");
        host.await(() -> heard.size() == 1);
        // setUp set the current playlist to null, and this save is expected to fail with
        // ERROR_SAVING.
        startManager("SAVE", FILE);
        host.await(() -> heard.size() == 2);
        // A CANCEL sent before the next LOAD makes that load reply CANCELLED_LOADING and store it
        // as the status.
        startManager("CANCEL", null);
        startManager("LOAD", FILE);
        host.await(() -> heard.size() == 3);
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    private void startManager(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio626272_PlaylistManager.class);
        // The filename is passed as given, including null.
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.FILENAME", filename);
        app.startService(intent);
    }
}
