/*
 * An IntentService that saves one registered map per request on its worker thread and stays in the
 * foreground, with a low-importance ongoing notification, for as long as it runs. onStartCommand
 * enters the foreground before each intent is queued, and onDestroy leaves the foreground and
 * removes the notification. writeCache is static so other code can write a map in the same format.
 * Answers go out as local broadcasts whose action is the prefix plus SAVED, CANCELLED or ERROR.
 */
package com.valtavel.roqia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder, and answers SAVED, CANCELLED or ERROR with FILENAME.
 * Started as a foreground service, so it shows a notification while it works; AudioCacheUpdater
 * shares that part.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.valtavel.roqia.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.valtavel.roqia.extra.FILENAME";

    // Set on the main thread, read by the worker before it writes.
    volatile boolean destroyed;

    // Its own notification id, so leaving the foreground never removes AudioCacheService's
    // download notification.
    private int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    // For AudioCacheUpdater, which runs in the foreground the same way.
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken once per service instance, so every startForeground call on this instance reuses
        // one id and updates a single notification.
        notificationId = UniqueIdGenerator.nextId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start by startForegroundService must enter the foreground promptly, even while
        // earlier requests are still queued.
        startForeground(notificationId, makeForegroundNotification(this));
        // The base class queues the intent for onHandleIntent and stops the service once the queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Passing true removes the notification as well as leaving the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // With no map registered under the name there is nothing to save, so the answer is ERROR.
        if (map == null) {
            answer("ERROR", fileName);
        }
        else if (destroyed) {
            answer("CANCELLED", fileName);
        }
        else {
            answer(writeCache(this, fileName, map) ? "SAVED" : "ERROR", fileName);
        }
    }

    /**
     * Write a map to a file in the app's files folder; the format is AudioCacheMap.write's.
     * @return
     *    false if the file could not be written.
     */
    static boolean writeCache(Context context, String fileName, AudioCacheMap map) {
        // MODE_PRIVATE replaces the existing file's content rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the name holds a path separator.
            return false;
        }
    }

    /**
     * The small notification the saver and the updater show while in the foreground, on the
     * "audio_cache" channel (created here too, since the channel must exist before it is used).
     */
    private static Notification makeForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once, and later calls reuse it with its existing
            // settings.
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // On releases before O, NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.app_name))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    private void answer(String name, String fileName) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only FILENAME, and receivers' filters must also list CATEGORY_DEFAULT to match.
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
