package com.alneRia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its source, from the screen's track types array, says what it is.
 */
public class AudioItem implements Parcelable {
    enum Source {
        ASSET, REMOTE, LIVE, PODCAST;

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * A track types array entry: "asset", "remote", "live" or "podcast".
         */
        static Source of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    final String uri;
    final String title;
    final String description;
    final Source source;
    String album;
    String artist;
    String year;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem none() {
        return NONE;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files and live streams are played from the network.
     */
    boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /**
     * Only a network address is worth sharing; an asset's name means nothing outside the app.
     */
    boolean showUri() {
        return isRemote();
    }

    boolean isSameItem(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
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
