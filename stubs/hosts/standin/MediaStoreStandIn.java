package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's media database (MediaStore's audio table; Robolectric's FakeMediaProvider
 * only makes new files and cannot enter the ones already on storage). The media scanner stand-in
 * enters the files it finds; a query lists those whose file still exists.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> audio = new CopyOnWriteArrayList<>();

    /** Enters a file, or updates its entry (keeping its id) when the table has it already. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.Audio.Media.DATA);
        ContentValues row = audio.stream().filter(r -> path.equals(r.getAsString(MediaStore.Audio.Media.DATA)))
                .findFirst().orElse(null);
        if (row == null) {
            row = new ContentValues();
            row.put(MediaStore.Audio.Media._ID, audio.size() + 1);
            audio.add(row);
        }
        row.putAll(values);
        return ContentUris.withAppendedId(uri, row.getAsLong(MediaStore.Audio.Media._ID));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : audio) {
            if (!new File(row.getAsString(MediaStore.Audio.Media.DATA)).exists())
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
