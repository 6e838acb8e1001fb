/*
 * Keeps one lazily built TextToSpeech engine that writes text into input.wav in the app folder on
 * external storage, and hands a play request to the fragment on the main thread when an utterance
 * is done. The first startSynthesis call creates the engine and synthesizes only from its init
 * callback; later calls synthesize at once on the same engine. destroy, also reached through
 * markForReinit, shuts the engine down so the next call builds a fresh one. isTextChanged keeps
 * its own memory of the last text, apart from synthesis.
 */
package org.norletra.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;

import org.norletra.fragment.DesignFragment;

/**
 * Turns text into the recorder's input.wav with Android's TextToSpeech; once the file is written the
 * fragment plays it, so the text is heard in the chosen voice.
 */
public class SpeechSynthesis {

    private static final String TAG = SpeechSynthesis.class.getSimpleName();

    private final DesignFragment fragment;
    /**
     * Bound to the main looper so that triggerPlay, posted from the utterance listener, runs on
     * the UI thread rather than on the thread TextToSpeech reports progress on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech textToSpeech;
    private String lastText;

    public SpeechSynthesis(DesignFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * True only for text unlike the last text asked about, which is remembered.
     */
    public boolean isTextChanged(String text) {
        // text must not be null; lastText starts null, so the first call is true for any text.
        // Example: asking about "a", "a", "b" gives true, false, true.
        boolean changed = !text.equals(lastText);
        lastText = text;
        return changed;
    }

    public void startSynthesis(Context context, final String text) {
        final File input = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + context.getPackageName() + "/input.wav");
        // Creates the app folder before the engine is asked to write input.wav into it.
        input.getParentFile().mkdirs();
        // An engine that already exists is reused, and the progress listener set when it was built
        // still fires.
        if (textToSpeech != null) {
            synthesize(text, input);
            return;
        }
        // The application context ties the engine to the application rather than an activity;
        // synthesis waits for onInit with SUCCESS, and any other status is only logged.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    synthesize(text, input);
                } else {
                    Log.e(TAG, "TextToSpeech failed to start: " + status);
                }
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.triggerPlay();
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "cannot synthesize " + utteranceId);
            }
        });
    }

    private void synthesize(String text, File input) {
        // The file's name, input.wav, is also the utterance id passed to the listener callbacks;
        // the params bundle is null.
        textToSpeech.synthesizeToFile(text, null, input, input.getName());
    }

    public void markForReinit() {
        // Only shuts the engine down; the next startSynthesis builds and initializes a new one
        // with fresh listeners.
        destroy();
    }

    public void destroy() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }
}
