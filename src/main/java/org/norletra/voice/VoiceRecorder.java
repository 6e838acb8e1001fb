/*
 * Records 16-bit mono PCM at 44100 Hz from the microphone into input.wav on a background thread,
 * runs it through the native SoundStretch library into output.wav, plays that with a MediaPlayer
 * and renames it when saved. The context, the singleton, the playback callback and the player are
 * static, so setContext or getInstance must run before any file method, and setPlaybackCallback
 * before a playback completes. startRecording and stopRecording work as a pair: clearing the
 * recording flag ends the writer loop, and join waits for the header before the recorder is
 * released.
 */
package org.norletra.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.norletra.jni.SoundStretch;

/**
 * Records the microphone into input.wav, plays it back changed through SoundStretch as output.wav
 * and saves that under a preset's name; all of them live in the app folder on external storage.
 */
public class VoiceRecorder {

    private static final String TAG = VoiceRecorder.class.getSimpleName();
    private static final int SAMPLE_RATE = 44100;
    /**
     * A canonical PCM header: RIFF, fmt and data chunk headers back to back with nothing between
     * them.
     */
    private static final int WAV_HEADER_SIZE = 44;

    static {
        // Loads the native library behind SoundStretch when the class is first used, before any
        // process call.
        System.loadLibrary("soundstretch");
    }

    public interface PlaybackCallback {
        void onPlaybackComplete();
    }

    private static Context context;
    private static VoiceRecorder instance;
    private static PlaybackCallback playbackCallback;
    private static MediaPlayer player;

    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording = false;

    /**
     * Replaces the stored context unconditionally, unlike getInstance, which keeps the first
     * context it sees.
     */
    public static void setContext(Context context) {
        VoiceRecorder.context = context;
    }

    public static VoiceRecorder getInstance(Context context) {
        if (VoiceRecorder.context == null) {
            setContext(context);
        }
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    public static void setPlaybackCallback(PlaybackCallback callback) {
        playbackCallback = callback;
    }

    /**
     * Every file sits directly in <external storage>/<package name>/, which is created on each
     * call if missing; needs the static context to be set.
     */
    private static File appFile(String name) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + context.getPackageName() + "/");
        folder.mkdirs();
        return new File(folder, name);
    }

    public void startRecording() {
        // The minimum buffer size is both the AudioRecord's internal buffer and the size of every
        // read.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final File input = appFile("input.wav");
        // The flag is set before the thread starts, so the writer loop cannot find it false and
        // quit at once.
        recording = true;
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeRecording(input, new byte[bufferSize]);
            }
        });
        recordThread.start();
    }

    /**
     * Writes what the microphone gives until recording stops, then the WAV header in front of it.
     */
    private void writeRecording(File input, byte[] buffer) {
        try {
            RandomAccessFile out = new RandomAccessFile(input, "rw");
            // Truncates any earlier recording, then reserves 44 zero bytes so the samples start
            // right after where the header goes.
            out.setLength(0);
            out.write(new byte[WAV_HEADER_SIZE]);
            // Runs until stopRecording clears the volatile flag; reads that return zero or an
            // error code write nothing.
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Example: one second is 44100 samples × 2 bytes = 88200 data bytes, so the file is
            // 88244 bytes long.
            int dataSize = (int) out.length() - WAV_HEADER_SIZE;
            out.seek(0);
            // Fields in order: RIFF size 36 + data, a 16-byte fmt chunk, format 1 (PCM), 1
            // channel, 44100 Hz, byte rate 44100 × 2 = 88200, block align 2, 16 bits, then the
            // data size.
            out.write(ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(dataSize).array());
            out.close();
        } catch (IOException e) {
            // The error is only logged; stopRecording still returns once the thread ends.
            Log.e(TAG, "cannot write " + input, e);
        }
    }

    public void stopRecording() {
        recording = false;
        try {
            // Waits for the writer to finish the header before the recorder it reads from is
            // stopped and released.
            recordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the recorder is still stopped and released afterwards.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
    }

    /**
     * Tempo and rate are percent changes and pitch is in semitones, 0 leaving each as recorded.
     * Returns false when there is no recording or the changed copy cannot be played.
     */
    public boolean playRecording(float tempo, float pitch, float rate) {
        File input = appFile("input.wav");
        if (!input.exists()) {
            return false;
        }
        File output = appFile("output.wav");
        SoundStretch soundStretch = new SoundStretch();
        // output.wav is rebuilt from input.wav on every call, so new slider values apply on the
        // next play; the SoundStretch object is deleted as soon as processing returns.
        soundStretch.process(input.getAbsolutePath(), output.getAbsolutePath(), tempo, pitch, rate);
        soundStretch.delete();

        // Releases any earlier player first, so only one player exists in the static field at a
        // time.
        stopPlayback();
        player = new MediaPlayer();
        try {
            player.setDataSource(output.getAbsolutePath());
            player.prepare();
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + output, e);
            // Releases the player that failed to prepare before reporting failure.
            stopPlayback();
            return false;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Clears the player before the callback runs; setPlaybackCallback must have been
                // called before playback ends.
                stopPlayback();
                playbackCallback.onPlaybackComplete();
            }
        });
        player.start();
        return true;
    }

    /**
     * Does nothing when there is no player; release also ends a playback in progress.
     */
    public static void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Moves output.wav to a file named with the preset and the time, and returns its path; null
     * when there is nothing to save.
     */
    public String renameRecording(String presetName) {
        File output = appFile("output.wav");
        if (!output.exists()) {
            return null;
        }
        // The name is the preset name followed directly by the time in yyyyMMdd_HHmmss form, so
        // each save within a different second gets its own file.
        File saved = appFile(presetName + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".wav");
        output.renameTo(saved);
        return saved.getAbsolutePath();
    }
}
