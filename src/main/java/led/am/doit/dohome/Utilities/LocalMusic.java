/*
 * Lists the audio files in the external MediaStore as LocalTrack objects, one per row, in whatever
 * order the provider returns them, since the query gives no sort.
 */
package led.am.doit.dohome.Utilities;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's audio files, from MediaStore.
 */
public class LocalMusic {
    private final Activity activity;

    public LocalMusic(Activity activity) {
        this.activity = activity;
    }

    public List<LocalTrack> getLocalSongs() {
        List<LocalTrack> tracks = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        // The query has no selection and no sort. try-with-resources closes the cursor, and a null
        // cursor skips the loop and gives an empty list.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
            while (c != null && c.moveToNext())
                tracks.add(new LocalTrack(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
        }
        return tracks;
    }
}
