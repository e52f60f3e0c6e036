/*
 * Carries one playlist entry's uri, display texts, tag fields and kind between components as a
 * Parcelable. Identity goes by uri and title rather than by object, so an entry still matches
 * after the list is rebuilt; an item without a uri matches nothing, not even itself.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One row of a playlist: a bundled, remote or live track, or a podcast feed not yet expanded. */
public class AudioItem implements Parcelable {

    /** The kinds of entry a screen's track types array names, by these constant names. */
    enum TrackType {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        /** An RSS 2.0 feed; expanding the playlist puts its episodes in its place. */
        PODCAST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    /**
     * artist, album and year are not set by the constructor; they stay null until assigned and
     * travel through the parcel with the other fields.
     */
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri, which no other item matches. */
    static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    static boolean isSameTrack(AudioItem item, AudioItem other) {
        // A null item is never the same track as anything, even another null.
        return item != null && item.matches(other);
    }

    /** The same track: same uri and title, though perhaps another object after a reload. */
    boolean matches(AudioItem other) {
        // Example: two items with the same uri but titles a and b do not match, while null titles
        // on both sides do, through TextUtils.equals.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded; live streams and bundled files cannot. */
    boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** A web address, which is worth showing and sharing with the title. */
    boolean isWebUri() {
        return uri != null && UrlHelper.isWebUri(Uri.parse(uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All seven fields go out as one string array in a fixed order, with the type by enum
        // name; createFromParcel reads the same indexes, so both must change together.
        out.writeStringArray(new String[] {uri, title, description, artist, album, year,
                type == null ? null : type.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            AudioItem item = new AudioItem(f[0], f[1], f[2], f[6] == null ? null : TrackType.valueOf(f[6]));
            item.artist = f[3];
            item.album = f[4];
            item.year = f[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
