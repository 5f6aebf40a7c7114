/*
 * Robolectric tests of the "Track info" action, from context menu to progress dialog to info
 * dialog. Each test picks the entry for one track and waits through the host until the info dialog
 * shows. Then it reads its views or checks that an error or a cancel closed the progress.
 * TrackServer answers the remote and live stream requests and counts them, and
 * ShadowMediaMetadataRetriever supplies the tag details. Two tests recreate the activity and show
 * the saved dialog themselves, so the task and its results must outlive a screen.
 */
package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final ServiceHost host = new ServiceHost();
    private TrackServer server;
    private ActivityController<Audio626272> controller;
    private Audio626272 screen;

    @Before
    public void setUp() throws Exception {
        // The server is started before the screen, so its proxy settings are in place for the
        // first request.
        server = new TrackServer();
        controller = Robolectric.buildActivity(Audio626272.class).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.stop();
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Chooses "Track info" for a track from the menu the screen builds; the progress dialog opens. */
    private void askTrackInfo(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, track);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 6 is the "Track info" entry; the loop keeps the last match.
            if (menu.getItem(i).getGroupId() == 6) {
                item = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Robolectric's removeDialog forgets the dialog without dismissing it. */
    private boolean progressClosed() {
        // Dialog id 3 is the progress dialog, so it counts as closed once the activity no longer
        // holds it.
        return shadowOf(screen).getDialogById(3) == null;
    }

    /** Waits for the info dialog and returns the text of one of its views. */
    private String infoText(int viewId) {
        // The info dialog is built after a background read, so the host runs until the screen's
        // flag is set and the latest dialog is an AlertDialog.
        host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return ((TextView) info.findViewById(viewId)).getText().toString();
    }

    @Test
    public void bundledTrackShowsTitleDescriptionAndReadDetails() {
        // Every file descriptor is mapped to the key "asset", so the metadata below applies to the
        // bundled track opened from its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        askTrackInfo(0);
        String nl = System.lineSeparator();
        // The title view shows the track's name, a blank line, then the tag title.
        assertEquals("Tone A" + nl + nl + "Tag title", infoText(R.id.title_text));
        assertTrue(progressClosed());
        assertEquals("A short tone bundled with the app", infoText(R.id.description_text));
        // 705600 is shown as 705 kbps, so the bit rate is divided by 1000 and the fraction
        // dropped.
        assertTrue(infoText(R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
    }

    @Test
    public void remoteTrackShowsReadDetails() {
        String url = "http://example.com/audio/remote_track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tag");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        askTrackInfo(2);
        assertTrue(infoText(R.id.title_text).endsWith("Remote tag"));
        assertTrue(progressClosed());
        assertTrue(infoText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void liveStreamPageIsFetchedOnce() {
        // A small page with no delay answers the live stream address, so the fetch completes at
        // once.
        server.answers.put("/live/stream", new TrackServer.Answer(200, "text/html", "<html></html>".getBytes(), 0));
        askTrackInfo(3);
        assertEquals("Live stream", infoText(R.id.title_text));
        assertEquals("A live radio stream", infoText(R.id.description_text));
        assertEquals(1, server.requests.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the dialog must clear showingTrackInfo, so the second request starts from a
        // closed state.
        host.run();
        assertFalse(screen.showingTrackInfo);

        askTrackInfo(3);
        assertEquals("Live stream", infoText(R.id.title_text));
        // The count stays 1, so the second request is answered without fetching the page again.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void cancelStopsTheLoaderAndAnErrorClosesTheProgress() {
        // 3000 bytes in 1 KiB chunks with 300 ms after each keep the download open for about 900
        // ms, long enough to cancel during it.
        server.answers.put("/live/stream", new TrackServer.Answer(200, "text/html", new byte[3000], 300));
        askTrackInfo(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = screen.trackInfoTask;
        // Waiting for the request proves the download is under way before the cancel.
        host.await(() -> server.requests.get() == 1);
        progress.cancel();
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertTrue(progressClosed());
        assertFalse(screen.showingTrackInfo);
        // No info dialog opens after a cancel; the progress stays the latest dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // With no answers the server replies 404, which must close the progress without an info
        // dialog.
        server.answers.clear();
        askTrackInfo(3);
        Dialog second = ShadowDialog.getLatestDialog();
        host.await(this::progressClosed);
        assertFalse(screen.showingTrackInfo);
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogSurvivesRecreation() {
        askTrackInfo(1);
        assertEquals("Tone B", infoText(R.id.title_text));
        // Recreation swaps the activity, so screen and the dialog lookups must move to the new
        // one.
        controller.recreate();
        Audio626272 old = screen;
        screen = controller.get();
        assertNotSame(old, screen);
        // The platform shows a saved managed dialog again; Robolectric's showDialog keeps none.
        screen.showDialog(2);
        assertEquals("Tone B", infoText(R.id.title_text));
        assertEquals("Another short tone bundled with the app", infoText(R.id.description_text));
    }

    @Test
    public void fetchUnderWaySurvivesRecreationBeforeThePlaylistLoads() {
        // The bundled track's fetch waits, so it is still under way when the screen is recreated.
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        askTrackInfo(0);
        controller.recreate();
        screen = controller.get();
        // The platform prepares the saved progress dialog again before the manager has brought
        // the recreated screen its playlist.
        screen.showDialog(3);
        // Running the held background work now delivers the result to the recreated screen, which
        // must still find its track.
        fetches.runAll();
        assertTrue(infoText(R.id.title_text).startsWith("Tone A"));
    }
}
