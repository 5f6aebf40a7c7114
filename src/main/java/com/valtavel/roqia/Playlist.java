/*
 * Keeps a list of AudioItem with a current index and moves between tracks through playOrder, which
 * gives either list order or a shuffle order rebuilt on demand. PlaylistExpander builds the items
 * on a worker thread under a cancellable state machine. PlaylistLoader saves and loads the whole
 * playlist as JSON in app-private storage, with a static cache of parsed files keyed by filename
 * and checked against lastModified. The Playlist(loader, context) constructor copies a loaded
 * playlist's lists, so changes to the result leave the cached object alone.
 */
package com.valtavel.roqia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current track, and the modes that decide which track comes
 * next. Built by a {@link PlaylistExpander} from the track arrays, or read back from its JSON file
 * by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Who moves to another track: MANUAL is the user's previous/next, AUTOMATIC the playback
     * service at a track's end, where the repeat mode applies.
     */
    public enum TrackAdvance {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public PlaylistType type;
    public String title;
    public String folder;
    public String source;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    /**
     * Starts empty. setTracks, expand and copyFrom replace it with new lists instead of editing
     * the old one.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order SHUFFLE mode plays them; null until shuffled. */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public int version;
    public String name;
    public String author;
    public String description;
    public String comment;

    /**
     * Can go stale when items change. The getters check it again, so an index beyond the list
     * reads as -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the loader read. The context is not kept.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // With nothing loaded, e.g. after a cancelled or failed load, the playlist keeps its
        // defaults: no items, SEQUENTIAL, OFF and no current track.
        if (loader.playlist != null) {
            copyFrom(loader.playlist);
        }
    }

    // Lists are copied, so changing this playlist's order never changes the source's (the
    // loader's cached playlist among them). The items themselves are shared.
    private void copyFrom(Playlist source) {
        id = source.id;
        type = source.type;
        title = source.title;
        folder = source.folder;
        this.source = source.source;
        playlistMode = source.playlistMode;
        repeatMode = source.repeatMode;
        activityClassName = source.activityClassName;
        items = new ArrayList<>(source.items);
        shuffleOrder = (source.shuffleOrder != null) ? new ArrayList<>(source.shuffleOrder) : null;
        playerState = source.playerState;
        version = source.version;
        name = source.name;
        author = source.author;
        description = source.description;
        comment = source.comment;
        currentIndex = source.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null off the end of the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null off the end of the list.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An index off the list clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check comes first, so asking about -1 when there is no current track does not
        // answer true.
        return (index != -1) && (index == getCurrentIndex());
    }

    /**
     * Null when there is no current track.
     */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track in the play order; with no current track, to the first. A MANUAL
     * advance wraps after the last track. An AUTOMATIC one follows the repeat mode: OFF ends the
     * list after its last track, ALL_TRACKS wraps, ONE_TRACK stays on the current track.
     *
     * @return false when the list ended (or is empty); the current index is then unchanged
     */
    public boolean next(TrackAdvance advance) {
        int size = size();
        if (size == 0) {
            return false;
        }
        int current = getCurrentIndex();
        boolean automatic = advance == TrackAdvance.AUTOMATIC;
        // ONE_TRACK holds only on an automatic advance with a current track. A manual next still
        // moves on, and with no current track the list starts from the beginning.
        if (automatic && (current != -1) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track (or one missing from the order) the position is -1, so the
        // first of the order follows.
        int position = (current == -1) ? -1 : order.indexOf(current);
        int nextPosition = position + 1;
        // Example: size 3, order [2,0,1], current 1 at position 2, so nextPosition 3 passes the
        // end. AUTOMATIC with OFF returns false; otherwise the order wraps to its first entry,
        // index 2.
        if (nextPosition >= size) {
            if (automatic && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            nextPosition = 0;
        }
        // Stores the track index read from the order, not the position. In SEQUENTIAL mode the two
        // are equal.
        currentIndex = order.get(nextPosition);
        return true;
    }

    /**
     * Moves to the previous track in the play order, wrapping from the first to the last; with no
     * current track, to the last.
     *
     * @return false only for an empty list
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int current = getCurrentIndex();
        List<Integer> order = playOrder();
        int position = (current == -1) ? -1 : order.indexOf(current);
        // Position 0 or -1 wraps to the last position. Example: SHUFFLE order [2,0,1] with current
        // 2 (position 0) moves to index 1.
        int previousPosition = (position <= 0) ? size - 1 : position - 1;
        currentIndex = order.get(previousPosition);
        return true;
    }

    /**
     * A new random order of all the tracks for SHUFFLE mode.
     */
    public void shuffle() {
        List<Integer> order = identityOrder();
        // Shuffles a fresh list of 0 to size-1, so every index appears exactly once.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // In SHUFFLE mode the shuffle order, made anew when missing or not matching the items;
    // otherwise the list order.
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // Only the size is checked. An order of the right length is kept as it is, while one
            // shorter or longer than the items, e.g. after a track was added, is rebuilt.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new list on every call, so a change to it is not kept anywhere.
        return identityOrder();
    }

    private List<Integer> identityOrder() {
        int size = size();
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Two playlists are the same when their ids are; null is never the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists that both have a null id count as the same.
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Forgets what the loaders parsed, so the next load reads its file again.
     */
    public static void clearCache() {
        PlaylistLoader.clearParsed();
    }

    /**
     * Building the playlist may need the network, so it is expanded by the playlist manager only
     * while the device is connected; otherwise the screen builds it itself.
     */
    public static boolean isExpandable(Context context) {
        // The context argument is not used. The answer comes from NetworkChecker's own context, so
        // it is false before NetworkChecker.init.
        return NetworkChecker.isConnected();
    }

    /**
     * Builds a playlist's items from the four parallel track arrays (entry i of each describes
     * track i). It runs on a worker thread and may be cancelled from the main thread.
     */
    public static class PlaylistExpander extends Playlist {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        /**
         * volatile, so the worker sees a cancel from the main thread between items without taking
         * the lock.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * The context is not kept.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        /**
         * Replaces the items with one per entry of files. A missing title or description gives
         * "", a missing type AUDIO.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> tracks = new ArrayList<>();
            // A null files array gives no tracks. The other arrays may be shorter or null, and
            // entry fills the gaps with "".
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                tracks.add(makeItem(i, files, titles, descriptions, types));
            }
            items = tracks;
        }

        /**
         * Builds the items as setTracks does, moving through RUNNING to EXPANDED. When cancelled
         * (before or between items) it stops with the items unchanged and the state CANCELLED.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // start refuses once cancel has come, so an expander cancelled beforehand never enters
            // RUNNING and builds nothing.
            if (!start()) {
                return this;
            }
            List<AudioItem> tracks = new ArrayList<>();
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                // Checked before each item. The items built so far are then dropped and items
                // keeps its previous list.
                if (isCancelled()) {
                    return this;
                }
                tracks.add(makeItem(i, files, titles, descriptions, types));
            }
            items = tracks;
            // finish moves to EXPANDED only from RUNNING. A cancel that lands after the last item
            // therefore leaves the state CANCELLED even though the new items were kept.
            finish();
            return this;
        }

        /**
         * A plain playlist with this one's fields; with no tracks set, the empty shell.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // copyFrom gives the built playlist its own lists, so a later setTracks on this
            // expander replaces its items without touching the built one.
            playlist.copyFrom(this);
            return playlist;
        }

        // The state moves under this lock, so a cancel from the main thread is never overwritten
        // by RUNNING or EXPANDED.
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            // An unsynchronized read, which works because state is volatile.
            return state == ExpanderState.CANCELLED;
        }

        private synchronized boolean start() {
            if (state == ExpanderState.CANCELLED) {
                return false;
            }
            state = ExpanderState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.EXPANDED;
            }
        }

        private static AudioItem makeItem(int i, String[] files, String[] titles, String[] descriptions, String[] types) {
            // files[i] is passed on unchanged, so a null file name gives an item with a null uri.
            return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.fromString(entry(types, i)));
        }

        private static String entry(String[] values, int i) {
            // Example: with titles of length 2 and three files, track 2 gets "".
            return ((values != null) && (i < values.length) && (values[i] != null)) ? values[i] : "";
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. The manager sets state to
     * CANCELLED from the main thread while a load runs on its worker thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            NOT_FOUND,
            LOADED,
            CANCELLED
        }

        /**
         * volatile for the same reason as the expander's state: load reads it on the worker while
         * the main thread cancels.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the loaded file was saved, or when save last wrote it. */
        public long savedTimeMillis;

        // What load read, or what save writes.
        Playlist playlist;

        // The last parse of each file, valid while the file's lastModified is unchanged, so an
        // unchanged file is not parsed again. The cached playlists are only ever copied from.
        private static final Map<String, Parsed> parsedFiles = new HashMap<>();

        /**
         * Pairs the file's lastModified at parse time with what was parsed. The map key is the
         * filename.
         */
        private static final class Parsed {
            final long lastModified;
            final long savedTimeMillis;
            final Playlist playlist;

            Parsed(long lastModified, long savedTimeMillis, Playlist playlist) {
                this.lastModified = lastModified;
                this.savedTimeMillis = savedTimeMillis;
                this.playlist = playlist;
            }
        }

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist saved under filename. Ends LOADED, or returns early when cancelled.
         *
         * @throws FileNotFoundException when there is no such file (the state is then NOT_FOUND)
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            // start refuses once cancel has come, so a load cancelled before it began returns at
            // once with nothing read and the state still CANCELLED.
            if (!start()) {
                return;
            }
            // getFileStreamPath only builds the path. lastModified is read before the file is
            // opened, so the cache entry records the time of the version about to be read.
            File file = context.getFileStreamPath(filename);
            long lastModified = file.lastModified();
            Parsed parsed;
            synchronized (parsedFiles) {
                parsed = parsedFiles.get(filename);
            }
            // lastModified is 0 for a missing file, which the read below then reports.
            if ((parsed == null) || (lastModified == 0) || (parsed.lastModified != lastModified)) {
                String text;
                try {
                    text = readAll(context.openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // NOT_FOUND is set only when not cancelled, and the exception is rethrown, so
                    // the caller sees it either way.
                    setStateUnlessCancelled(LoaderState.NOT_FOUND);
                    throw e;
                }
                // A cancel after the read skips parsing and caching, and leaves playlist and
                // savedTimeMillis as they were.
                if (isCancelled()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    // A missing savedTimeMillis reads as 0. An unknown enum name makes valueOf
                    // throw IllegalArgumentException, which becomes the IOException below with the
                    // cause kept.
                    parsed = new Parsed(lastModified, json.optLong("savedTimeMillis", 0), fromJson(json));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("Not a saved playlist: " + filename, e);
                }
                synchronized (parsedFiles) {
                    // Two loaders that parse the same file at once both put, and the last put
                    // wins.
                    parsedFiles.put(filename, parsed);
                }
            }
            // The cached object itself is stored here, not a copy. The Playlist(loader, context)
            // constructor copies its lists.
            playlist = parsed.playlist;
            savedTimeMillis = parsed.savedTimeMillis;
            // Also reached on a cache hit that never opened the file, so LOADED does not mean the
            // file was read this time.
            setStateUnlessCancelled(LoaderState.LOADED);
        }

        /**
         * Writes the playlist under filename (private to the app), with savedTimeMillis set to
         * now.
         */
        public void save(Context context, String filename) throws IOException {
            // Set before writing, so this loader reports the new time even if the write then
            // fails.
            savedTimeMillis = System.currentTimeMillis();
            byte[] bytes;
            try {
                bytes = toJson(playlist, savedTimeMillis).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist: " + filename, e);
            }
            // MODE_PRIVATE overwrites the whole file rather than appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // A write within the clock's resolution may leave lastModified as it was.
            synchronized (parsedFiles) {
                // Removing the entry makes the next load parse the file again, whatever its
                // lastModified says.
                parsedFiles.remove(filename);
            }
        }

        /**
         * The cache is static, so this clears it for every loader, not just one.
         */
        static void clearParsed() {
            synchronized (parsedFiles) {
                parsedFiles.clear();
            }
        }

        // The state moves under this lock, so a cancel from the main thread is never overwritten.
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void setStateUnlessCancelled(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match the encoding save writes.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        // The player state is not written: a loaded playlist is not playing.
        private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
            JSONObject json = new JSONObject();
            // put removes the key for a null value; reading treats a missing key as null.
            json.put("savedTimeMillis", savedTimeMillis);
            json.put("id", playlist.id);
            json.put("type", nameOf(playlist.type));
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("playlistMode", nameOf(playlist.playlistMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("activityClassName", playlist.activityClassName);
            json.put("version", playlist.version);
            json.put("name", playlist.name);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("comment", playlist.comment);
            // Written through getCurrentIndex, so a stale index is stored as -1.
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", nameOf(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            // Left out when null. fromJson then leaves shuffleOrder null, and playOrder builds one
            // on demand.
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
                json.put("shuffleOrder", order);
            }
            return json;
        }

        /**
         * @throws IllegalArgumentException for an enum name that this version does not know
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            String type = string(json, "type");
            // Unlike playlistMode and repeatMode, which keep their defaults, a missing type gives
            // null.
            playlist.type = (type != null) ? PlaylistType.valueOf(type) : null;
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.source = string(json, "source");
            String playlistMode = string(json, "playlistMode");
            if (playlistMode != null) {
                playlist.playlistMode = PlaylistMode.valueOf(playlistMode);
            }
            String repeatMode = string(json, "repeatMode");
            if (repeatMode != null) {
                playlist.repeatMode = RepeatMode.valueOf(repeatMode);
            }
            playlist.activityClassName = string(json, "activityClassName");
            playlist.version = json.optInt("version", 0);
            playlist.name = string(json, "name");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.comment = string(json, "comment");
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                            string(itemJson, "description"), AudioItem.TrackType.fromString(string(itemJson, "type")));
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.year = string(itemJson, "year");
                    playlist.items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                List<Integer> shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    // getInt throws JSONException for an entry that is not a number, and load
                    // reports that as not a saved playlist.
                    shuffleOrder.add(order.getInt(i));
                }
                playlist.shuffleOrder = shuffleOrder;
            }
            // Set after the items are filled, because setCurrentIndex checks against them. An
            // index past the end becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key and for JSON null, so both read as Java null.
            // getString turns other values into strings, so a numeric year 1999 reads as "1999".
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }
    }
}
