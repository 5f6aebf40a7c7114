/*
 * Plays one playlist at a time on the main thread, driven by start intents (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT) and by a binding that exposes state and seeking. Each track goes through
 * prepareCurrentTrack, which releases the old player and gives a new MediaPlayer an asset, a
 * downloaded file or the uri. PlayerListener then moves the service to Playing or Paused, advances
 * on completion, and stops on errors. setState copies each state into the playlist and broadcasts
 * it, and a track change broadcasts its text and TRACK_CHANGED before Preparing. A PLAY for a
 * playlist not yet held waits until the playlist manager hands one over through the static hooks.
 */
package com.valtavel.roqia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the platform MediaPlayer. Clients start it with the
 * action intents below and bind to it for its state; every change is broadcast locally.
 */
public class AudioService extends Service {

    /**
     * Stopped is the starting state. Only Playing and Paused count as having a prepared track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.valtavel.roqia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valtavel.roqia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valtavel.roqia.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.valtavel.roqia.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.valtavel.roqia.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.valtavel.roqia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.valtavel.roqia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valtavel.roqia.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.valtavel.roqia.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.valtavel.roqia.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.valtavel.roqia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.valtavel.roqia.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.valtavel.roqia.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.valtavel.roqia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.valtavel.roqia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.valtavel.roqia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.valtavel.roqia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.valtavel.roqia.broadcast.ERROR";

    /** Cache file whose downloaded tracks are played instead of streaming them. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    // The running instance, for the statics the playlist manager calls. Only touched on the main
    // thread.
    private static AudioService instance;

    /**
     * A position to seek to once the track is prepared; 0 (or less) means none. Set by seekTo
     * while no track is loaded.
     */
    public int pendingSeekPosition;

    private Playlist playlist;
    /**
     * Whenever state is Playing or Paused, player is non-null. pause, getDuration and
     * getCurrentPosition rely on this and do no null check.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    // The item the player was given, so that PLAY can tell a paused track from another one.
    private AudioItem loadedItem;
    /**
     * Set from setDataSource's result, and reset to false by every releasePlayer.
     */
    private boolean streaming;
    // Whether the track being prepared was asked to play.
    private boolean startOnPrepared;
    /**
     * Set only through setResumeOnPrepared. It overrides a false startOnPrepared in onPrepared,
     * and it lets changeTrack prepare a new track even while Stopped.
     */
    private boolean resumeOnPrepared;
    // A PLAY that waits for its playlist to be loaded.
    private String waitingPlaylistId;
    /**
     * -1 means no index was given; play later turns a negative index into 0.
     */
    private int waitingTrackIndex = -1;

    /**
     * One listener serves every player the service creates. Each callback compares its player with
     * the current one to drop stale events.
     */
    private final PlayerListener playerListener = new PlayerListener();

