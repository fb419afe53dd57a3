package com.ixlerel.dev2092.app87824;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is a file name under assets/<folder>/, for the
 * other types it is an http URL. The uri is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The type strings of the track arrays (asset, remote, stream, podcast), in any case. A podcast
     * entry is an RSS feed that PlaylistExpander replaces by its enclosures.
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing type string gives ASSET.
         */
        public static Type parse(String name) {
            String trimmed = name != null ? name.trim() : "";
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * A shared item that is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The uri is a network URL, so it can be shared as a link.
     */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /**
     * Only a remote audio file can be downloaded to the cache; a live stream or a feed cannot.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * Same uri, type and title. False for null.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null
                && equal(uri, other.uri)
                && type == other.type
                && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
