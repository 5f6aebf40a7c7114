/*
 * Drives a screen that lists audio tracks, controls a bound playback service and a bound cache
 * service, and keeps the on-screen controls in step with their local broadcasts. The playlist is
 * either built in onCreate from four resource arrays or, when expandable, obtained from the
 * playlist manager service, which answers load and expand requests by broadcast;
 * PlaylistManagerReceiver then installs it, hands it to the playback service through
 * syncServicePlaylist and refreshes the adapter. onStart binds both services and registers the
 * receivers, and onStop saves, cancels the cache pass, unbinds and unregisters. Repeat and shuffle
 * choices are stored in shared preferences and written to both the activity's and the service's
 * playlist. Per-track context menu entries are told apart by group id and lead to sound setting
 * behind a permission chain, sharing, downloads, cache changes and playback commands, while track
 * details use the managed dialogs 2 and 3.
 */
package com.valtavel.roqia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the transport buttons and mode indicators through onClick, and the
 * adapter's row taps and context menu requests through the two adapter interfaces, so all user
 * input on this screen ends up in methods of this class.
 */
public class Audio626272 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackContextMenuListener, TrackListAdapter.OnTrackClickListener {

    /**
     * Public category for every analytics event sent here; each call pairs it with EVENT_LABEL and
     * an action such as Play or Refresh.
     */
    public static final String EVENT_CATEGORY = "Audio";
    /**
     * Last toolbar background colour from onToolbarSwatchReady, painted on the music controls bar;
     * it keeps its default until a colour other than -1 arrives.
     */
    private int toolbarColor;
    private static final String EVENT_LABEL = "Audio626272";
    private static boolean readyFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme style is
     * material.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view cannot be
     * found. It is saved in the instance state and compared against the no_track string to decide
     * whether refreshes and broadcasts may overwrite the title.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder and cleared in onDestroy, so it is null before
     * the first connection; nearly every use tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set as soon as bindService is called, not only on connection, so onStop also unbinds a
     * binding that has not connected yet; cleared by onStop and onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service instance from the binder; while it is null, cache actions in the context menu
     * fall back to intents sent with startService.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one background cache pass per start: startCacheSync creates one only while this is
     * null, and onStop cancels it and resets it so the next start runs a fresh pass.
     */
    private Audio626272.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, restored in onPrepareDialog after layout and carried
     * across recreation in the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated activity can restart the fetch in onPrepareDialog, and it is
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Loader currently fetching track details; the progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose page load finished, compared by isNewHtml so the same
     * stream page is not loaded twice in a row. Declared volatile, so a write on one thread is
     * visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * locally; it decides whether onCreate loads through the manager, whether onStop saves, and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next adapter refresh with a bound service, or the next service connection,
     * starts track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu; its expanded action view serves as the busy indicator
     * while the playlist expands. Null when the menu has not been created or the entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found. It is also saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu; it follows whether the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Saved across recreation, and when restored it
     * makes onCreate pass 0 instead of one day as the maximum playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate; -1
     * when not listed. ActivityTitles uses it to name the app in share text.
     */
    int activityClassIndex = -1;
    /**
     * Action code 1, 2 or 3 (ringtone, notification, alarm) waiting on the write-settings screen
     * or a permission answer, with pendingTrackIndex as its track; -1 in both means nothing is
     * waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors during onCreate, so the initial value only applies to code
     * that runs before that call.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true when
     * bindService is called; together they keep onStart and playTrack from binding twice while a
     * connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries, both when the
     * context menu is built and when one of them is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item is pinned to the toolbar with an icon or removed from the
     * options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blink tick applies to the elapsed-time text; flipped on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; loader callbacks use it to touch
     * dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist
     * and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Lower-cases the category and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list's playlist. After onServiceConnected finds the service holding the same playlist,
     * this refers to the service's own instance, so index and mode changes reach both at once.
     */
    private Playlist playlist;
    private AudioCacheControl playlistLoadTask;
    /**
     * The views below are looked up lazily and cached; onStop drops trackTitleView and seekBar so
     * they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Repeat and shuffle choices persist in this named preferences file. The list scroll position
     * uses getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valtavel.roqia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF itself, so it returns null only when no preferences object
     * is available; only then does the playlist's or the service's mode decide, with OFF last.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as getEffectiveRepeatMode: the stored choice, which defaults to SEQUENTIAL, then
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getEffectivePlaylistMode() {
        Playlist.PlaylistMode playlistMode = loadPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // so the stored strings must stay equal to the enum names written by setRepeatMode and
            // setPlaylistMode.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }
    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(mode);
        }
        return playlistMode;
    }
    /**
     * Builds the share text for one item. Example: title Song, artist A, no album, year 2001 gives
     * Song (A, 2001), followed by a space and the uri when the item has a shareable url. With an
     * empty title only the uri is used, a null item gives an empty name, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String itemTitle = "";
        if (audioItem != null) {
            itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with comma and space and absent ones drop out, so album
                // B and year 2001 without an artist give Song (B, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
            } else {
                itemTitle = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }
    /**
     * Before Android 6.0 write-settings access comes with install-time permissions and
     * Settings.System.canWrite does not exist, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    /**
     * A null telephony manager counts as having a radio; only a definite PHONE_TYPE_NONE removes
     * ringtone support.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Only read-write MEDIA_MOUNTED passes, stricter than the cache pass, which also accepts
     * read-only storage because it only checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }
    /**
     * Expands the refresh item's action view as a busy sign. Before the options menu exists the
     * request is only recorded, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshProgress() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        } else {
            pending = true;
        }
        refreshProgressPending = pending;
    }
    /**
     * Collapses the busy view and drops any recorded request, so a menu created later does not
     * show progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshProgressPending = false;
    }
    /**
     * Redraws the controls from the service: when it plays this playlist the seek bar is enabled
     * and set from the loaded track, otherwise everything returns to an idle state with the
     * no_track title. The seek bar is looked up afresh each time because onStop clears it.
     */
    private void refreshPlaybackState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // Enabled only for this playlist's playback, so a drag here cannot seek a track
                // belonging to another list.
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Bar range and positions both use the service's units, so progress and the
                    // time labels stay on one scale.
                    seekBar.setMax(audioService.getDuration());
                    // Only fills an empty or placeholder title, so an error message set by the
                    // ERROR broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the service reports no position; bar and label then show the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling loop that progressRunnable keeps going
                        // for as long as playback lasts.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Reacts only to user drags. Seeking is sent to the service only when it
                        // plays this playlist; otherwise just the time label follows the thumb.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Shows exactly one of play and pause. A started state counts only when the service plays this
     * playlist, so playback belonging to another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(final boolean started) {
        boolean playing = started && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * statusText is updated even if the view cannot be found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Also forces the time text visible, since a blink tick may have left it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The running flag keeps repeated calls, from the Paused broadcast, a service connection or a
     * playlist load, from posting a second first tick.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.delayMillis);
                timeBlinker.running = true;
            }
        }
    }
    /**
     * Used on Stopped: zeroes the bar and elapsed label but leaves the total time as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Toggles the elapsed-time text between visible and invisible on each tick while paused.
     */
    private DelayedRunner timeBlinker = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run copies the position into bar and
     * label and reposts itself only while isPlaying holds, so pausing or stopping ends the loop. A
     * -1 position is handed to setProgress, which clamps it to the bar's minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour, SHUFFLE keeps the current icon and
     * tints it with themeColor, and any other mode resets icon and accent tint in the default
     * branch and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shufflePlaylist = findViewById(R.id.indicator_shuffle);
        if (shufflePlaylist != null) {
            int newColor = themeAccentColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shufflePlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = themeAccentColor;
                    break;
                case SHUFFLE:
                    newColor = themeColor;
                    break;
                default:
                    shufflePlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shufflePlaylist.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shufflePlaylist.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Reads the effective modes, so the indicators follow stored preferences even before the
     * playlist or service is known.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectivePlaylistMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }
    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * a phone radio for TYPE_RINGTONE. Each failure ends in a long toast. Only a
     * fully valid request reaches SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds go ahead on devices without one.
                        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, its playlist folder and the type go to SetRingtoneService,
                            // which reports back through the RINGTONE_SET or ERROR broadcasts
                            // registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valtavel.roqia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.valtavel.roqia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valtavel.roqia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * descriptor carries id, modes and activity class; the manager saves after expanding and
     * replies with PLAYLIST_EXPANDED, or ERROR with a status, and the expanded reply or an
     * ERROR_EXPANDING status stops the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valtavel.roqia.Audio626272.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626272_PlaylistManager.class);
        Playlist.PlaylistExpander audioPlaylist = new Playlist.PlaylistExpander(this);
        // Uses the same id as the locally built playlist in onCreate.
        audioPlaylist.id = "Audio626272/playlist_0";
        audioPlaylist.type = Playlist.PlaylistType.AUTOMATIC;
        audioPlaylist.playlistMode = getEffectivePlaylistMode();
        audioPlaylist.repeatMode = getEffectiveRepeatMode();
        audioPlaylist.activityClassName = getClass().getName();
        // The descriptor is handed over through the static setter before the service is started,
        // so it is already in place when the EXPAND intent arrives.
        Audio626272_PlaylistManager.setCurrentPlaylist(audioPlaylist.build());
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626272_track_files);
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626272_track_titles);
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626272_track_descriptions);
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626272_track_types);
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.FILENAME", "Audio626272_playlist.json");
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    /**
     * Asks the manager for the saved playlist file, passing maxAgeMillis as its allowed age; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand instead. Callers pass one day (86,400,000 ms) normally and 0
     * when a track info dialog is involved.
     */
    private void loadPlaylistFromManager(final long maxAgeMillis) {
        Intent intent = new Intent("com.valtavel.roqia.Audio626272.PlaylistManager.action.LOAD", null, this,
                Audio626272_PlaylistManager.class);
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.FILENAME", "Audio626272_playlist.json");
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    // Hands the given playlist to the service, keeping the service's current track where it still exists
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // The activity's playlist is compared field by field with the service's; only when
                // they differ is the service's current track carried over below.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the service holds a different playlist it keeps it, and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it still points at the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first by equals, then by case-insensitive uri. Example: current uri
                    // a.mp3 and new items [b.mp3, A.MP3] match at index 1 on the second search.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index kept from the service playlist is applied by position; -1 or an
                    // out-of-range result leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the new playlist's rows show what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }
    /**
     * Background pass over every track that makes cache entries agree with the files on storage
     * and with the service's playback state. It returns true when any entry changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio626272 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean externalStorageMounted = false;
                String state = Environment.getExternalStorageState();
                // Read-only storage is enough here because files are only checked for existence.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageMounted = true;
                }
                // Decides below whether entries still QUEUED are requested again.
                boolean autoDownload = DownloadPolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem activityPlayingItem = null;
                    // When the service plays another playlist, AudioItem.empty() takes the place
                    // of the playing item, and with isSamePlaylist false every PLAYING or
                    // STREAMING entry below is reset.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        activityPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        activityPlayingItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked per track, so the cancel from onStop ends the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameAsPlayingItem = false;
                            if ((activityPlayingItem != null) && (audioItem.uri != null) &&
                                    (activityPlayingItem.uri != null)) {
                                // Both uris are normalized and compared ignoring case, so
                                // different spellings of one address still match the playing item.
                                sameAsPlayingItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(activityPlayingItem.uri));
                            }
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A local entry whose file cannot be found loses its retained
                                // flag.
                                if (cacheItem.isLocal) { // cache item is a local file
                                    boolean validLocalFile = false;
                                    if (externalStorageMounted && (activity.audioCacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File localFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (localFile.exists()) {
                                                validLocalFile = true;
                                            }
                                        }
                                    }
                                    if (!validLocalFile) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded remote entry stays retained while its file
                                    // exists and drops to NONE when it does not; either way the
                                    // list is redrawn.
                                    boolean validLocalFile = false;
                                    if (externalStorageMounted && (activity.audioCacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File localFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (localFile.exists()) {
                                                validLocalFile = true;
                                            }
                                        }
                                    }
                                    if (validLocalFile) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With automatic download on, entries still QUEUED are requested
                                // again, but only for remote tracks that are not live streams.
                                if (autoDownload && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING entry is marked STOPPED unless it is
                                    // the service's current item in this same playlist.
                                    if (!isSamePlaylist || !sameAsPlayingItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state its
                            // entry is left alone.
                            if (isSamePlaylist && sameAsPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else { //audioService == null
                    // Without the service only the storage checks run; playback statuses are not
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isLocal) { // cache item is a local file
                                    boolean validLocalFile = false;
                                    if (externalStorageMounted && (activity.audioCacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File localFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (localFile.exists()) {
                                                validLocalFile = true;
                                            }
                                        }
                                    }
                                    if (!validLocalFile) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validLocalFile = false;
                                    if (externalStorageMounted && (activity.audioCacheService != null)) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File localFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (localFile.exists()) {
                                                validLocalFile = true;
                                            }
                                        }
                                    }
                                    if (validLocalFile) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; a cancelled pass or one without changes leaves the list
            // alone.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Runs once per start, as soon as both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            // Set before execute because doInBackground reads the playlist and both services
            // through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Clears the fields that the track info dialog shows.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626272_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Returns the same activity_000_classes array that onCreate searches for
        // activityClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Navigation to a parent is offered only under the material theme style.
        return themeHelper.isThemeStyle(this, "material");
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Scrolls back to the index saved by saveListScroll in this activity's own preferences; 0 when
     * nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first completely visible row, or 0 when no row is completely visible, with the
     * playlist's player state and current track. commit writes synchronously before returning.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers all receivers with this manager, so they receive only broadcasts sent
        // inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626272_activity_title);
        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id from its own layout rather than one given here.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list view is required: the code below and several handlers use it without a null
        // test.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in the array, whose entries are names relative to the package:
        // com.valtavel.roqia. plus an entry must equal the full class name.
        if (activityClassIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, length = classes.length; i < length; i++) {
                if (className.equals(packageName + classes[i])) {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }
        boolean restoringTrackInfo;
        // After recreation the dialog flags, track info, title and refresh flags come back from
        // the bundle. A pending fetch counts as restoring track info even if the dialog itself was
        // not open.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The requested auto-play track is kept until a playlist and the service are both
            // present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, its pending broadcast will deliver the
        // playlist, so only the menu flags are set here.
        if (!Audio626272_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms. With the track info dialog open or being restored, 0
                // is passed instead.
                long oneDayMillisecs = 24 * 60 * 60 * 1000;
                long maxAgeMillis;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = oneDayMillisecs;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylistFromManager(maxAgeMillis);
            } else {
                // create playlist in this activity
                Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(this);
                // This fixed playlist is built at once from the four parallel resource arrays,
                // marked EXPANDED and shown without any service round trip.
                playlist.id = "Audio626272/playlist_0";
                playlist.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                Resources resources = getResources();
                playlist.setTracks(
                        resources.getStringArray(R.array.Audio626272_track_files),
                        resources.getStringArray(R.array.Audio626272_track_titles),
                        resources.getStringArray(R.array.Audio626272_track_descriptions),
                        resources.getStringArray(R.array.Audio626272_track_types));
                playlist.type = Playlist.PlaylistType.AUTOMATIC;
                playlist.playlistMode = getEffectivePlaylistMode();
                playlist.repeatMode = getEffectiveRepeatMode();
                playlist.activityClassName = getClass().getName();
                this.playlist = playlist.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start reads expandability here; after recreation the flags came from
            // the bundle.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio626272_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with a text colour.
        applyThemeColors(-1);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Starts the cache pass, shows the playlist in the adapter and restores the scroll. With a
     * playlist and a bound service it then handles auto-play: a requested track plays only when
     * the service is stopped, or paused on another playlist, and the request is consumed either
     * way.
     */
    private void refreshPlaylistAdapter() {
        startCacheSync();
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && (!playingThisPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && (!playingThisPlaylist))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * False unless both the service and a playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThisPlaylist;
    }
    /**
     * Binds the playback service, binds the cache service, registers the three local receivers and
     * redraws the controls. Each step checks its own flag, so a start after a stop repeats all of
     * them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.valtavel.roqia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valtavel.roqia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set at once, as bindRequested is, so that onStop also releases a pending binding.
            cacheServiceBound = true;
        }
        // Receivers are created only when null and onStop unregisters and clears them, so none is
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.roqia.broadcast.STATE_CHANGED");
            filter.addAction("com.valtavel.roqia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valtavel.roqia.broadcast.POSITION_CHANGED");
            filter.addAction("com.valtavel.roqia.broadcast.TRACK_CHANGED");
            filter.addAction("com.valtavel.roqia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.roqia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valtavel.roqia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackState();
    }
    /**
     * Saves the playlist unless the manager is already saving or expanding (an expansion saves
     * itself), cancels the cache pass, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio626272_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the pass; doInBackground also checks isCancelled between
            // tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is cleared with serviceBound so the next onStart binds again.
        // A binding still waiting for onServiceConnected is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    /**
     * Hands the playlist over through the manager's static setter, then asks the service to write
     * it to the JSON file; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valtavel.roqia.Audio626272.PlaylistManager.action.SAVE", null, this,
                Audio626272_PlaylistManager.class);
        intent.putExtra("com.valtavel.roqia.PlaylistManager.extra.FILENAME", "Audio626272_playlist.json");
        Audio626272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Ends a details fetch: clears the task and pending item at once, then on the main thread
     * removes progress dialog 3, fills the track info fields and shows dialog 2, whose
     * onPrepareDialog puts them on screen.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Null and the shared empty result, compared by reference, both mean no server
                    // data, so only the title is shown.
                    if ((info == null) || (info == DownloadResult.empty())) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String radioStationName = info.getServerTitle();
                        // With a server title the dialog title becomes the track title, a blank
                        // line and the station name.
                        trackInfoTitle = radioStationName.length() > 0 ? audioItem.title +
                                lineSeparator + lineSeparator + radioStationName : audioItem.title;
                        // A nonzero serverStatus reads as online. The statistics text then has
                        // five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        int statusResId = (info.serverStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastText = getString(statusResId) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Ignores every broadcast unless the service's playlist is this activity's playlist, so
     * playback from another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valtavel.roqia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.valtavel.roqia.extra.STATE");
                intent.getIntExtra("com.valtavel.roqia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the coming track's title and the pause button, with the
                    // elapsed time reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws from the service, which also restarts the once-a-second
                        // position polling.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valtavel.roqia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions pushed by the service update bar and label directly, without
                    // waiting for the polling loop.
                    int position = intent.getIntExtra("com.valtavel.roqia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valtavel.roqia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valtavel.roqia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and a real title is
                // up, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState serviceState = audioService.getState();
                    if ((serviceState == AudioService.PlaybackState.Stopped) && (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valtavel.roqia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valtavel.roqia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valtavel.roqia.extra.ERROR_MESSAGE");
                // The message stays as the title, and refreshPlaybackState will not overwrite it
                // since it is neither empty nor no_track.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's LocalBinder, whose serviceRef leads to the service instance.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            // A paused service restarts the blink, which a fresh start would otherwise not show.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds the same non-empty playlist, the activity adopts
                // the service's instance so both share one index and state. A null or empty
                // service playlist receives this one instead, and a different non-empty playlist
                // is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumeOnPrepared(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeOnPrepared(false);
                }
                if (autoPlayTrack >= 0) {
                    // The same rule as in refreshPlaylistAdapter: playback of this playlist goes on.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn because the effective modes may now come from the service.
            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Opens the shared cache file audio_cache.dat in the service: directly when the service has no
     * cache, with the second flag set when a cache exists without a file name, otherwise after
     * registering and saving the old cache. A per-screen cache file, unless marked not found or
     * already current, is then merged in and deleted by AudioCacheLoader, and the cache pass
     * starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFileName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.openCache(cacheFileName, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.save(cacheService.currentFile);
                            cacheService.openCache(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.openCache(cacheFileName, false);
                }
            }
            String fileName = "Audio626272_cache.dat";
            if (fileName.length() > 0) {
                if (!AudioCacheService.isMarkedNotFound(cacheService, fileName)) {
                    if (!fileName.equals(cacheService.currentFile)) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.valtavel.roqia.extra.FILENAME", fileName);
                        intent.putExtra("com.valtavel.roqia.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }
            // Whichever of this and refreshPlaylistAdapter runs last finds both playlist and cache
            // service and starts the pass.
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavel.roqia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valtavel.roqia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist is installed with the stored
     * modes, synced to the service and shown; a failed load triggers an expansion; an expansion
     * error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist;
            Playlist currentPlaylist;
            if ("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced: true when the service
                // is bound and has no playlist or the same one.
                playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistMode playlistMode = getEffectivePlaylistMode();
                currentPlaylist = Audio626272_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Stored repeat and shuffle choices override whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistMode playlistMode = getEffectivePlaylistMode();
                currentPlaylist = Audio626272_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valtavel.roqia.Audio626272.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valtavel.roqia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the exact enum name; only ERROR_EXPANDING has a reaction here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pins share to the toolbar or removes it, and keeps refresh only when the playlist is
     * expandable, replaying a progress request recorded before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }
    /**
     * Returns true for handled items; anything else, including the shuffle entries, also goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String uriText = "";
                // Share prefers the service's loaded track and its shareable url, then the
                // playlist's current item, then the app name from ActivityTitles.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not used as a shared title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(R.string.no_track))) {
                        uriText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (uriText.length() > 0) {
                            uriText += " ";
                        }
                        uriText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    uriText = buildListeningText(audioItem);
                }
                if (uriText.length() == 0) {
                    String appName = ActivityTitles.getTitle(this, activityClassIndex);
                    uriText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, uriText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list, so
                // restoreListScroll can return to it.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", EVENT_LABEL);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it so
     * getEffectiveRepeatMode returns it from now on. Menu calls pass a null message and show no
     * toast; the indicator button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in themeColor; other values reset to the accent and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatPlaylist = findViewById(R.id.indicator_repeat);
        if (repeatPlaylist != null) {
            int newColor = themeAccentColor;
            switch (repeatMode) {
                case OFF:
                    repeatPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = themeAccentColor;
                    break;
                case ONE_TRACK:
                    repeatPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatPlaylist.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    newColor = themeColor;
                    break;
                default:
                    repeatPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatPlaylist.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatPlaylist.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Changes the mode on both playlists. On SHUFFLE the activity's playlist reshuffles, and the
     * service's playlist copies that order when the sizes match or it has no items, otherwise it
     * shuffles on its own. Example: 10 shuffled entries and 10 service items give a copy; 12
     * service items give a separate shuffle.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean restored = false;
                if ((playlist != null) && (playlist.shuffleOrder != null) &&
                        ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    // A new list is made, so later changes to one order do not alter the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    restored = true;
                }
                if (!restored) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Checks the submenu entries that match the effective modes; a repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode playlistMode = getEffectivePlaylistMode();
                int itemId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Menu item ids carry the track index and group ids the action, as set in
     * onCreateTrackContextMenu; an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 starts a details fetch: showing dialog 3 runs onPrepareDialog, which starts the
        // loader for the pending item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            // With write-settings access already held, only the storage permission remains to
            // check. Otherwise the user is first sent to the system settings screen.
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the chosen track's listening text; an absent item or playlist ends in
                    // a long toast instead.
                    if (shareMenuEnabled) {
                        String uriText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                uriText = buildListeningText(audioItem);
                                if (uriText.length() == 0) {
                                    String appName = ActivityTitles.getTitle(this, activityClassIndex);
                                    uriText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, uriText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play: a PLAY intent for the playback service, carrying track,
                // playlist id, manager prefix, title and a pending intent that reloads the
                // playlist file, is wrapped in a pending intent that goes to the cache service
                // with the download request.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets a new request code, because pending intents
                            // whose intents differ only in extras would otherwise resolve to the
                            // same one.
                            int requestCode = UniqueIdGenerator.nextId();
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.valtavel.roqia.audio.action.PLAY", null, this,
                                    AudioService.class);
                            audioIntent.putExtra("com.valtavel.roqia.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.valtavel.roqia.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.valtavel.roqia.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.valtavel.roqia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626272_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.valtavel.roqia.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio626272_PlaylistManager.createLoadIntent(
                                    this, "Audio626272_playlist.json");
                            int playlistLoadRequestCode = UniqueIdGenerator.nextId();
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
                                    this, playlistLoadRequestCode, playlistLoadIntent, 0);
                            audioIntent.putExtra("com.valtavel.roqia.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    audioIntent, 0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    // Without a bound cache service the same request goes out as a
                                    // DOWNLOAD intent with AUTOPLAY set.
                                    Intent intent = new Intent("com.valtavel.roqia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valtavel.roqia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valtavel.roqia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valtavel.roqia.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only, again limited to remote tracks that are not live streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valtavel.roqia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valtavel.roqia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valtavel.roqia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancel acts only on QUEUED or DOWNLOADING entries and sends FileDownloader the
                // uri, the current time and the cache file name.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.valtavel.roqia.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.valtavel.roqia.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.valtavel.roqia.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.valtavel.roqia.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Both play entries start the track and log a Play event.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
                    break;
                // Pause and stop act only on the service's current track in this same playlist;
                // the pending seek is zeroed and resume after prepare switched off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeOnPrepared(false);
                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeOnPrepared(false);
                            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Play from start: the current track seeks to 0 in the service, and a bound cache
                // service resets its stored progress so a later play starts at the beginning.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean updated = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeOnPrepared(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, without it, through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valtavel.roqia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valtavel.roqia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    /**
     * Remembers the request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50; cancel, back or dismissal clears the
     * request.
     */
    private void requestWriteSettingsAndSet(final int menuItemId, final int trackIndex) {
        pendingRequestCode = menuItemId;
        pendingTrackIndex = trackIndex;
        String permissionRationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valtavel.roqia"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(permissionRationale, listener, cancelListener);
    }
    /**
     * Request code 50 returns from the write-settings screen. The grant is read with
     * canWriteSettings rather than from resultCode, and a remembered request continues to the
     * storage permission check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // return from Settings app
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Second step for ringtone, notification and alarm: without the storage permission it shows
     * the rationale first or asks directly, using the action code 1 to 3 as request code so
     * onRequestPermissionsResult knows which sound to set. With the permission held it sets the
     * sound now and clears the request.
     */
    private void checkPermissionAndSetTrack(int menuItemId, final int trackIndex) {
        pendingRequestCode = menuItemId;
        pendingTrackIndex = trackIndex;
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio626272.this,
                                new String[]{permission},
                                pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(permissionRationale, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        menuItemId);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (menuItemId) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * True for a non-null uri other than the last one loaded; dialog 3 uses it to skip reloading
     * the same live stream page.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastHtml);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause, so restoreListScroll after the next playlist refresh returns to the
        // same row.
        saveListScroll();
        configRetained = false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED expands again,
     * SAVED loads with a one-day age (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio626272_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * A background of -1 keeps the current bar colour; the text colour is passed on to
     * applyThemeColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    /**
     * Managed dialogs: this runs once per id until removeDialog drops it, while onPrepareDialog
     * runs before every showing. Id 2 is the track info dialog, id 3 the indeterminate progress
     * shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info dismissable
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okClickListener).setOnCancelListener(onCancelListener)
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the loader and forgets the pending item,
                        // so a recreated activity does not restart the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio626272.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For dialog 2 each section (artist, album, year, server data, description) is shown only when
     * its text is non-empty. For dialog 3 the fetch for the pending item starts here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: // track info
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // An empty title is replaced by track_has_no_title.
                        if ((title == null) || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // only the description branch restores the saved offset.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams load their page only when the uri differs from lastHtml, and a
                // finished load shows just the item's own data. Other tracks read stream metadata
                // from an asset or a url.
                if (pendingTrackInfoItem != null) {
                    AudioItem audioItem = pendingTrackInfoItem;
                    if (audioItem.type.isLiveStream()) {
                        final AudioItem finalItem = audioItem;
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            HtmlLoader.HtmlLoaderHandler htmlHandler =
                                    new HtmlLoader.HtmlLoaderHandler() {
                                        @Override
                                        public void onFinished(String html) {
                                            // Recorded before posting, so a second request for
                                            // this stream goes straight to showTrackInfo.
                                            lastHtml = finalItem.uri;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showTrackInfo(finalItem, DownloadResult.empty());
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            // A failed page load only closes the progress dialog;
                                            // no track info appears.
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                    }
                                                });
                                            }
                                        }
                                    };
                            HtmlLoader loader = new HtmlLoader(htmlHandler);
                            trackInfoTask = loader;
                            loader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        final AudioItem finalItem = audioItem;
                        pendingTrackInfoItem = audioItem;
                        MetadataStreamReceiver.MetadataStreamReceiverHandler metadataHandler =
                                new MetadataStreamReceiver.MetadataStreamReceiverHandler() {
                                    @Override
                                    public final void onError() {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                    @Override
                                    public final void onMetadata(final DownloadResult info) {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(finalItem, info);
                                                }
                                            });
                                        }
                                    }
                                };
                        if (audioItem.isAsset()) {
                            AssetTrackLoader loader = new AssetTrackLoader(metadataHandler);
                            trackInfoTask = loader;
                            try {
                                String respath = audioItem.uri;
                                // A dialog restored on recreation can come before the playlist.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder audio
                                // and uri a.mp3 give audio/a.mp3.
                                if ((folder != null) && !"".equals(folder)) {
                                    respath = folder + "/" + respath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(respath);
                                loader.execute(afd);
                            } catch (IOException ex) {
                                // An asset that cannot be opened still shows the dialog, with null
                                // metadata so only the title appears.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(finalItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackLoader loader = new UrlTrackLoader(metadataHandler);
                            trackInfoTask = loader;
                            loader.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item the progress dialog is removed right away.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    /**
     * Cancels any details fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * color -1 means take the primary text colour of the toolbar theme. Any other value is used as
     * the colour itself. The accent colour falls back to themeColor when the toolbar theme
     * attribute cannot be resolved.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            themeColor = color;
        } else {
            int resolvedTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resolvedTheme));
            }
        }
        themeAccentColor = themeColor;
        int resolvedTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resolvedTheme),
                    themeColor);
        }
        // Transport buttons and time texts take themeColor; the shuffle and repeat indicators take
        // the accent, which is also their off colour in the indicator methods.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playlistShuffleButton = findViewById(R.id.indicator_shuffle);
        if (playlistShuffleButton != null) {
            playlistShuffleButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playlistRepeatButton = findViewById(R.id.indicator_repeat);
        if (playlistRepeatButton != null) {
            playlistRepeatButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Makes the track current and, with a bound service and a matching adapter row, hands over the
     * playlist and sends PLAY with the index. If the service is not bound the same intent is also
     * used to bind, and the redraw waits for onServiceConnected. Without a service only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setResumeOnPrepared(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.valtavel.roqia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    /**
     * One listener serves both buttons; its which argument tells OK from cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is reused, so rapid toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Request codes 1 to 3 are the action codes from checkPermissionAndSetTrack; a granted first
     * result sets the matching sound for the remembered track. The remembered request is cleared
     * whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the per-track menu: groups 1 to 4 and 6 are the sound, share and info entries, 11 to
     * 13 downloads, 14 play, 16 and 17 pause and stop for the current track, 18 play from start
     * and 19 delete the download. Every item id is the track index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio, matching the check in setRingtoneOrSound.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackId, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                menu.add(11, trackId, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackId, 0, R.string.audio_context_menu_download);
                // Cancel is offered only while the cache reports the track QUEUED or DOWNLOADING.
                CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : null;
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, trackId, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            menu.add(14, trackId, 0, R.string.audio_context_menu_play);
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackId);
            if (current) {
                menu.add(16, trackId, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackId, 0, R.string.audio_context_menu_stop);
            }
            // Play from start needs either the current track or a cache service that can reset
            // stored progress.
            if (current || audioCacheService != null) {
                menu.add(18, trackId, 0, R.string.audio_context_menu_play_from_start);
            }
            if (item != null && audioCacheService != null && audioCacheService.hasEntry(item.uri)) {
                menu.add(19, trackId, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Negative indexes, such as -1, are ignored; any other tap plays the track and logs a Play
     * event.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
    }

    /**
     * Play resumes the playlist's current track, or 0 without a playlist. Previous and next go to
     * the service when it plays this playlist and otherwise only move the local index. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valtavel.roqia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valtavel.roqia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_LABEL);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode mode = getEffectivePlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
