package standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A PCM WAV file (8 or 16 bits) on the phone's storage, as the media scanner and Visualizer
 * stand-ins read it: its length and its samples.
 */
final class WavFile {
    private final File file;
    final int sampleRate;
    private final int frameSize, sampleSize;
    private final long dataOffset, dataLength;

    private WavFile(File file, int sampleRate, int channels, int sampleSize, long dataOffset, long dataLength) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.frameSize = channels * sampleSize;
        this.sampleSize = sampleSize;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    /** The file's format, or null when it is no PCM WAV. */
    static WavFile open(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (in.read(head) < 12 || !"RIFFWAVE".equals(text(head, 0) + text(head, 8)))
                return null;
            byte[] fmt = null;
            byte[] chunk = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                long size = little(chunk, 4, 4);
                if (text(chunk, 0).equals("data")) {
                    if (fmt == null || little(fmt, 0, 2) != 1 || little(fmt, 2, 2) == 0
                            || (little(fmt, 14, 2) != 8 && little(fmt, 14, 2) != 16))
                        return null;
                    return new WavFile(file, (int) little(fmt, 4, 4), (int) little(fmt, 2, 2), (int) little(fmt, 14, 2) / 8,
                            in.getFilePointer(), Math.min(size, in.length() - in.getFilePointer()));
                }
                if (text(chunk, 0).equals("fmt ") && size >= 16) {
                    fmt = new byte[16];
                    in.readFully(fmt);
                    size -= 16;
                }
                in.seek(in.getFilePointer() + size + (size & 1));
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    long durationMs() {
        return dataLength / frameSize * 1000 / sampleRate;
    }

    /** Fills wave with the samples from positionMs on, channels mixed, 8-bit unsigned (128 is silence). */
    void waveform(int positionMs, byte[] wave) throws IOException {
        long start = (long) positionMs * sampleRate / 1000 * frameSize;
        byte[] data = new byte[wave.length * frameSize];
        int read = 0;
        if (start < dataLength)
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(dataOffset + start);
                read = Math.max(0, in.read(data, 0, (int) Math.min(data.length, dataLength - start)));
            }
        int channels = frameSize / sampleSize;
        for (int i = 0; i < wave.length; i++) {
            int sum = 0;
            for (int at = i * frameSize; at < (i + 1) * frameSize && at < read; at += sampleSize)
                sum += sampleSize == 1 ? (data[at] & 0xFF) - 128 : data[at + 1]; // 16 bits: the high byte
            wave[i] = (byte) (sum / channels + 128);
        }
    }

    private static String text(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    private static long little(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = v << 8 | (b[at + i] & 0xFF);
        return v;
    }
}
