package com.valtavel.roqia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable, since it travels in intents and in the saved instance
 * state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in R.array.Audio626272_track_types ("audio", "live_stream").
     */
    public enum TrackType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "live_stream" (any case) gives LIVE_STREAM; anything else, null included, gives AUDIO.
         */
        public static TrackType fromString(String s) {
            // The input is trimmed, so " Live_Stream " gives LIVE_STREAM, while "live-stream"
            // gives AUDIO.
            if ((s != null) && LIVE_STREAM.name().equalsIgnoreCase(s.trim())) {
                return LIVE_STREAM;
            }
            return AUDIO;
        }
    }

    /**
     * empty() hands out this one instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    /**
     * Artist, album and year start empty; they are filled from the track's metadata when known. A
     * null type counts as AUDIO.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = "";
        this.album = "";
        this.year = "";
        this.type = (type != null) ? type : TrackType.AUDIO;
    }

    /**
     * Reads in exactly the order writeToParcel writes: uri, title, description, artist, album,
     * year, then the type name. Changing one side without the other shifts every field.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its constant name. valueOf throws on a name it does not know, so
        // constant names must match between writer and reader.
        type = TrackType.valueOf(in.readString());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    /**
     * True for an http:// or https:// uri.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a uri with no scheme: a path in the app's assets.
     */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.contains("://");
    }

    /**
     * Only a remote uri means something to the person the track is shared with.
     */
    public boolean hasShareableUrl() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items always hash alike.
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    /**
     * True when both are null, or both have the same uri after normalizeUri, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            // Both null gives true; exactly one null gives false.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * One shared item with every string empty and type AUDIO; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The uri trimmed and without trailing '/', so "http://a/b/" and "http://a/b" compare equal;
     * null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        // Removes every trailing slash, not just one: "x///" becomes "x", and "/" becomes "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
