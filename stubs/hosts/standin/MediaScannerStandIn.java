package standin;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's media scanner (Robolectric's only notes the paths). scanFile looks in
 * each path, folders included, for audio files (PCM WAV) and enters each in the media table
 * (MediaStoreStandIn) with the title from the file's name, the duration from its header and the
 * artist unknown, as the phone shows them; it tells Robolectric's media player that duration. As a
 * phone does, it answers a moment later, on the main looper's clock: the listener is called once for
 * each path.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    /** How long a scan takes, in ms of the main looper's clock. */
    private static final long SCAN_TIME = 200;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ContentProvider media;
            try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY)) {
                media = client == null ? null : client.getLocalContentProvider();
            }
            MediaStoreStandIn table = media instanceof MediaStoreStandIn ? (MediaStoreStandIn) media
                    : Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
            for (String path : paths) {
                Uri uri = null;
                for (File file : files(new File(path))) {
                    WavFile wav = WavFile.open(file);
                    if (wav == null)
                        continue;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Audio.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
                    values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
                    values.put(MediaStore.Audio.Media.DURATION, wav.durationMs());
                    uri = table.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                            new ShadowMediaPlayer.MediaInfo((int) wav.durationMs(), 0));
                }
                if (callback != null)
                    callback.onScanCompleted(path, uri);
            }
        }, SCAN_TIME);
    }

    /** The file itself, or the files under the folder, by name. */
    private static List<File> files(File path) {
        try (Stream<Path> walk = Files.walk(path.toPath())) {
            return walk.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }
}
