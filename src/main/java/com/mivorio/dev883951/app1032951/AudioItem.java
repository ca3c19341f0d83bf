/*
 * Describes one playlist track and moves it between components as a Parcelable. Both the
 * constructor and the unparcelling path pass text through text(), so null strings become "", and a
 * null stream falls back to FILE. The Stream kind alone decides the asset, download and share
 * flags. writeToParcel and CREATOR must handle the seven fields in the same order.
 */
package com.mivorio.dev883951.app1032951;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The text fields are never null ("" when unknown), and stream says
 * where the uri points: an asset under the playlist folder, a remote file, a live stream or a
 * podcast feed that expansion turns into file tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of source behind the uri, named in the resource arrays as "asset", "file", "stream"
     * and "podcast".
     */
    public enum Stream {
        ASSET, FILE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Maps a track type string of the resource arrays to its stream kind. An unknown type
         * throws IllegalArgumentException.
         */
        static Stream fromType(final String type) {
            // Matching is exact and case-sensitive, so "Stream" or "live" throws.
            if ("asset".equals(type)) return ASSET;
            if ("file".equals(type)) return FILE;
            if ("stream".equals(type)) return LIVE;
            if ("podcast".equals(type)) return FEED;
            throw new IllegalArgumentException("Unknown track type: " + type);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Stream.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * These are not constructor parameters; they are filled after construction, with "" meaning
     * unknown.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Stream stream;

    public AudioItem(final String uri, final String title, final String description,
                     final Stream stream) {
        this.uri = text(uri);
        this.title = text(title);
        this.description = text(description);
        this.stream = stream != null ? stream : Stream.FILE;
    }

    private static String text(final String value) {
        return value != null ? value : "";
    }

    /**
     * The placeholder for "no current item": its uri is empty, and every real item has one, so
     * it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return stream == Stream.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isDownloadable() {
        return stream == Stream.FILE;
    }

    /** Remote files and live streams have a uri worth sharing; assets and feeds do not. */
    public boolean isShareable() {
        return stream == Stream.FILE || stream == Stream.LIVE;
    }

    /** Same uri and title; false for null. */
    public boolean isSameAs(final AudioItem other) {
        // Description, artist and stream are not compared, so two entries with one URL and title
        // match even when their kinds differ.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Null-safe form of isSameAs: false when either item is null. */
    public static boolean isSameTrack(final AudioItem first, final AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum name is written, so the reader must know every constant; Stream.valueOf throws
        // on an unknown name.
        dest.writeString(stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final String uri = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String artist = in.readString();
            final String album = in.readString();
            final String year = in.readString();
            // Read in write order with the stream last. The constructor cleans the first three
            // strings, and text() cleans the other three.
            final AudioItem item = new AudioItem(uri, title, description,
                    Stream.valueOf(in.readString()));
            item.artist = text(artist);
            item.album = text(album);
            item.year = text(year);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
