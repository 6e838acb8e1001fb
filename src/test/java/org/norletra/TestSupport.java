/*
 * Helpers the Robolectric tests share: advance the paused main looper's clock, find a fragment by
 * type, build paths in the app folder, register a file with the MediaPlayer shadow, and write or
 * check WAV files. writeWav and readWav are not a round trip: writeWav puts a LIST chunk before
 * data, which readWav rejects, so readWav is only for files the app writes itself.
 */
package org.norletra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/** What the tests share: the main looper's clock, the app folder and WAV files. */
public class TestSupport {

    public static void idle(long millis) {
        // Runs every main-looper task due within the given time and moves the clock forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first added fragment of the type, or null when none matches.
     */
    public static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    public static File appFile(String name) {
        // Mirrors the app folder, named after the application package, under external storage,
        // creating it if needed.
        File file = new File(Environment.getExternalStorageDirectory(), "com.mytech.funnybsq/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Lets the host's MediaPlayer play the file for the given time. */
    public static void playable(File file, int millis) {
        // Without media info registered for the path, the shadow MediaPlayer cannot prepare the
        // file; the second value is a preparation delay of zero milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** A mono 16-bit tone, with an extra chunk before "data" as a TTS engine may write. */
    public static void writeWav(File file, int sampleRate, int samples) throws IOException {
        // Size: 12 RIFF bytes + 24 fmt bytes + 12 LIST bytes + 8 data header bytes = 56, plus 2
        // bytes per sample; the RIFF size leaves out the first 8 bytes, giving 48 + data.
        ByteBuffer wav = ByteBuffer.allocate(56 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(48 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("LIST".getBytes()).putInt(4).putInt(0)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000 of 32767; at 22050 Hz one period spans about 50
            // samples.
            wav.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / sampleRate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }

    /** The sample rate and sample count of a plain 44-byte-header WAV, as the app writes them. */
    public static int[] readWav(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The file must carry the expected tag words at offsets 0, 8 and 36, and the data size
            // at 40 must equal the file length minus 44, so any extra chunk or truncated file
            // fails.
            if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157 || wav.getInt(36) != 0x61746164
                    || wav.getInt(40) != in.length() - 44) {
                throw new IOException("not a WAV file: " + file);
            }
            // The sample rate is read at offset 24 and the count is data bytes / 2, which holds
            // for 16-bit mono; e.g. 88200 data bytes give 44100 samples.
            return new int[]{wav.getInt(24), wav.getInt(40) / 2};
        }
    }
}
