/*
 * Drives the audio cache through the Audio626272 screen under Robolectric. Each test opens the
 * screen, picks entries from the remote track's context menu, then waits on ServiceHost until the
 * cache service, or the broadcasts it sends, reaches the expected state. A TrackServer supplies
 * the download, answering the track's path with whatever Answer was put for it last. A local
 * receiver records the suffix of every cache broadcast, plus any non-empty error message.
 * AudioCacheMap is also tested on its own for eviction and merging, and static registrations are
 * reset after each test so no state carries over.
 */
package com.valtavel.roqia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The one remote track the tests download; its path is the key serve() uses on the
     * TrackServer.
     */
    private static final String URI = "http://example.com/audio/remote_track.mp3";
    /**
     * An entry written only into the older cache file, to show that it gets merged into the
     * current cache.
     */
    private static final String OLD = "http://example.com/audio/old.mp3";
    /**
     * Prefix of every cache broadcast action; the receiver strips it, so an action ending in
     * "broadcast.SAVED" is recorded as "SAVED".
     */
    private static final String BROADCAST = "com.valtavel.roqia.AudioCache.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Body of the served track: 40 × 1024 = 40960 bytes, compared byte for byte with the
     * downloaded file.
     */
    private final byte[] bytes = new byte[40 * 1024];
    /**
     * Broadcast suffixes in arrival order; helpers and tests wait for entries to appear here.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Holds only non-empty messages, so errors.size() counts failed downloads and not bare ERROR
     * broadcasts.
     */
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            String message = intent.getStringExtra("com.valtavel.roqia.extra.ERROR_MESSAGE");
            // A start with no cache file yet sends a bare ERROR; a failed download names its message.
            if (intent.getAction().endsWith("ERROR") && message != null && message.length() > 0) errors.add(message);
        }
    };
    /**
     * Not final because the restart test shuts this host down and swaps in a fresh one.
     */
    private ServiceHost host = new ServiceHost();
    private TrackServer server;
    private ActivityController<Audio626272> controller;
    private Audio626272 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // One non-zero byte, so the file comparison checks more than an all-zero body.
        bytes[7] = 42;
        server = new TrackServer();
        // The default answer is a good audio body; tests that need another answer call serve again
        // before choosing.
        serve(new TrackServer.Answer(200, "audio/mpeg", bytes, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) filter.addAction(BROADCAST + name);
        // Added so that broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        close();
        host.shutdown();
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Resets the static registrations for both the current and the older cache file names, so
        // a later test does not start from this test's map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio626272_cache.dat", null);
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
        Playlist.clearCache();
    }

    private void serve(TrackServer.Answer answer) {
        server.answers.put("/audio/remote_track.mp3", answer);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio626272.class).setup();
        screen = controller.get();
        cache = host.service(AudioCacheService.class);
        // Waits for the four-track list and for the service to settle on audio_cache.dat, so every
        // test starts from the same cache file.
        host.await(() -> adapter() != null && adapter().getItemCount() == 4 && "audio_cache.dat".equals(cache.currentFile));
    }

    /** Ends the screen, so that its receivers leave the shared LocalBroadcastManager. */
    private void close() {
        // Does nothing when no screen was opened or it was already closed, since tearDown always
        // calls this.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private RecyclerView.Adapter adapter() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** Chooses the entry of the given group in the remote track's context menu. */
    private void choose(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Position 2 is the remote track's row, the row whose menu carries the cache entries.
        screen.onCreateTrackContextMenu(menu, 2);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The handler must report that it took the item; host.run then lets the service
                // act on the request.
                assertTrue(screen.onContextItemSelected(item));
                host.run();
                return;
            }
        }
        // Reached when the remote track's menu has no item in the requested group.
        fail("no menu entry in group " + group);
    }

    private CacheItem.CacheStatus status() {
        // Read fresh on each call, so an await that polls this sees every status change.
        return cache.getItem(URI).status;
    }

    private void download() {
        // Waiting for SAVED rather than DOWNLOADED makes sure the cache file on disk was written
        // as well.
        choose(12);
        host.await(() -> broadcasts.contains("SAVED"));
    }

    @Test
    public void downloadStoresTrackAndSavesCache() throws Exception {
        open();
        download();
        CacheItem item = cache.getItem(URI);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.retained);
        assertEquals(cache.getCacheDirectory(), new File(item.filePath).getParent());
        assertArrayEquals(bytes, Files.readAllBytes(new File(item.filePath).toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Reads the saved map straight from the private file, not from the running service.
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("audio_cache.dat"))) {
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheMap.read(in, 10).getStatus(URI));
        }
    }

    @Test
    public void downloadAndPlayPlaysLocalCopy() {
        open();
        // The path the cache will use for the track gets media info before playing, so the player
        // can prepare that local file.
        String path = cache.cache.makeFilePath(URI);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(11);
        AudioService audio = host.service(AudioService.class);
        host.await(audio::isPlaying);
        assertEquals(URI, audio.getCurrentItem().uri);
        // Not streaming shows that the service plays the downloaded copy.
        assertFalse(audio.isStreaming());
        assertTrue(new File(path).exists());
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() {
        // Same body as the default answer, but with a non-zero last argument; the test expects the
        // download to still be seen as DOWNLOADING when cancel is chosen.
        serve(new TrackServer.Answer(200, "audio/mpeg", bytes, 50));
        open();
        choose(12);
        host.await(() -> status() == CacheItem.CacheStatus.DOWNLOADING);
        choose(13);
        host.await(() -> status() == CacheItem.CacheStatus.CANCELLED);
        String path = cache.getFilePath(URI);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        open();
        download();
        File file = new File(cache.getFilePath(URI));
        choose(19);
        host.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        // After deletion the entry stays known, as READY, and is no longer retained.
        assertEquals(CacheItem.CacheStatus.READY, status());
        assertFalse(cache.getItem(URI).retained);
    }

    @Test
    public void cacheSurvivesRestartAndMergesOldFile() throws Exception {
        // An older map that holds only OLD, written under the Audio626272_cache.dat name.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath(OLD, "/old.mp3");
        old.setStatus(OLD, CacheItem.CacheStatus.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio626272_cache.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        open();
        // The merge is over once OLD is in the current map and the older file is gone.
        host.await(() -> cache.hasEntry(OLD) && !app.getFileStreamPath("Audio626272_cache.dat").exists());
        download();

        // Closing the screen, shutting the host down and clearing the registration leaves only the
        // files on disk, so the reopened cache has to come from them.
        close();
        host.shutdown();
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new ServiceHost();
        open();
        host.await(() -> status() == CacheItem.CacheStatus.DOWNLOADED);
        // The merged entry's path survives the restart too.
        assertEquals("/old.mp3", cache.getFilePath(OLD));
    }

    @Test
    public void syncMarksMissingDownloadAsNone() {
        open();
        download();
        // Removes the file without telling the service, so the map still says DOWNLOADED.
        assertTrue(new File(cache.getFilePath(URI)).delete());
        int[] changes = {0};
        // Holding the map's lock keeps the restarted screen's CacheSyncTask waiting until the
        // restart's own list updates are over, so only the sync's refresh is counted.
        synchronized (cache.cache) {
            // The pause, stop, start, resume cycle restarts the screen without recreating it.
            controller.pause().stop().start().resume();
            host.run();
            adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
        }
        // The sync both marks the entry NONE and refreshes the list at least once.
        host.await(() -> status() == CacheItem.CacheStatus.NONE && changes[0] > 0);
    }

    @Test
    public void failedDownloadEndsInErrorWithMessage() {
        open();
        // Served only after the screen is open, so only the download meets the 404.
        serve(new TrackServer.Answer(404, "text/plain", new byte[0], 0));
        choose(12);
        host.await(() -> errors.size() == 1);
        assertEquals(CacheItem.CacheStatus.ERROR, status());
        assertTrue(errors.get(0).contains("404"));

        // A 200 answer of type text/html is refused as well, with a message that names the type.
        serve(new TrackServer.Answer(200, "text/html", "<html></html>".getBytes(), 0));
        choose(12);
        host.await(() -> errors.size() == 2);
        assertEquals(CacheItem.CacheStatus.ERROR, status());
        assertTrue(errors.get(1).contains("text/html"));
        assertFalse(new File(cache.getFilePath(URI)).exists());
    }

    @Test
    public void mapDropsOldestUnretainedEntryAndMerges() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed entry as "uri success".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File a = File.createTempFile("aaa", ".mp3");
        File b = File.createTempFile("bbb", ".mp3");
        map.setFilePath("a", a.getPath());
        map.setRetained("a", true);
        map.setFilePath("b", b.getPath());
        // A third entry goes past capacity 2: "a" is retained and stays, so "b" is removed and its
        // file deleted.
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals("[b true]", deleted.toString());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("c", "/c.mp3");
        other.setStatus("c", CacheItem.CacheStatus.DOWNLOADED);
        other.setFilePath("a", "/elsewhere.mp3");
        AudioCacheMap merged = new AudioCacheMap(10, null);
        merged.setFilePath("a", a.getPath());
        merged.setStatus("c", CacheItem.CacheStatus.QUEUED);
        // Merging keeps the path the target already has for "a", and takes both path and
        // DOWNLOADED status for "c", which the target only had as QUEUED.
        merged.merge(other);
        assertEquals(a.getPath(), merged.getFilePath("a"));
        assertEquals("/c.mp3", merged.getFilePath("c"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, merged.getStatus("c"));
        a.delete();
    }

    @Test
    public void offlineDownloadAndDeleteAreRefused() throws Exception {
        open();
        // A file made by hand and registered directly in the map, so there is something a delete
        // could remove.
        File file = new File(cache.cache.makeFilePath(URI));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.cache.setFilePath(URI, file.getPath());
        // Null active network info puts the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(OLD, false, false, null));
        // A refused download must not leave the service in the foreground.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // The delete is refused too; after host.run the file is still there and the server saw no
        // request.
        assertFalse(cache.deleteCached(URI));
        host.run();
        assertTrue(file.exists());
        assertEquals(0, server.requests.get());
    }
}
