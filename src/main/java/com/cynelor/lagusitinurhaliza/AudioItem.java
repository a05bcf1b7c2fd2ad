/*
 * Describes one playlist track (title, description, URI, source kind and optional album, artist
 * and year) and carries it between components as a Parcelable. Equality compares URI, title and
 * kind, while the hash uses the URI alone, so equal items always hash alike. AudioService opens
 * ASSET items from the assets and other items from a cached download or as a stream.
 */
package com.cynelor.lagusitinurhaliza;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** Where a track comes from, named by the values of R.array.Audio569846_track_types. */
    enum Kind {
        ASSET, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        /** "asset" and "live" name those kinds; anything else is a remote file. */
        static Kind fromType(String type) {
            if ("asset".equalsIgnoreCase(type)) return ASSET;
            if ("live".equalsIgnoreCase(type)) return LIVE;
            return REMOTE;
        }
    }

    /**
     * One shared placeholder; its fields are mutable, so a change to it is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.REMOTE);

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String year;
    Kind kind;

    AudioItem(String title, String description, String uri, Kind kind) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.kind = kind;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /** A remote file that is not live. */
    boolean isDownloadable() {
        return kind == Kind.REMOTE && hasUri();
    }

    boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    /** Trimmed, without trailing slashes; null gives "". */
    static String normalizeUri(String uri) {
        if (uri == null) return "";
        String s = uri.trim();
        // Example: "  radio/stream// " is trimmed to "radio/stream//", then both trailing slashes
        // drop, giving "radio/stream".
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; kind travels as its enum name and is
        // rebuilt with valueOf.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(kind.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings fill title,
            // description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Kind.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
