/*
 * Handles each request on IntentService's worker thread, one at a time. onHandleIntent calls
 * setSound, which picks a public folder from the ringtone type and copies audio from openSource
 * into it. setSound then replaces any MediaStore row for that path, inserts a new row and makes
 * that row the default. Any exception or false result becomes the ERROR broadcast, so every
 * handled intent yields exactly one of the two actions.
 */
package com.valtavel.roqia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio into
 * the public folder for that kind of sound, adds the copy to the MediaStore and makes it the
 * default. Reports RINGTONE_SET, or ERROR when any step fails, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra and action names below, keeping them distinct from other components'
     * keys.
     */
    private static final String PACKAGE_NAME = "com.valtavel.roqia.SetRingtoneService";

    /**
     * A Parcelable AudioItem whose uri names the track to copy and whose title becomes the
     * MediaStore title.
     */
    static final String EXTRA_AUDIO_ITEM = PACKAGE_NAME + ".AUDIO_ITEM";
    /**
     * Optional folder that an asset item's uri is relative to; ignored for items that are not
     * assets.
     */
    static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".AUDIO_FOLDER";
    /**
     * Must be RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
     * makes setSound return false.
     */
    static final String EXTRA_RINGTONE_TYPE = PACKAGE_NAME + ".RINGTONE_TYPE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    static final String ACTION_RINGTONE_SET = PACKAGE_NAME + ".RINGTONE_SET";
    static final String ACTION_ERROR = PACKAGE_NAME + ".ERROR";

    // The audio cache file that AudioCacheService registers its map under.
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Timeouts for the HTTP fallback in openSource; a timeout is an IOException, so the request
     * ends as ERROR.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success;
        try {
            // A null intent counts as failure and still produces the ERROR broadcast.
            success = intent != null && setSound(intent);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers SecurityException from the settings write and a refused
            // MediaStore insert.
            success = false;
        }
        Intent result = new Intent(success ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the request is incomplete, the MediaStore gives no uri or the default was
     * not changed.
     */
    private boolean setSound(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 is no RingtoneManager type, so a missing extra makes directoryFor return null and the
        // request fail.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directoryType = directoryFor(type);
        if (item == null || item.uri == null || directoryType == null) {
            return false;
        }
        // The copy is named after the uri's last path segment: a uri ending in /songs/intro.mp3
        // gives intro.mp3.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream below
        // throws and the request fails.
        directory.mkdirs();
        // Setting the same track again overwrites the earlier copy in place, because
        // FileOutputStream truncates the file.
        File target = new File(directory, fileName);
        // Both streams close even when the copy throws; the IOException then ends the request
        // before any MediaStore change.
        try (InputStream in = openSource(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String path = target.getAbsolutePath();
        // The audio table is chosen from the path, so the delete and insert below act on the table
        // that indexes this file.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left by an earlier set of the same file would show the sound twice in the pickers.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // Only the flag for the requested type is true, so the sound is listed just in that
        // picker; IS_MUSIC false keeps it out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A refused insert can come back as null instead of throwing, so both paths are handled as
        // failure.
        Uri newUri = getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        // The platform skips the write, with only a log line, when the MediaStore reports no audio
        // type for the uri; reading the default back tells whether it took.
        return newUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /** The public folder for a RingtoneManager type, or null for any other value. */
    private static String directoryFor(int type) {
        // Returning null here is how setSound rejects an unknown type before it touches storage.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * A bundled asset (relative to the playlist folder when one is set), else the downloaded copy
     * of a remote track, else the track's uri over HTTP.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // Asset items are always read from the APK, never from the cache or the network.
        if (item.isAsset()) {
            // With folder "lists" and uri "a.mp3" the asset path is "lists/a.mp3"; a null or empty
            // folder opens "a.mp3" directly.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A null map, a missing entry or a cached file that has since been deleted all fall
        // through to the network download.
        AudioCacheMap map = AudioCacheService.getCache(AUDIO_CACHE_FILE_NAME);
        if (map != null && map.hasEntry(item.uri)) {
            File cached = new File(map.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        // getResponseCode sends the request; any code of 400 or more fails it, and lower codes
        // have their body read as audio.
        int code = connection.getResponseCode();
        if (code >= 400) {
            // Disconnecting happens only on this error path, because on success the returned
            // stream owns the connection.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // Closing the stream releases the connection.
        return connection.getInputStream();
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "audio/*";
    }
}
