/*
 * Checks that the Audio626272 screen and AudioService stay in step during playback under
 * Robolectric. Each test opens the screen and taps rows, buttons or context-menu entries. It then
 * runs ServiceHost and the main looper so the service, its ShadowMediaPlayer instances and the
 * screen's views catch up before the assertions. Media info is given for every source but the
 * remote track, so that track fails to play. Every player created is recorded so its shadow state
 * can be read. tearDown destroys the screen and shuts the host down before resetting the static
 * playlist and cache registration.
 */
package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Duration in ms given to every playable source; 5000 ms shows as "0:05".
     */
    private static final int DURATION = 5000;
    private static final String REMOTE = "http://example.com/audio/remote_track.mp3";

    private final ServiceHost host = new ServiceHost();
    /**
     * Every MediaPlayer the shadows create, in order; the count shows whether a new player was
     * made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio626272> controller;
    private Audio626272 screen;

    @Before
    public void setUp() {
        // Asset tracks come as descriptors, keyed by no stable name: every source but the remote
        // track gets media info, so playing the remote track fails.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(REMOTE)) ? null : new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Created before any screen is opened, so tests can query the service throughout.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Its receivers would outlive the test in the shared LocalBroadcastManager.
        controller.pause().stop().destroy();
        host.shutdown();
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
        Playlist.clearCache();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio626272.class, intent).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until the adapter holds all four tracks.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    // Lays the list out tall enough for every row.
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Rows that were never laid out have no view holder, so this would throw without the
        // layout above.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int index) {
        row(index).performClick();
        // Returns only once the service reports that it is playing.
        host.await(service::isPlaying);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // host.run lets the service handle the click's request before the test reads any view.
        host.run();
    }

    private void idle(int millis) {
        // Advances the main looper's clock, firing timed work such as position updates and the
        // pause blink, then lets the services run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu through the row view itself, so any track's menu can be read.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no group " + group + " for track " + index);
    }

    @Test
    public void tappingTrackPlaysIt() {
        open(null);
        row(1).performClick();
        // The PLAY intent is peeked before the service runs, to check the action and the track
        // index that the row sends.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("com.valtavel.roqia.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.valtavel.roqia.extra.TRACK_INDEX", -1));
        host.await(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        idle(2100);
        // After 2100 ms the current time reads "0:02" and the seekbar has passed 2000.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void pausePlayAndStopFollowTheState() {
        open(null);
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("Tone A", text(R.id.track_title));
        // While paused, time_current blinks: its visibility flips every 500 ms, shown by two flips
        // in a row.
        int before = visibility(R.id.time_current);
        idle(500);
        int blinked = visibility(R.id.time_current);
        assertNotEquals(before, blinked);
        idle(500);
        assertNotEquals(blinked, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming reuses the paused player, so only one was ever created.
        assertEquals(1, players.size());
        assertEquals(View.GONE, visibility(R.id.play));
        idle(500);
        // Once playing again, the blink stops with the time left visible.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Stop is an options-menu item, not a button on the screen.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousNextAndSeekMoveTheService() {
        open(null);
        // Stopped: the list's highlight follows each move at once, and play plays the new track.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated() && !row(1).isActivated());
        click(R.id.next);
        assertTrue(service.isStopped() && row(1).isActivated());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        click(R.id.play);
        host.await(service::isPlaying);
        assertEquals("Tone B", text(R.id.track_title));

        // While playing, next and prev start the new track at once.
        tap(0);
        click(R.id.next);
        host.await(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        host.await(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as though the user dragged to 3000 ms (fromUser is true), so the
        // service seeks there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndFailureShowsError() {
        open(null);
        tap(3);
        // 100 ms past the end of the last track with repeat off, playback stops and stays on index
        // 3.
        idle(DURATION + 100);
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        // Each click steps the repeat mode: from OFF to ONE_TRACK here, then to ALL_TRACKS below.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(1);
        idle(DURATION + 100);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Under ONE_TRACK, track 1 starts over, so the position is early again.
        assertTrue(service.getCurrentPosition() < DURATION / 2);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(3);
        idle(DURATION + 100);
        assertTrue(service.isPlaying());
        // ALL_TRACKS wraps from the last track to the first.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // The remote track has no media info, and the next asset fails while preparing.
        row(2).performClick();
        host.await(service::isStopped);
        assertEquals("Unable to play Remote track", text(R.id.track_title));
        // The second MediaInfo argument is a preparation delay of 1000 ms, which keeps the new
        // player preparing while the error is raised.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        row(0).performClick();
        host.run();
        // The last player created is the one for Tone A.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone A", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() {
        // The AutoPlayTrack extra asks the screen to play track 1 once it is bound to the service.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio626272.class).putExtra("AutoPlayTrack", 1));
        host.await(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        // A single player shows that the track was started only once.
        assertEquals(1, players.size());
    }

    @Test
    public void contextMenuActsOnCurrentTrack() {
        open(null);
        // Per the assertions below, group 14 starts track 1, 18 returns it to the start, 16 pauses
        // it and 17 stops it.
        contextItem(1, 14);
        host.await(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        idle(2000);
        contextItem(1, 18);
        // After 2000 ms of play, group 18 brings the position back under 100 ms.
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals("0:00", text(R.id.time_current));
        contextItem(1, 16);
        assertTrue(service.isPaused());
        contextItem(1, 17);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
