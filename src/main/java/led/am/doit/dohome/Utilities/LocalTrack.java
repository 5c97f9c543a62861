/*
 * An immutable value for one audio file that can be passed in Intents and Bundles as a Parcelable.
 * writeToParcel and CREATOR must agree on the same field order: four strings, then one long.
 */
package led.am.doit.dohome.Utilities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio file on the phone, as MediaStore lists it.
 */
public class LocalTrack implements Parcelable {
    private final String id;
    private final String title;
    private final String artist;
    private final String path;
    private final long duration;

    public LocalTrack(String id, String title, String artist, String path, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    /** ms */
    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        // The track holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeLong(duration);
    }

    public static final Creator<LocalTrack> CREATOR = new Creator<LocalTrack>() {
        @Override
        public LocalTrack createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads match the write order: id,
            // title, artist, path, then duration. Changing the order on only one side would put
            // each value in the wrong field.
            return new LocalTrack(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
        }

        @Override
        public LocalTrack[] newArray(int size) {
            // The platform uses this when it unparcels an array of tracks.
            return new LocalTrack[size];
        }
    };
}
