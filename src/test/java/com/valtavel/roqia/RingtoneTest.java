/*
 * Robolectric tests for the track context menu's ringtone, notification and alarm entries. setUp
 * builds the surroundings they need first: a content provider under the media authority, mounted
 * storage, write-settings access and storage permission. Only then does it open the screen, wait
 * for its four tracks and count SetRingtoneService's success broadcasts. Each test picks a menu
 * entry and drives whatever the screen starts. It then checks either the stored default Uri or
 * that nothing was started. The permission tests first take a right away, then hand it back
 * through the simulated system screen.
 */
package com.valtavel.roqia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The MediaStore's part: takes the row and reports an audio type, as RingtoneManager asks. */
    public static class Media extends ContentProvider {
        /**
         * The Uri of the last insert, compared by assertDefault with the default the service
         * stores; it is static, so setUp clears it before each test.
         */
        static Uri row;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Every insert answers with the same row, the given Uri with id 7 appended, and keeps it
         * in row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return row = ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The counter of ACTION_RINGTONE_SET broadcasts; runService waits for it to grow, so each
     * successful setting adds exactly one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final AtomicInteger ringtoneSet = new AtomicInteger();
    private Audio626272 screen;

    @Before
    public void setUp() {
        // The field is static and survives between tests, so a stale Uri would let assertDefault
        // pass without a fresh insert.
        Media.row = null;
        // Registered before the screen is built, so RingtoneManager's inserts and type queries
        // reach Media instead of failing.
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        // The screen is built only after storage, settings access and permission are in place, so
        // its first checks see them.
        screen = Robolectric.buildActivity(Audio626272.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        // A broadcast matches a filter only if all of its categories are listed there; listing the
        // default one lets a broadcast carrying it match, and one without categories still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtoneSet.incrementAndGet();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
        // The current playlist is static, so clearing it makes the next test's screen load its
        // own.
        Audio626272_PlaylistManager.setCurrentPlaylist(null);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The context menu entry of one group for a track, as the screen builds it. */
    private MenuItem entry(int track, int group) {
        // The menu is built fresh each call, so it reflects the radio, storage and track state at
        // that moment; a caller that needs an entry built under earlier conditions must keep the
        // item.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Reached when the screen left the group out for this track, for example the ringtone
        // entry on a phone without a radio.
        throw new AssertionError("no entry for group " + group);
    }

    /** Lets the host run the SetRingtoneService the screen started until it reports success. */
    private void runService() {
        // Peeking leaves the intent queued, so the host's await below still finds and delivers it
        // to the service.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Taking the count before waiting means only a broadcast caused by this start ends the
        // wait.
        int before = ringtoneSet.get();
        host.await(() -> ringtoneSet.get() > before);
    }

    private void assertDefault(int type) {
        assertEquals(Media.row, RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    /** Answers the permission request the way the system's dialog does. */
    private void answerPermission(int result) {
        // Feeding the result back for the intent the request started lets the activity hand these
        // names and results to its permission callback under the original request code.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group numbers 1, 2 and 3 pair with types[0..2], so group 2 must set the notification
        // default, for example.
        for (int group = 1; group <= 3; group++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
            screen.onContextItemSelected(entry(0, group));
            runService();
            assertDefault(types[group - 1]);
        }
        // One broadcast per group; a duplicate or missing start would change this count from 3.
        assertEquals(3, ringtoneSet.get());
        // The alarm setting leaves the bundled tone as a non-empty file in the public alarms
        // directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "tone_a.wav").length() > 0);
    }

    @Test
    public void withoutWriteAccessTheSettingsScreenComesFirst() {
        // Refusing the write-settings op makes the screen ask first instead of starting the
        // service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(entry(1, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings activity is started through the main looper, so it must run before it can
        // be seen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Nothing may start while the settings screen is open.
        assertNull(shadowOf(app).getNextStartedService());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, so the screen goes on by checking the access again
        // rather than trusting the result code.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        runService();
        assertDefault(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void withoutStoragePermissionTheRequestCarriesTheGroup() {
        shadowOf(app).denyPermissions(STORAGE);
        screen.onContextItemSelected(entry(0, 2));
        // The request code equals the menu group, so the answer tells the screen which kind of
        // sound to finish setting.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());

        // After a denial, a second choice must request again and must not reuse the earlier
        // answer.
        screen.onContextItemSelected(entry(0, 2));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        runService();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void checksStopWithALongToast() {
        // All three entries are built while every check still passes, because the menu leaves out
        // entries that would fail.
        MenuItem liveRingtone = entry(3, 1);
        MenuItem notification = entry(0, 2);
        // Built while the phone has a radio: without one the menu leaves the entry out.
        MenuItem ringtone = entry(0, 1);

        // Track 3 is the live stream, which cannot become a sound.
        screen.onContextItemSelected(liveRingtone);
        assertToast(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)));

        // Storage is remounted right after the check, so the next case fails only on the phone
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(notification);
        assertToast(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertToast(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
    }

    /**
     * Each refusal must show a long toast and start no service; resetting the toasts keeps the
     * next check from reading this toast.
     */
    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowToast.reset();
    }
}
