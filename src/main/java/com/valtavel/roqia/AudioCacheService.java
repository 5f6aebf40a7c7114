/*
 * Runs as an Android service that maps audio URLs to local files in an AudioCacheMap, starts
 * FileDownloader for files it lacks, and saves or loads the map through AudioCacheSaver and
 * AudioCacheLoader. Commands arrive as onStartCommand intents or as AudioCacheControl calls from
 * bound clients, and results come back as local broadcasts handled by four inner receivers. Those
 * receivers update item status, pendingUrls and foregroundCount, then re-broadcast AudioCache
 * actions to clients. loadingFile and savingFile block duplicate requests, and lastChangeTime
 * compared with lastSaveTime decides whether saveIfChanged writes the map for currentFile.
 */
package com.valtavel.roqia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages caching of audio files referenced by URLs.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    // ---------------------------------------------------------------------------------------------
    // Constants

    /**
     * Default capacity of a cache.
     */
    private static final int AVAILABLE_CACHE_SIZE = 1024;

    // ---------------------------------------------------------------------------------------------
    // Fields

    // Foreground counter.
    private int foregroundCount = 0;

    // Download progress notification.
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so every progress update edits the
     * same builder and posts under the same notification id as the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Map of caches by file name.
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Register a cache under the name of the file backing it.
     * @param fileName
     *    The name of the file backing the cache.
     * @param cache
     *    The AudioCacheMap to register, or null to unregister.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored without any error. The static map is created on the
        // first valid registration and then shared by every service instance in the process.
        if (fileName != null && fileName.length() > 0) {
            if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();

            // Make sure we don't get errors if the allocation above failed.
            if (cachesByName != null) {
                // ConcurrentHashMap rejects null values, so a null cache has to be handled with
                // remove rather than put; this is how a caller unregisters a name.
                if (cache != null) {
                    cachesByName.put(fileName, cache);
                }
                else {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    /**
     * Obtain the cache registered for the given file name.
     * @param fileName
     *    The name of the cache file.
     * @return
     *    Whatever was registered for the given file as a cache,
     *    or null if nothing is registered for the given file name.
     */
    public static AudioCacheMap getCache(String fileName) {
        // The result is also null before anything has ever been registered, because the map is
        // still null then; openCache treats null as "no map for this file yet".
        if (fileName != null && fileName.length() > 0 && cachesByName != null)
            return cachesByName.get(fileName);

        return null;
    }

    /**
     * Whether the given cache file has been marked as not found.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        // Precondition: fileName must be non-null, since length() is called before any check. An
        // empty name returns false without reading preferences.
        int length = fileName.length();
        boolean notFound = false;
        if (length > 0) {
            // Uses the same private preferences file and key scheme as markNotFound: for example,
            // a cache file named "a.cache" is stored under the key "notfound_a.cache".
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                // Defaults to false, so a name that was never marked counts as found.
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Remember that the given cache file is not found.
     */
    private static void markNotFound(Context context, String fileName) {
        // Unlike isMarkedNotFound, this helper tolerates a null or empty name and simply does
        // nothing. Within this class the flag is only ever written as true.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so an isMarkedNotFound call made right afterwards already sees
                    // true.
                    editor.apply();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Instance Fields

    String currentFile = "";                // The cache file we're currently using.
    /**
     * The saver receiver reads this after a save finishes, is cancelled or fails, and starts
     * loading the named file if it is non-empty; startLoading clears it once that file's load
     * starts.
     */
    private String queuedLoadFile = "";     // The cache file to load after a save completes.

    // File names currently being loaded or saved.
    private String loadingFile;
    /**
     * Set to "" in onCreate and reset to "" when the matching result broadcast arrives.
     * startLoading and startSaving ignore a request whose name equals the one still in progress,
     * so each file has at most one outstanding load or save.
     */
    private String savingFile;

    // Listener notified of status changes.
    private StatusListener listener;

    /** Add a URL to the set of URLs with outstanding downloads. */
    private void addPendingUrl(String url) {
        // The set is created on first use. The receivers set it back to null when the last URL is
        // removed, so null is the usual "nothing pending" state tested by isPending.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        // Adding a URL that is already present has no effect; download and the DOWNLOADING
        // broadcast both add the same URL, and it is stored once.
        pendingUrls.add(url);
    }

    /** URLs with downloads in progress; null when there are none. */
    private Set<String> pendingUrls;

    // Date/time of last change to the audio cache.
    private long lastChangeTime;

    // Date/time of last save of the audio cache.
    private long lastSaveTime;

    // ---------------------------------------------------------------------------------------------
    // Listeners

    /**
     * Broadcasts the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            // Given to every AudioCacheMap this service uses. A successful deletion is broadcast
            // as DELETED with the name and path; a failure becomes an ERROR broadcast carrying a
            // localized message that includes the path.
            @Override
            public void onFileDeleted(String fileName, String filePath, boolean success) {
                if (success) {
                    broadcastDeleted(fileName, filePath);
                }
                else {
                    // The error message is formatted from a string resource with the path as its
                    // argument, so clients get readable text rather than an error code.
                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                }
            }
    };

    /**
     * The currently loaded cache of audio data.
     */
    AudioCacheMap cache = new AudioCacheMap(AVAILABLE_CACHE_SIZE, deleteListener);

    /**
     * Listens for status changes from the registered cache.
     *   Broadcasts status changes as intents.
     */
    private StatusListener statusListener =
        new StatusListener() {
            // Attached to the active map in onCreate and openCache. Every status change stamps
            // lastChangeTime, which makes hasChanges true, so the next saveIfChanged will write
            // the map.
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                // Remember when data was last changed.
                lastChangeTime = System.currentTimeMillis();

                // Broadcast status changes via intents.
                Intent intent = new Intent();
                // Clients listen for this action to follow item status; the URL travels in the
                // FILE extra.
                intent.setAction("com.valtavel.roqia.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is sent as its enum name, for example "DOWNLOADING", so a receiver
                // can rebuild it with CacheItem.CacheStatus.valueOf.
                intent.putExtra("com.valtavel.roqia.extra.STATUS", status.name());
                intent.putExtra("com.valtavel.roqia.extra.FILE", fileName);
                // broadcastManager is assigned in onCreate; the listener is only attached to a map
                // there or later, so it never runs before the manager exists.
                broadcastManager.sendBroadcast(intent);

                // Repeat the status change to the listener.
                if (listener != null) {
                    // The local listener is called after the broadcast, and only when one has been
                    // set.
                    listener.onStatusChanged(fileName, status);
                }
            }
    };

    // ---------------------------------------------------------------------------------------------
    // Binder Implementation

    @Override
    public IBinder onBind(Intent intent) {
        // Client activities bind to this service to
        //   send commands and listen for broadcasts.
        return new ServiceBinder<>(this);
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle Management

    // Broadcast and command intent processing.
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in both places keep each one registered at most once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-private so code in the same package can send broadcasts through the same local
     * manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Android calls onCreate before any onStartCommand or onBind, so fields set here
     * (broadcastManager, notificationManager, loadingFile and savingFile) are ready for every
     * command.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts and notifications.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Needed both for the channel setup below and for the progress updates posted by the
        // downloader receiver.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel Setup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one passed to the builder in
            // getNotificationBuilder. On API 26 and later a notification is only shown on a
            // channel that exists, hence the version check.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // The download notification stays quiet: hidden on the lock screen, no badge, no
            // lights and no vibration, at low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; it is replaced only when the reference is
        // null or the shared EMPTY sentinel. Both routes use the same capacity, 1024.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attaching the status listener here is what lets item changes raise STATUS_CHANGE
        // broadcasts and advance lastChangeTime.
        cache.statusListener = statusListener;

        // Downloader Receiver
        if (downloaderReceiver == null) {
            // One receiver handles all five FileDownloader actions. Each branch of
            // FileDownloaderReceiver matches one of them, and the DEFAULT category matches the
            // category the senders add.
            IntentFilter intentFilter = new IntentFilter("com.valtavel.roqia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valtavel.roqia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valtavel.roqia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valtavel.roqia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavel.roqia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registered with the local broadcast manager, so only broadcasts sent inside this
                // app's process reach it.
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Setup a broadcast receiver to listen for file saves.
        if (saverReceiver == null) {
            // The saver reports three outcomes; each one frees savingFile and may start a queued
            // load.
            IntentFilter filter = new IntentFilter("com.valtavel.roqia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valtavel.roqia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valtavel.roqia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as "" here so the first startSaving comparison does not match
                // any real name.
                savingFile = "";
            }
        }

        // Setup a broadcast receiver to listen for file loads.
        if (loaderReceiver == null) {
            // FILE_NOT_FOUND is listened for separately from ERROR, because during a merge the two
            // are handled differently.
            IntentFilter filter = new IntentFilter("com.valtavel.roqia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valtavel.roqia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valtavel.roqia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valtavel.roqia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resetting loadingFile here means a load is only skipped as a duplicate once
                // startLoading has actually set the name.
                loadingFile = "";
            }
        }

        // Setup a broadcast receiver to listen for cache updates.
        if (updaterReceiver == null) {
            // These results come from AudioCacheUpdater, which this service starts for downloads
            // that belong to a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.valtavel.roqia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valtavel.roqia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valtavel.roqia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Intents are matched on the full action string; an action that matches no branch is ignored,
     * and the service still returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced without a check, so every start intent sent to this service
        // must carry an action.
        String action = intent.getAction();

        // Tasks that take no parameters.
        if (action.equals("com.valtavel.roqia.AudioCache.action.START")) {
            // Nothing to do.
        }

        // Tasks that take a file name.
        else if (action.equals("com.valtavel.roqia.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFile. If both are empty,
            // fileName stays null or empty and startSaving ignores it.
            String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // If the caller wants us to only save if there have been changes, check for changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.valtavel.roqia.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save only runs when a status change is newer than the
            // last completed save; without it the map is saved unconditionally.
            if (onlyIfChanged) {
                if (hasChanges())
                    save(fileName);
            }
            else {
                // A save request for the name already being saved is dropped inside startSaving.
                save(fileName);
            }
        }
        else if (action.equals("com.valtavel.roqia.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile as the save branch.
            String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(fileName);
        }
        else if (action.equals("com.valtavel.roqia.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.valtavel.roqia.AudioCache.action.DOWNLOAD")) {
            // FROM_URI may be missing; download then returns false, because it needs a non-empty
            // URI.
            final String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
            // Both boolean extras default to false, so a bare DOWNLOAD intent neither overwrites
            // an existing file nor autoplays.
            final boolean overwrite = intent.getBooleanExtra("com.valtavel.roqia.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.valtavel.roqia.extra.AUTOPLAY", false);
            // Optional; it is only put on the downloader intent when it is non-null.
            final PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.valtavel.roqia.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; only bound callers can see whether the download
            // was queued.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.valtavel.roqia.AudioCache.action.DELETE")) {
            // The result of deleteCached is not reported back to the sender of this intent.
            String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // Don't restart the service if it is killed by the system.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no download or save result can arrive after the cache is
     * nulled. saveIfChanged still starts a save of currentFile, and listeners are detached before
     * the reference is dropped.
     */
    @Override
    public void onDestroy() {
        // Teardown broadcast receivers.
        if (downloaderReceiver != null) {
            // Each receiver is nulled after unregistering so a later onCreate on a new instance
            // registers a fresh one.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile and loadingFile drops the duplicate guards along with the
            // receivers that would have reset them.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes to the audio cache.
        saveIfChanged();

        // Detach the cache listeners.
        if (cache != null) {
            // Detaching the listeners stops the map, which may still be held in the static
            // registry, from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // Every AudioCacheControl method checks cache for null, so calls that arrive after
        // destruction return defaults instead of failing.
        cache = null;

        // Continue with any inherited class cleanup.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing beyond the default behaviour.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Adds nothing beyond the default behaviour.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Each started download increments the counter once; the receivers decrement it when a
     * download ends and call stopForeground only when it reaches zero. Every call uses the same
     * notification id, so several downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // ---------------------------------------------------------------------------------------------
    // File handling and broadcasting.

    final void startLoading(String fileName) {
        // Duplicate guard: while loadingFile is "a.cache", a second request for "a.cache" does
        // nothing until the loader receiver resets loadingFile to "".
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valtavel.roqia.extra.FILENAME", fileName);
            // The name is recorded before the loader service starts, so a result that arrives
            // quickly still matches loadingFile.
            loadingFile = fileName;
            startService(intent);
            // Clears the queue entry when this load is the one that was queued, so the saver
            // receiver does not start it a second time.
            if (fileName.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        // A null cache or empty name is silently skipped; the save simply never starts and no
        // broadcast is sent.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, because the
                // saver intent carries only the name, not the map.
                registerCache(fileName, cache);
                intent.putExtra("com.valtavel.roqia.extra.FILENAME", fileName);
                savingFile = fileName;
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService on earlier versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves under currentFile; when currentFile is still "", startSaving skips it even if there
     * are changes.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * A generic error: the FILE extra is empty and there is no message, so clients only learn that
     * something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the file or URL and includes readable text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valtavel.roqia.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED puts the name in FILENAME, whereas ERROR and STATUS_CHANGE use the FILE extra;
     * clients must read the matching key.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent whether the download was recorded in the current map or through AudioCacheUpdater for
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.FROM_URI", fromUri);
        intent.putExtra("com.valtavel.roqia.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds an existing file; TO_PATH is the path already
     * stored in the map.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.FROM_URI", fromUri);
        intent.putExtra("com.valtavel.roqia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the extra holds the cache file name, not a URL.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by deleteListener and by deleteCached after a successful deletion.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valtavel.roqia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valtavel.roqia.extra.FROM_URI", fromUri);
        intent.putExtra("com.valtavel.roqia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both stamps start at 0, so a new service has no changes. For example, lastChangeTime 5000
     * and lastSaveTime 4000 gives true; when SAVED arrives at 6000, lastSaveTime becomes 6000 and
     * it stays false until the next status change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The title, category, icon and flags are fixed once; callers set only the content text and
     * progress before calling build. setOnlyAlertOnce stops repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        // The same instance is returned on every call, so text set by one caller stays until
        // another caller sets it.
        return notificationBuilder;
    }

    // ---------------------------------------------------------------------------------------------
    // Events and Event Binding

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each outcome is acted on only when its FILENAME equals savingFile, so results for a name
         * this service is not saving are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A successful save is the only place lastSaveTime advances, which is what turns
            // hasChanges back to false.
            if ("com.valtavel.roqia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
                // A null name or a name other than savingFile leaves all state unchanged.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stamped when the result arrives, not when the save began, so a status change
                    // made while the save ran and stamped earlier than this is treated as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.valtavel.roqia.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.valtavel.roqia.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // savingFile is cleared before the queued load starts, so a new save of the
                    // same file is accepted again.
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        // startLoading clears queuedLoadFile itself when the names match; clearing
                        // it again below also covers the case where the load was skipped as a
                        // duplicate.
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.valtavel.roqia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save does not touch lastSaveTime, so the changes remain pending for
                // the next saveIfChanged.
                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The cancellation is reported to clients under the cache file name.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.valtavel.roqia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime alone, so hasChanges stays true.
                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The generic error carries no file name, so clients cannot tell a failed save
                    // from other failures.
                    broadcastError();
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a normal load of currentFile, and a MERGE_AND_DELETE
     * load whose contents are folded into the current map and whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A LOADED result is acted on only when its name is non-empty; in the normal mode it
            // must also equal currentFile.
            if ("com.valtavel.roqia.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");

                // Null or empty names are ignored in both modes.
                if (fileName != null && fileName.length() > 0) {
                    // When merging, the loaded cache becomes the current cache, the previous
                    //   current cache is merged into it, and the loaded file is removed.
                    if (intent.getBooleanExtra("com.valtavel.roqia.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the file that is already current is skipped, since that map
                        // would be merged with itself.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded map is looked up by file name in the static registry; if
                            // none is registered, the result is dropped without any broadcast.
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                // The loaded map gets this service's listeners before it replaces
                                // cache, so its later status changes are broadcast.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The items of the previous current map are merged into the loaded
                                // map, so nothing held in memory is lost by the switch.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }

                                // The loaded map takes over, but it is registered under
                                // currentFile, not under the merged file's name, so later saves of
                                // currentFile write the combined items.
                                cache = map;
                                registerCache(currentFile, cache); // Register the cache we're switching to.

                                // Remove the merged file.
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The merged file is deleted in the background and the result
                                    // is ignored; it is also marked not found below whether or not
                                    // the deletion succeeds.
                                    new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                                // The result is not used.
                                            }
                                    }).execute(filePath);

                                }
                                // Once marked, isMarkedNotFound returns true for this name.
                                markNotFound(AudioCacheService.this, fileName);

                                // Unregister the merged cache.
                                if (fileName != null && fileName.length() > 0 && cachesByName != null) {
                                    // The merged name is dropped from the registry, so getCache
                                    // returns null for it afterwards.
                                    cachesByName.remove(fileName);
                                }

                                // Stamping a change makes hasChanges true, so the merged map is
                                // written on the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                // Clients receive LOADED with the merged file's name, not
                                // currentFile.
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFile)) {
                        // openCache finds the map registered for this file and makes it current;
                        // with merge true, the previous map's items are folded in when it is a
                        // different object.
                        openCache(fileName, true);
                        // Clears a queued load of the same file, since it has just finished.
                        if (fileName.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        // Marks the loaded map as changed so it is saved later, even though
                        // nothing else changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Reset last, so startLoading can request this file again after LOADED has
                        // been sent.
                        loadingFile = "";
                    }
                }
            }

            else if ("com.valtavel.roqia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancellation only counts when it matches the file being loaded.
                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // If the file couldn't be loaded we'll re-throw it as an AudioCacheService ERROR.
            else if ("com.valtavel.roqia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // During a merge, a missing file is recorded with markNotFound only; no error is
                // broadcast and loadingFile is left as it was.
                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
                if (intent.getBooleanExtra("com.valtavel.roqia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    // In a normal load a missing file becomes a generic ERROR, and loadingFile is
                    // freed so the load can be retried.
                    broadcastError();
                    loadingFile = "";
                }
            }
            // Broadcast an error that occurred in loading.
            else if ("com.valtavel.roqia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valtavel.roqia.extra.FILENAME");
                // Errors raised while merging are ignored; only a normal load that matches
                // loadingFile produces an ERROR broadcast.
                if (!intent.getBooleanExtra("com.valtavel.roqia.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, identified by URL in KEY; the SAVED, CANCELLED and
     * ERROR branches each end a pending download the same way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED means the updater recorded the download in its cache file; the path comes in
            // the PATH extra.
            if ("com.valtavel.roqia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Pass the downloaded event on.
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.KEY");
                // An empty or missing KEY makes the whole result ignored.
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.valtavel.roqia.extra.PATH");
                    // Autoplay only runs when both the flag and the PendingIntent are present; a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.valtavel.roqia.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavel.roqia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // If a download was started for the item, broadcast completion.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; the pending branch also
                        // releases the download's foreground slot.
                        broadcastDownloaded(fromUri, filePath);
                        // The count is clamped at zero so an extra result cannot push it negative.
                        // At zero, the map is saved if it changed and the notification is removed
                        // by stopForeground(true).
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A result for a URL that is not pending is still passed on to clients.
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }

            else if ("com.valtavel.roqia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater cancellations only release the pending entry and foreground slot; no
                // broadcast is sent to clients.
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Same decrement, clamp, save and stopForeground sequence as the SAVED
                        // branch.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valtavel.roqia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater errors are handled like cancellations: no client broadcast, only the
                // pending entry and foreground slot are released.
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Same decrement, clamp, save and stopForeground sequence as the other
                        // branches.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every FileDownloader result is first tied to a cache file through AUDIO_CACHE_FILENAME;
     * download sets that to currentFile at request time, so after switching cache files older
     * downloads no longer count as current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if the cache file the download belongs to is the current file.
            String fileName = intent.getStringExtra("com.valtavel.roqia.extra.AUDIO_CACHE_FILENAME");
            // Results for a different cache file are still handled when the current map tracks the
            // URL, through the isTracked checks in each branch.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);

            // Change the item status to downloading.
            if ("com.valtavel.roqia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A missing URL makes this branch do nothing.
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Set the cache item status to downloading if it is being tracked.
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.valtavel.roqia.extra.TO_PATH");
                        // Setting the status fires statusListener, which sends STATUS_CHANGE and
                        // stamps lastChangeTime.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Mark the item as having outstanding download requests.
                        addPendingUrl(fromUri);
                        // Broadcast a notification of the pending download.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.valtavel.roqia.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.valtavel.roqia.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.valtavel.roqia.extra.TO_PATH", toPath);
                        // Clients get DOWNLOADING with both the URL and the target path.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Change the item status to downloaded.
            if ("com.valtavel.roqia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        String filePath = intent.getStringExtra("com.valtavel.roqia.extra.TO_PATH");

                        // The item is marked retained before the DOWNLOADED status is set.
                        cache.setRetained(fromUri, true);

                        // This status change stamps lastChangeTime, so the completed download is
                        // included in the next save.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is triggered here for the current map; for another cache file
                        // it is handled when the updater result arrives.
                        if (intent.getBooleanExtra("com.valtavel.roqia.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavel.roqia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Computed before the URL is removed, because removal makes isPending
                        // false.
                        boolean isForeground = isCurrentFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast a notification of the download.
                        broadcastDownloaded(fromUri, filePath);

                        // Only downloads that were current or pending release a slot, which keeps
                        // the count matched to startForegroundNotification calls.
                        if (isForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the download belongs to another cache file, let the updater record it there.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.valtavel.roqia.extra.TO_PATH");
                        // All three values must be present; otherwise the result is not recorded
                        // for the other cache file.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                "com.valtavel.roqia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, and KEY and PATH are added below for the
                                // updater.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.valtavel.roqia.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.valtavel.roqia.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.valtavel.roqia.extra.PATH", filePath);

                            // Started as a foreground service, so on API 26 and later the updater
                            // must enter the foreground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
                // Ends handling here; the remaining branches test other actions and would not
                // match anyway.
                return;
            }

            // Show progress on downloading.
            if ("com.valtavel.roqia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        // Both values default to 0 when absent. For example, progress 250000 of
                        // total 1000000 shows the bar a quarter full; they are cast to int because
                        // setProgress takes int values.
                        long progress = intent.getLongExtra("com.valtavel.roqia.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.valtavel.roqia.extra.TOTAL_BYTES", 0);
                        String fileDisplayName = "";
                        String filePath = intent.getStringExtra("com.valtavel.roqia.extra.TO_PATH");
                        if (filePath != null) {
                            fileDisplayName = filePath;
                            // The display name is the part after the last separator:
                            // "/data/x/a.mp3" gives "a.mp3". A backslash is tried only when there
                            // is no slash, and a path with no separator is shown whole.
                            int nameIndex = fileDisplayName.lastIndexOf('/');
                            if (nameIndex < 0) nameIndex = fileDisplayName.lastIndexOf('\\');
                            if (nameIndex >= 0) {
                                fileDisplayName = fileDisplayName.substring(nameIndex + 1);
                            }
                        }
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(fileDisplayName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel event is no longer pending.
            if ("com.valtavel.roqia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        // The item is marked cancelled whenever it is tracked, but the slot is
                        // released only when it was current or pending.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // isForeground is read before the URL is removed, for the same reason as
                        // in the DOWNLOADED branch.
                        boolean isForeground = isCurrentFile || isPending(fromUri);
                        if (isForeground) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Same decrement, clamp, save and stopForeground sequence as for a
                            // completed download.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Handle errors in downloading
            if ("com.valtavel.roqia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavel.roqia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        // The ERROR status is set first, so STATUS_CHANGE goes out before the
                        // error broadcast.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.valtavel.roqia.extra.ERROR_MESSAGE");
                        // The downloader's message is passed through when present; otherwise
                        // clients get the generic error with no file.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.valtavel.roqia.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.valtavel.roqia.extra.ERROR_MESSAGE", errorMessage);
                            // Here FILE holds the URL, not a cache file name as in the other error
                            // broadcasts.
                            errorIntent.putExtra("com.valtavel.roqia.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Same rule as cancellation: only current or pending downloads give back a
                        // foreground slot.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Same decrement, clamp, save and stopForeground sequence as for a
                            // completed download.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Settings and Capabilities

    final boolean isPending(String fromUri) {
        // False for a null URI or when no downloads are pending, because pendingUrls is null then.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Used by onCreate when replacing an absent or EMPTY map; openCache and the field initializer
     * use the constant directly with the same value.
     */
    static int defaultCacheSize() { return AVAILABLE_CACHE_SIZE; }

    // ---------------------------------------------------------------------------------------------
    // Control

    final void save(String fileName) {
        // Always saves the active map, under whichever name is given.
        startSaving(fileName, cache);
    }

    /**
     * Makes fileName the current cache file. If a map is already registered for it, that map is
     * reused, and with merge true the previous map's items are folded in; otherwise a new empty
     * map is registered and its load is started.
     */
    final void openCache(String fileName, boolean merge) {

        // See if a cache is already registered for the requested file.
        AudioCacheMap map = getCache(fileName);
        // With no registered map, the new empty map becomes current at once, and the loader's
        // LOADED result for this file later calls openCache again.
        if (map == null) {

            // Create the map and start loading it.
            cache = new AudioCacheMap(AVAILABLE_CACHE_SIZE, deleteListener);
            // The new map needs the status listener before anything changes its items.
            cache.statusListener = statusListener;

            // Register the cache under the file name that will back it.
            registerCache(fileName, cache);

            // Request that the loading start.
            startLoading(fileName);
        }
        else {

            // Attach this instance to the existing map.
            map.deleteListener = deleteListener;
            // The reused map gets this service's listeners; without this, its changes would not be
            // broadcast or counted by hasChanges.
            map.statusListener = statusListener;

            // If there is an existing cache, merge the existing cache into the map.
            if (merge && cache != null && map != cache) {
                // Merging only when the maps differ avoids merging a map into itself, which
                // happens when openCache is called again for the current file.
                map.merge(cache);
            }

            // Make the map the current cache.
            cache = map; // Note, this map is already registered with a name.
        }

        // Switch to being the new current cache file.
        currentFile = fileName;
    }

    /**
     * Request the download of an audio file.
     * @param fromUri
     *    The Uri (typically URL) of the audio file to download.
     * @param overwrite
     *    Whether to overwrite an existing cache file.
     * @param autoplay
     *    Whether to autoplay the audio once it is downloaded.
     * @param autoplayIntent
     *    The intent to send if autoplay is true.
     * @return
     *     true if the download is pending, started or already cached, false if a problem was encountered.
     */
    @Override
    public final boolean download(
            final String fromUri,
            boolean overwrite, boolean autoplay,
            final PendingIntent autoplayIntent) {
        // Stays false unless a cached file is found or a download is queued; a missing network
        // connection returns false without touching the item.
        boolean started = false;

        // Prevent duplicate requests for pending files.
        if (isPending(fromUri)) {
            // A URL already pending returns true at once, so repeated requests never start a
            // second download or take another foreground slot.
            return true;
        }

        // If there is a cache and a URI to download.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // If the file referenced by the key is already in the cache.
            boolean cached = false;
            // A file counts as cached only when overwrite is off, the map has an entry, and the
            // file at the stored path exists on disk.
            String cachedPath = null;
            if (!overwrite && cache.hasEntry(fromUri)) {
                cachedPath = cache.getFilePath(fromUri);
                cached = new File(cachedPath).exists();
            }
            if (cached) {
                // A cached file is reported as READY with ALREADY_IN_CACHE and does not enter the
                // foreground.
                started = true;
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, cachedPath);
            }
            else {
                // Make sure there is a connection.
                if (NetworkChecker.isConnected()) {
                    // Add/set the entry to queued.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // Create the cache path
                    File path = new File(cache.getCacheDirectory());
                    // mkdirs also returns false when the directory already exists, so its result
                    // is not used.
                    path.mkdirs();
                    // Add/update the mapping from the Uri to the file system path.
                    String filePath = cache.makeFilePath(fromUri);
                    // Storing the path before the download starts means getFilePath returns it
                    // even while the download is still running.
                    cache.setFilePath(fromUri, filePath);

                    // Enter the foreground for the download; the progress is filled in once it starts.
                    startForegroundNotification(
                        getNotificationBuilder()
                            .setContentText("")
                            .build());

                    // Create an intent to download the file, and start the download.
                    Intent intent = new Intent(this, FileDownloader.class);
                    // Each extra below is read back by FileDownloaderReceiver from the
                    // downloader's broadcasts, for example AUDIO_CACHE_FILENAME and
                    // AUTOPLAY_INTENT.
                    intent.putExtra("com.valtavel.roqia.extra.FROM_URI", fromUri);
                    intent.putExtra("com.valtavel.roqia.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.valtavel.roqia.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.valtavel.roqia.extra.AUTOPLAY", autoplay);
                    // Ties the download to the cache file current at request time;
                    // FileDownloaderReceiver compares it with currentFile when results arrive.
                    intent.putExtra("com.valtavel.roqia.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.valtavel.roqia.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.valtavel.roqia.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // Overwriting was already decided by the check above, so the downloader is
                    // never asked to check again.
                    intent.putExtra("com.valtavel.roqia.extra.OVERWRITE", false); // Not needed, we've done the check.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.valtavel.roqia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The service is started before the URL is added to pendingUrls; the
                    // DOWNLOADING broadcast adds the same URL, which the set keeps once.
                    startService(intent);


                    // Add the URL to a list of pending requests, and wait for the
                    //   broadcast response from FileDownloader.
                    addPendingUrl(fromUri);

                    // We were able to queue the download.
                    started = true;
                }
            }
        }

        // True also when the file was already cached, so true does not always mean a download was
        // started.
        return started;
    }

    /**
     * Request that an audio file be downloaded.
     * @param url
     *   The URL of the audio file.
     * @return
     *    true if the request was started, false if a problem was encountered.
     */
    @Override
    public final boolean requestDownload(final String url) {
        // Equivalent to a download without overwrite or autoplay.
        return download(url, false, false, null);
    }

    @Override
    public final boolean deleteCached(final String fromUri) {
        // Returns true whenever the map has an entry for the URL and the network is connected,
        // even when the path is empty or the deletion later fails.
        boolean handled = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is refused when the network is not connected, and the method then returns
            // false.
            if (NetworkChecker.isConnected()) {
                if (cache.hasEntry(fromUri)) {
                    final String filePath = cache.getFilePath(fromUri);
                    // An entry with no stored path needs no file work, but still counts as
                    // handled.
                    if (filePath != null && filePath.length() > 0) {
                        File audioFile = new File(filePath);
                        if (audioFile.exists()) {
                            // Deleted in the background; the item state changes only in the
                            // callback, after a successful deletion.
                            new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {

                                            // Clearing retained and setting READY lets a later
                                            // download call fetch the file again.
                                            cache.setRetained(fromUri, false);

                                            // Mark the file as ready so it is eligible for download.
                                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                            // Broadcast that the file was deleted.
                                            broadcastDeleted(fromUri, filePath);
                                        }
                                        else {
                                            // On failure the item keeps its state and clients get
                                            // an error that names the path.
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(filePath);
                        }
                        else {
                            // The file is already gone, so the state is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setRetained(fromUri, false);
                            // Mark the file as ready so it is eligible for download.
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    // Handled is set whether the deletion is immediate or runs in the background.
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Each accessor below uses the same pattern: it delegates to the active map and returns a
        // neutral default when cache is null, as after onDestroy.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // With no map, the result is CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri) {
        boolean tracked = false;
        if (cache != null) {
            // False when there is no map.
            tracked = cache.isTracked(fromUri);
        }
        return tracked;
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        boolean hasEntry = false;
        if (cache != null) {
            // False when there is no map.
            hasEntry = cache.hasEntry(fromUri);
        }
        return hasEntry;
    }

    @Override
    public final String getFilePath(String fromUri) {
        String filePath = "";
        // Empty string when there is no map.
        if (cache != null)
            filePath = cache.getFilePath(fromUri);
        return filePath;
    }

    @Override
    public final String getFileName(String fromUri) {
        String fileName = "";
        // Empty string when there is no map.
        if (cache != null)
            fileName = cache.getFileName(fromUri);
        return fileName;
    }

    @Override
    public final String getCacheDirectory() {
        String cacheDir = "";
        // Empty string when there is no map; download calls the map's own getCacheDirectory
        // instead.
        if (cache != null)
            cacheDir = cache.getCacheDirectory();
        return cacheDir;
    }

    @Override
    public final void setItemRetained(String fromUri, boolean isRetained) {
        if (cache != null) {
            // Does nothing when there is no map.
            cache.setRetained(fromUri, isRetained);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            // Goes through the map's setStatus, so statusListener fires and lastChangeTime
            // advances like any other status change.
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int index, CacheItem.CacheStatus status) {
        if (cache != null) {
            // The index overload of setStatus; does nothing when there is no map.
            cache.setStatus(fromUri, index, status);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            // Does nothing when there is no map.
            cache.setProgress(fromUri, progress);
        }
    }
}