    @Override
    public void onCreate() {
        super.onCreate();
        // The latest created instance wins. onDestroy clears the field only if it still points at
        // itself.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Stopped, so that a client still holding the service never finds a track loaded without
        // a player.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // changeTrack runs only when previous or next returns true. On a false result the
            // current track is left as it is.
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                changeTrack();
            }
        }
        // START (com.valtavel.roqia.audio.action.START) only brings the service up.
        return START_NOT_STICKY;
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist hand-over from the playlist manager

    /**
     * Called by the playlist manager's worker thread when it has loaded a playlist: a running
     * service that holds, or waits for, a playlist with that id takes it.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePlaylistLater(loaded);
    }

    /**
     * Called by the playlist manager's worker thread when it has expanded a playlist; handled as
     * onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePlaylistLater(expanded);
    }

    // The caller is a worker thread, and the service and its player belong to the main thread.
    private static void takePlaylistLater(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // The post runs later on the main looper. If the service is gone by then, instance is null
        // and the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the task runs, not when it is posted, so the task reaches
                // whichever service exists at that moment.
                AudioService service = instance;
                if (service != null) {
                    service.takePlaylist(newPlaylist);
                }
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist) {
        // A playlist the service is waiting for takes priority. play clears the waiting fields, so
        // the index is copied out first.
        if (waitingPlaylistId != null && waitingPlaylistId.equals(newPlaylist.id)) {
            int index = waitingTrackIndex;
            setPlaylist(newPlaylist);
            play(index);
        } else if (newPlaylist.isSamePlaylist(playlist)) {
            // The new copy keeps the track the service is on.
            int index = playlist.getCurrentIndex();
            // The held track's index carries over only if it fits the new copy. For example, if
            // the service is on index 5 and the new copy has 3 tracks, the new copy's own current
            // index stands. A playlist that is neither awaited nor the same one is ignored.
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            setPlaylist(newPlaylist);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Commands

    private void handlePlay(Intent intent) {
        // -1 when the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no playlist id, or with the held id, plays straight from the current
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not this service's playlist: have it loaded and play once onPlaylistLoaded brings it.
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the service still waits, and plays only if a playlist with
            // that id arrives from the manager on its own.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nobody will load it, so nothing plays.
                    waitingPlaylistId = null;
                    waitingTrackIndex = -1;
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // The wait is cleared even when this play fails below, so a playlist arriving later no
        // longer starts anything.
        waitingPlaylistId = null;
        waitingTrackIndex = -1;
        if (playlist == null) {
            return;
        }
        // The play button sends -1 while no track is chosen; the list then starts at its top.
        if (index < 0) {
            index = 0;
        }
        // An out-of-range index (such as 7 in a 5-track list) changes neither the state nor the
        // current index.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Set before branching because prepareCurrentTrack reads the track through getCurrentItem.
        playlist.setCurrentIndex(index);
        // Resumes only a paused player holding the same uri. Any other case, including PLAY on the
        // track already Playing, prepares the track again in a new player.
        if (state == PlaybackState.Paused && player != null && AudioItem.isSame(item, loadedItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepareCurrentTrack(true);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Relies on player being non-null while Playing. When Stopped or Paused, pause does
            // nothing.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track is still loading: it becomes Paused instead of starting when prepared.
            startOnPrepared = false;
        }
    }

    private void stop() {
        // Calling stop while already Stopped still broadcasts Stopped again.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * After PREVIOUS or NEXT moved the playlist's current index. A stopped service only follows
     * the index and sends its state again, which refreshes the screen's list; otherwise the new
     * track is prepared and starts if the old one was playing.
     */
    private void changeTrack() {
        // With resumeOnPrepared set, a stopped service goes on to prepare the new track and start
        // it.
        if (state == PlaybackState.Stopped && !resumeOnPrepared) {
            broadcastTrackChanged();
            setState(PlaybackState.Stopped);
            return;
        }
        // Preparing with startOnPrepared counts as playing, so skipping during loading keeps the
        // request to play. A Paused track's successor is prepared and left Paused.
        boolean wasPlaying = state == PlaybackState.Playing
                || (state == PlaybackState.Preparing && startOnPrepared);
        prepareCurrentTrack(wasPlaying);
    }

    // ---------------------------------------------------------------------------------------------
    // Player

    /**
     * Releases any player and prepares the playlist's current track in a new one.
     * @param start
     *    Whether the track starts once prepared; otherwise it waits Paused (unless
     *    resumeOnPrepared is set).
     */
    private void prepareCurrentTrack(boolean start) {
        // Releasing first keeps a single live player, which lets the listener's identity check
        // reject the old player's callbacks.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Set before the data source is opened, so onError reports this track.
        loadedItem = item;
        startOnPrepared = start;
        // Listeners hear the new text and TRACK_CHANGED before the Preparing state.
        broadcastTrackChanged();
        setState(PlaybackState.Preparing);
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(playerListener);
        mp.setOnCompletionListener(playerListener);
        mp.setOnErrorListener(playerListener);
        try {
            // If setDataSource throws, streaming keeps the false that releasePlayer gave it.
            streaming = setDataSource(mp, item);
            // Preparation runs asynchronously, and onPrepared or onError follows later. The state
            // stays Preparing until then.
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // The source cannot be opened or is refused by the player.
            onPlaybackError(item);
        }
    }

    /**
     * Points the player at the item: a bundled asset, the downloaded copy of a remote track, or
     * the uri itself.
     * @return
     *    true when the track is streamed from its uri.
     */
    private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // playlist is non-null here, since the item came from it. With folder "audio" and uri
            // "a.mp3", the asset opened is "audio/a.mp3".
            String folder = playlist.folder;
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            // An asset that cannot be opened throws IOException, which prepareCurrentTrack turns
            // into a playback error.
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player keeps its own copy of the descriptor.
                afd.close();
            }
            return false;
        }
        // Live streams are never looked up in the cache; they always play from their uri.
        if (item.isRemote() && !item.type.isLiveStream()) {
            // The cache is checked on each prepare, so a download that finished in the meantime is
            // used the next time the track is prepared.
            AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
            if (cache != null && cache.hasEntry(item.uri)) {
                String filePath = cache.getFilePath(item.uri);
                // If the entry's file has been deleted, playback falls back to streaming the uri.
                if (filePath != null && new File(filePath).exists()) {
                    mp.setDataSource(filePath);
                    return false;
                }
            }
        }
        mp.setDataSource(item.uri);
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so isStreaming is false after any release.
        streaming = false;
    }

    private void onPlaybackError(AudioItem item) {
        releasePlayer();
        // Stopped goes out first: the screen blanks its title on Stopped, and then shows the
        // error in it.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        // A null item or title gives an empty title in the message.
        String title = item != null && item.title != null ? item.title : "";
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcast(intent);
    }

    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A released player's late callback is ignored.
            if (mp != player) {
                return;
            }
            // The seek happens before start, so playback begins at the pending position. The field
            // is then reset so the position is used only once.
            if (pendingSeekPosition > 0) {
                mp.seekTo(pendingSeekPosition);
                pendingSeekPosition = 0;
            }
            if (startOnPrepared || resumeOnPrepared) {
                mp.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Paused);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // The playlist's repeat and shuffle modes decide the next track, if any.
            if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
                prepareCurrentTrack(true);
            } else {
                // At the end of the playlist the player is released and the state becomes Stopped.
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Errors from a stale player are swallowed without changing the state.
            if (mp == player) {
                onPlaybackError(loadedItem);
            }
            // Handled, so no completion follows.
            return true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // State

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state for whoever holds it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, so receivers must parse it with the same constant names.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    // Sent when the current track changes, before the state that follows it.
    private void broadcastTrackChanged() {
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the loaded track comes from its uri rather than from a file or an asset. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is prepared, that is Playing or Paused. */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The loaded track's duration in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        // Safe to call only because a prepared state guarantees a player.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** The playing position in milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the loaded track, or keeps the position for the track being prepared.
     */
    public void seekTo(int position) {
        // A seek while Stopped is also stored, and it is applied to whichever track is prepared
        // next. The position is broadcast in both cases.
        if (isTrackLoaded()) {
            player.seekTo(position);
        } else {
            // For example, seekTo(30000) while Preparing makes onPrepared seek to 30 s. seekTo(0)
            // stores "none".
            pendingSeekPosition = position;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    /**
     * When set, a track that gets prepared starts even if nothing asked it to play.
     */
    public void setResumeOnPrepared(boolean resume) {
        resumeOnPrepared = resume;
    }

    /** The current track's title, "" when there is none. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist; its current index names the current track. The track playing is not
     * changed until the next command.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist gets the current state at once, so its copy is right before the next
        // setState.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /** The playlist's current track, null when there is none. */
    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these getters return OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Lets bound clients build intents with the exact action strings.
     */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }
}
