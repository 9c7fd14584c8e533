package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset name (relative to the playlist folder) or a URL, and is
 * also the cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The code is its track type in the _types arrays and saved files.
     */
    public enum Source {
        ASSET("asset"), REMOTE("remote"), LIVE("live");

        final String code;

        Source(String code) {
            this.code = code;
        }

        /**
         * An unknown code is taken as a bundled asset.
         */
        static Source of(String code) {
            for (Source source : values()) {
                if (source.code.equals(code)) {
                    return source;
                }
            }
            return ASSET;
        }

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.extra = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String uri;
    String title;
    String description;
    String artist;
    String album;
    /** The year. */
    String extra;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The non-null item that matches no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && a.matches(b);
    }

    /**
     * Same uri and title.
     */
    boolean matches(AudioItem other) {
        return (other != null) && (this.uri != null) && this.uri.equals(other.uri) && TextUtils.equals(this.title, other.title);
    }

    /**
     * Bundled in the assets.
     */
    boolean isLocal() {
        return this.source == Source.ASSET;
    }

    boolean isDownloadable() {
        return this.source == Source.REMOTE;
    }

    /**
     * The uri is a public link.
     */
    boolean isShareable() {
        return this.source != Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.source.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.extra);
    }
}
