/*
 * Loads, expands and saves a playlist on an IntentService worker thread, which handles one intent
 * at a time, and reports each outcome as a local broadcast. Each step goes through setStatus,
 * which writes the status to a volatile field and to a private SharedPreferences file, so
 * readStatus and the is-helpers can query progress from other components. The playlist that was
 * loaded or expanded is kept in a static field shared across service instances. EXPAND works on
 * that playlist and SAVE writes it, so a successful LOAD or a call to setCurrentPlaylist has to
 * come first. Cancel intents are acted on in onStartCommand on the main thread, so they reach a
 * loader or expander that is already running.
 */
package com.valtavel.roqia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626272_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name; getPrefix returns it with a trailing dot, for
     * building the broadcast filters.
     */
    private static final String PACKAGE_NAME = "com.valtavel.roqia.Audio626272.PlaylistManager";

    // Extra names use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.valtavel.roqia.PlaylistManager";

    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    // Default maximum age of a loaded playlist: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    // These are accessed from both the main thread and the worker thread,
    // so these variables are declared volatile.
    private volatile boolean cancelled = false;
    /**
     * Last status set; error and not-loaded broadcasts report its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader (also used for saving) and the expander of the current operation, if any.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Each load, save or expand replaces these fields, so cancelling reaches only the newest
     * loader and expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    // The most recently loaded or expanded playlist; null until one is available.
    private static Playlist currentPlaylist;

    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    // Extra names
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // Shared Preferences file name
    static final String PREF_FILE = PACKAGE_NAME;

    // Shared Preferences key of the status
    private static final String PREF_STATUS = "STATUS";

    public Audio626272_PlaylistManager() {
        // Names the worker thread.
        super("Audio626272_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to be handled here: onHandleIntent runs queued intents one after another, so
        // a cancel waiting in that queue would only be seen after the work it is meant to stop.
        // The intent is still handed to super, which queues it and later reaches the empty cancel
        // branch.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish when the service is destroyed; only a load that
        // is pending or running is cancelled.
        if ((status != PlaylistStatus.SAVING)
        		&& (loader != null)
                && ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING)
                    || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
                ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null)
                && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                    || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the load at once with ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // The result is dropped if the service-wide cancel flag is set or either
                    // worker reports being cancelled. The expander field can still hold the
                    // expander of an earlier expand, so its state counts here too.
                    if (
                        ( ! this.cancelled)
                        && ((loader == null) || ! loader.isCancelled())
                        && ((expander == null) || ! expander.isCancelled()) ) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // Success
                                Intent result = new Intent();
                                result.setAction(ACTION_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful, fresh
                                // load.
                                currentPlaylist = newPlaylist;
                                // Include both the filename and the playlist_id.
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(result);
                            }
                        } else {
                            // No playlist and no cancel: loadPlaylist has already set NOT_FOUND,
                            // STALE or ERROR_LOADING, and that status goes into the broadcast.
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Takes a copy of the shared field so the rest of the expand works on a single
                // playlist.
                Playlist expandablePlaylist = currentPlaylist;
                String playlistId = expandablePlaylist != null ? expandablePlaylist.id : null;
                if (expandablePlaylist != null) {
                    // Each missing resource id defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the flag and a filename that is not empty. A
                    // null filename gets past this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandablePlaylist.id);
                    } else if (expandablePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and version, and the
                            // header fields are copied onto it before expand builds the new
                            // playlist.
                            expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.version);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.name = expandablePlaylist.name; // PlaylistName
                                expander.author = expandablePlaylist.author;
                                expander.description = expandablePlaylist.description;
                                expander.comment = expandablePlaylist.comment;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expanding, so a cancel that arrived during the expand wins
                    // over its result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before the broadcast is sent
                            // and before the shared field is replaced.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                // Success
                                Intent result = new Intent();
                                result.setAction(ACTION_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(result);
                            }
                            // The save runs right away on the same worker thread, after the
                            // expanded broadcast, moving the status from EXPANDED to SAVING and
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding with no current playlist fails with no playlist id in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; a null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the file loads, is not cancelled and is fresh enough; each other
     * outcome returns null. A cancelled load leaves the status at LOADING, and the caller then
     * sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Cancelled; do nothing
                } else if (loader.state == Playlist.PlaylistLoader.LoaderState.NOT_FOUND) {
                    // Not found
                    setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    // Playlist loaded
                    final long ageMillis = nowMillis - loader.savedTimeMillis;
                    // A max age of 0 or less turns off the age check, as createLoadIntent does. A
                    // save time in the future counts as stale. Example: a one-day limit and a save
                    // 25 hours ago give an age of 90000000 ms, above 86400000, so the status
                    // becomes STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Playlist too old; do nothing
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a loader to write it and reports either a saved broadcast or an error,
     * both carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist != null) && (filename != null) && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        	    return;
        	}
            try {
                // Save
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // Reached when the input is null or empty, or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The status is stored before the caller sends its broadcast, so the broadcast's
        // EXTRA_STATUS and the stored preference agree.
        this.status = status;
        // Save as a shared preference, to make available to the UI thread
        this.saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent failed = new Intent();
        failed.setAction(ACTION_ERROR);
        failed.addCategory(Intent.CATEGORY_DEFAULT);
        failed.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            failed.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            failed.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(failed);
    }

    public static String getPrefix() {
        return (PACKAGE_NAME + ".");
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor prefEditor = sp.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                prefEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // With no stored status the result is UNKNOWN. valueOf throws IllegalArgumentException if
        // the stored name matches no constant of PlaylistStatus.
        if (sp != null && sp.contains(PREF_STATUS)) {
            String statusString = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Reads the stored status, not the volatile field, so any component with a context can ask.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio626272_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio626272_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio626272_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers outside the service set the playlist that EXPAND and SAVE will use.
        Audio626272_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio626272_PlaylistManager.currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Builds a LOAD intent addressed to this service; the caller still has to start the
        // service with it.
        Intent loadIntent = new Intent(Audio626272_PlaylistManager.ACTION_LOAD, null, context, Audio626272_PlaylistManager.class);
        loadIntent.putExtra(Audio626272_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age is accepted.
        loadIntent.putExtra(Audio626272_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
