/*
 * Acts as an IntentService. On the main thread, onStartCommand counts each download request per
 * uri and records cancels. The single worker thread then handles the queued intents one at a time
 * in onHandleIntent. begin, isCancelled and finish share queuedCounts, cancelledUris and
 * runningUri with the main thread under the service lock, so a cancel can arrive in the middle of
 * a copy. download checks the HTTP status and content type, streams into a .part file and
 * broadcasts each step through LocalBroadcastManager, with makeAnswer copying the request's
 * pass-through extras into every answer.
 */
package com.valtavel.roqia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and answers DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES; TOTAL_BYTES is 0 when the size is unknown), DOWNLOADED, CANCELLED
 * or ERROR (ERROR_MESSAGE). Every answer passes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT back.
 * The CANCEL action, with FROM_URI, stops the running download of that uri and skips a queued one.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.valtavel.roqia.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.valtavel.roqia.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.valtavel.roqia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.valtavel.roqia.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.valtavel.roqia.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valtavel.roqia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valtavel.roqia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.valtavel.roqia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.valtavel.roqia.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.valtavel.roqia.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.valtavel.roqia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.valtavel.roqia.extra.TOTAL_BYTES";

    /**
     * A stalled connect or read throws SocketTimeoutException, an IOException, which download
     * reports as an ERROR answer.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    // PROGRESS answers are spaced out, since each one updates a notification.
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Shared by the main thread (onStartCommand) and the worker; guarded by this service's lock.
    private final Map<String, Integer> queuedCounts = new HashMap<>();  // uri -> downloads queued
    /**
     * Uris with a pending cancel. finish removes one only when no further downloads of that uri
     * are queued.
     */
    private final Set<String> cancelledUris = new HashSet<>();
    /**
     * The uri that onHandleIntent is working on, or null between requests. It lets cancel accept a
     * uri that has already left the queue.
     */
    private String runningUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download while onHandleIntent is busy.
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // An intent with a uri is either a cancel or a download request. One without a uri
                // is neither counted nor downloaded, since onHandleIntent also returns on a null
                // uri.
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    cancel(uri);
                }
                else {
                    enqueue(uri);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null) return;
        // begin also takes one off the queued count, so a request cancelled while waiting still
        // keeps the counts balanced before it answers CANCELLED.
        if (!begin(fromUri)) {
            answer("CANCELLED", intent);
            finish(fromUri);
            return;
        }
        try {
            // The finally clears runningUri and drops a spent cancel even when download throws
            // something other than IOException.
            download(intent, fromUri);
        } finally {
            finish(fromUri);
        }
    }

    private void download(Intent intent, String fromUri) {
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (toPath == null || toPath.length() == 0) {
            answerError(intent, "No destination for " + fromUri);
            return;
        }
        File target = new File(toPath);
        // Written beside the target and renamed at the end, so a partial file never looks finished.
        File partial = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. For 4xx and 5xx nothing is read or written to
                // disk. For example, a 404 with message "Not Found" is reported as "HTTP 404 Not
                // Found".
                int code = http.getResponseCode();
                if (code >= 400) {
                    String message = http.getResponseMessage();
                    answerError(intent, "HTTP " + code + (message != null && message.length() > 0 ? " " + message : ""));
                    return;
                }
            }
            // Both sides are compared lower-cased and without parameters, so "Text/HTML;
            // charset=UTF-8" from the server matches an entry "text/html". An empty or missing
            // server type skips the check.
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType.length() > 0 && unacceptable != null) {
                for (String type : unacceptable) {
                    if (mimeType.equals(mimeTypeOf(type))) {
                        answerError(intent, "Unacceptable content type: " + mimeType);
                        return;
                    }
                }
            }
            // getContentLengthLong gives -1 when the length is unknown. It is clamped to 0 to
            // match the TOTAL_BYTES contract.
            long total = Math.max(connection.getContentLengthLong(), 0);
            answer("DOWNLOADING", intent);

            File parent = partial.getParentFile();
            // The mkdirs result is ignored. If the folder cannot be made, FileOutputStream throws
            // FileNotFoundException and the IOException catch reports it.
            if (parent != null) parent.mkdirs();
            long copied = 0;
            // -1 means no progress has been sent yet, so the first block always sends one. After
            // that at most one goes out per 250 ms: blocks at 0, 100 and 260 ms send answers at 0
            // and 260.
            long lastProgressTime = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before each block is written, so a cancel stops the copy within one
                    // read. The break leaves the try-with-resources, which closes both streams
                    // before the partial file is deleted.
                    if (isCancelled(fromUri)) break;
                    out.write(buffer, 0, count);
                    copied += count;
                    long now = SystemClock.elapsedRealtime();
                    if (lastProgressTime < 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        answerProgress(intent, copied, total);
                    }
                }
            }
            // Checked again after the loop, because a cancel's break and a normal end of stream
            // both land here.
            if (isCancelled(fromUri)) {
                partial.delete();
                answer("CANCELLED", intent);
                return;
            }
            // A final PROGRESS with the full count, since the throttle may have skipped the last
            // blocks.
            answerProgress(intent, copied, total);
            // rename replaces an old copy on Android's file systems; delete it first for the rest.
            if (target.exists()) target.delete();
            // renameTo reports failure by returning false rather than throwing, so the leftover
            // partial file is removed here by hand.
            if (!partial.renameTo(target)) {
                partial.delete();
                answerError(intent, "Unable to write " + toPath);
                return;
            }
            answer("DOWNLOADED", intent);
        } catch (IOException e) {
            partial.delete();
            // If the uri was cancelled by the time the copy failed, the failure is reported as
            // CANCELLED rather than ERROR.
            if (isCancelled(fromUri)) {
                answer("CANCELLED", intent);
            }
            else {
                String message = e.getMessage();
                answerError(intent, e.getClass().getSimpleName() + (message != null ? ": " + message : ""));
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** The media type part of a Content-Type value, e.g. "text/html" for "text/html; charset=UTF-8". */
    private static String mimeTypeOf(String contentType) {
        // A null header gives "", which download takes as "no type" and then skips the
        // unacceptable-type check.
        if (contentType == null) return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------------
    // Queue and cancel bookkeeping

    private synchronized void enqueue(String uri) {
        Integer count = queuedCounts.get(uri);
        // Counted rather than only marked, so two queued requests for the same uri both outlive
        // the first begin.
        queuedCounts.put(uri, count == null ? 1 : count + 1);
    }

    /**
     * Marks the uri cancelled if it is running or queued; a cancel for anything else is ignored,
     * so it cannot skip a later download of the same uri.
     */
    private synchronized void cancel(String uri) {
        if (uri.equals(runningUri) || queuedCounts.containsKey(uri)) {
            // The running download sees this before it writes its next block.
            cancelledUris.add(uri);
        }
    }

    /**
     * Takes the uri off the queue and makes it the running download.
     * @return
     *    false if it was cancelled while queued.
     */
    private synchronized boolean begin(String uri) {
        // Lowers the count and removes the entry at zero, so a uri queued twice stays queued once
        // after the first begin. A uri that was never enqueued (count null) is left alone.
        Integer count = queuedCounts.get(uri);
        if (count != null) {
            if (count <= 1) queuedCounts.remove(uri);
            else queuedCounts.put(uri, count - 1);
        }
        runningUri = uri;
        return !cancelledUris.contains(uri);
    }

    private synchronized boolean isCancelled(String uri) {
        return cancelledUris.contains(uri);
    }

    private synchronized void finish(String uri) {
        // Example: a uri is queued twice and cancelled once. The first finish still sees one
        // queued and keeps the cancel. The second run is then skipped as CANCELLED, and its
        // finish, with nothing queued, drops the cancel.
        runningUri = null;
        // The cancel stays for further queued downloads of the uri, and ends with the last one.
        if (!queuedCounts.containsKey(uri)) {
            cancelledUris.remove(uri);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Answers

    private void answer(String name, Intent request) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(makeAnswer(name, request));
    }

    private void answerError(Intent request, String message) {
        Intent intent = makeAnswer("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void answerProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = makeAnswer("PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent makeAnswer(String name, Intent request) {
        // The action is BROADCAST_PREFIX plus the answer name, e.g.
        // "com.valtavel.roqia.FileDownloader.broadcast.DOWNLOADED", and receivers filter on these
        // actions.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is always present in the answer, false when the request lacked it. The autoplay
        // intent is copied only when the request has one.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }
}
