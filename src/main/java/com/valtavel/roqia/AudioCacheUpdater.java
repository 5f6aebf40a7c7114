/*
 * Marks one key of a named audio cache file as downloaded, then reports the outcome as a local
 * broadcast. setDownloaded first checks the three string extras. It then finds the map: the one
 * registered with AudioCacheService, else the file read with the default size, else a new empty
 * map. It sets path, retained and status on that map, writes the whole map back with writeCache,
 * and only then sends SAVED. Every failing step sends one answer through answerFailure and
 * returns, so each path through setDownloaded ends in exactly one broadcast.
 */
package com.valtavel.roqia;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered for that file, else the file's contents, else a new map, gets the entry's path,
 * retained and DOWNLOADED, and is written back. Answers SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), CANCELLED or ERROR (KEY).
 * Started as a foreground service, like AudioCacheSaver, whose foreground part it shares.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    /**
     * Intents without this action, or null intents, are dropped without any answer.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.valtavel.roqia.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Each answer action is this prefix plus SAVED, CANCELLED or ERROR, so a listener can register
     * for each outcome separately.
     */
    private static final String BROADCAST_PREFIX = "com.valtavel.roqia.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valtavel.roqia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.valtavel.roqia.extra.KEY";
    private static final String EXTRA_PATH = "com.valtavel.roqia.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.valtavel.roqia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.valtavel.roqia.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
    }

    private void setDownloaded(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // A missing or empty extra is answered with ERROR. The echoed key may be null, for example
        // when KEY itself is absent.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            answerFailure("ERROR", key);
            return;
        }
        // A registered map is changed in place, so the running cache sees the new entry. The file
        // is read only when no map is registered.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            // A missing file is not an error: the first download recorded for a file name starts a
            // new map.
            if (getFileStreamPath(fileName).exists()) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                } catch (IOException e) {
                    // A file that exists but cannot be read is answered with ERROR instead of
                    // being replaced by a new map, so its other entries survive on disk.
                    answerFailure("ERROR", key);
                    return;
                }
            }
            else {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
        }
        // Checked after the possibly slow read and before anything is changed or written, so a
        // destroyed service leaves both the map and the file untouched.
        if (destroyed) {
            answerFailure("CANCELLED", key);
            return;
        }
        map.setFilePath(key, path);
        map.setRetained(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        // SAVED is sent only after the write succeeds, so a listener never hears of an entry that
        // is not on disk.
        if (!writeCache(this, fileName, map)) {
            answerFailure("ERROR", key);
            return;
        }
        Intent answer = new Intent(BROADCAST_PREFIX + "SAVED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_KEY, key);
        answer.putExtra(EXTRA_PATH, path);
        // The autoplay flag and intent are copied from the request to the answer. A missing
        // AUTOPLAY reads as false, and a missing AUTOPLAY_INTENT is left out of the answer.
        answer.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            answer.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Failure answers carry only the key, with no path or autoplay extras.
     */
    private void answerFailure(String name, String key) {
        Intent answer = new Intent(BROADCAST_PREFIX + name);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
