/*
 * Robolectric tests of DesignFragment inside MainActivity: recording and changed-voice playback,
 * presets and sliders with the lengths the native time-stretch produces, saving with or without
 * WeChat installed, speaking new clipboard text, and the Alipay ad icon. setUp waits for the
 * history fragment's first scan and registers output.wav with the shadow MediaPlayer as a
 * one-second file, so a playback ends after one second of idle time. The tests work on the real
 * input.wav and output.wav in the app folder, shared with VoiceRecorder and SpeechSynthesis.
 */
package org.norletra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.norletra.TestSupport.appFile;
import static org.norletra.TestSupport.fragment;
import static org.norletra.TestSupport.idle;
import static org.norletra.TestSupport.playable;
import static org.norletra.TestSupport.readWav;
import static org.norletra.TestSupport.writeWav;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mytech.funnybsq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norletra.activitis.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;

@RunWith(RobolectricTestRunner.class)
public class DesignFragmentTest {

    /**
     * The same paths VoiceRecorder and SpeechSynthesis build, so the tests can read and plant the
     * files the app uses.
     */
    private final File input = appFile("input.wav");
    private final File output = appFile("output.wav");
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DesignFragment design;
    private MyVoiceFragment history;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        design = fragment(main, DesignFragment.class);
        history = fragment(main, MyVoiceFragment.class);
        // Lets the scan started during setup finish, so later history assertions see a complete
        // list.
        MyVoiceFragmentTest.waitForScan(history);
        // A one-second duration means playback completes after idle(1000) and fires the completion
        // listener.
        playable(output, 1000);
    }

    private int playIcon() {
        // Reads the resource id the play button's drawable came from, which tells the play icon
        // from the pause icon.
        return shadowOf(design.playButton.getDrawable()).getCreatedFromResId();
    }

    private SeekBar bar(int id) {
        return (SeekBar) design.getView().findViewById(id);
    }

    /** Brings the activity back, which rescans the history and checks the clipboard. */
    private AlertDialog resumeAndFindPrompt() throws InterruptedException {
        // Returns the last AlertDialog among all dialogs shown so far, so an earlier prompt can
        // come back; null when none was ever shown.
        controller.pause().resume();
        MyVoiceFragmentTest.waitForScan(history);
        AlertDialog prompt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                prompt = (AlertDialog) dialog;
            }
        }
        return prompt;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    @Test
    public void recordingStopsIntoPlaybackOfTheChangedVoice() throws Exception {
        // A fake microphone: every 5 ms it fills the buffer with zero low bytes and high bytes i %
        // 64, giving quiet samples that are not silent.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (i % 2 == 0 ? 0 : i % 64);
                }
                return sizeInBytes;
            }
        });
        // The same ACTION_DOWN toggles recording on and, sent again, off.
        MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        design.recordButton.dispatchTouchEvent(press);
        assertEquals("停止", design.recordText.getText().toString());
        // Play during recording is refused with a toast and the icon stays play.
        design.playButton.performClick();
        assertEquals("正在录音中", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_play, playIcon());

        // About 100 ms lets the fake source deliver many 5 ms buffers, so the recording has
        // samples.
        Thread.sleep(100);
        design.recordButton.dispatchTouchEvent(press);
        assertEquals("录音", design.recordText.getText().toString());
        // readWav passing proves the header was written over the 44 reserved bytes, at 44100 Hz,
        // with a data size matching the file.
        int[] recorded = readWav(input);
        assertEquals(44100, recorded[0]);
        assertTrue(recorded[1] > 0);
        // Stopping starts playback of the changed copy at once, shown by the pause icon, and
        // output.wav keeps the 44100 Hz rate.
        assertEquals(R.drawable.ic_pause, playIcon());
        assertEquals(44100, readWav(output)[0]);

        // One second, the registered duration, completes playback and brings back the play icon.
        idle(1000);
        assertEquals(R.drawable.ic_play, playIcon());
    }

    @Test
    public void presetsSetTheSlidersAndSlidersDriveSoundTouch() throws Exception {
        // Detaching and attaching rebuilds the fragment's view before the preset checks.
        main.getSupportFragmentManager().beginTransaction().detach(design).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(design).commitNow();
        assertEquals(5, design.viewPager.getAdapter().getCount());
        // Selecting page 1 applies its preset, setting the pitch bar to 18 and its label to match.
        design.viewPager.setCurrentItem(1);
        assertEquals(18, bar(R.id.pitchBar).getProgress());
        assertEquals("音调 (18.0)", ((TextView) design.getView().findViewById(R.id.id_pitchtv)).getText().toString());
        // Two right clicks from page 1 reach preset 3 (rate 110, pitch 12); one left click returns
        // to preset 2 with rate 50.
        design.rightButton.performClick();
        design.rightButton.performClick();
        assertEquals(3, design.currentPreset);
        assertEquals(110, bar(R.id.rateBar).getProgress());
        assertEquals(12, bar(R.id.pitchBar).getProgress());
        design.leftButton.performClick();
        assertEquals(2, design.currentPreset);
        assertEquals(50, bar(R.id.rateBar).getProgress());

        // With no input.wav, play does nothing and the icon stays play.
        assertFalse(input.exists());
        design.playButton.performClick();
        assertEquals(R.drawable.ic_play, playIcon());

        // One second of input: 22050 samples at 22050 Hz.
        writeWav(input, 22050, 22050);
        // Each row is tempo, pitch and rate bar positions and the expected output sample count:
        // the first row halves the 22050 samples, the second doubles them and the third keeps
        // them, since pitch alone does not change length.
        int[][] slidersAndLength = {{150, 12, 50, 11025}, {50, 12, 0, 44100}, {50, 24, 50, 22050}};
        for (int[] sliders : slidersAndLength) {
            bar(R.id.tempoBar).setProgress(sliders[0]);
            bar(R.id.pitchBar).setProgress(sliders[1]);
            bar(R.id.rateBar).setProgress(sliders[2]);
            design.playButton.performClick();
            int[] changed = readWav(output);
            // The changed copy keeps the input's 22050 Hz rate whatever the sliders.
            assertEquals(22050, changed[0]);
            // The tolerance is a tenth of the expected count, e.g. 1102.5 samples for 11025.
            assertEquals(sliders[3], changed[1], sliders[3] * 0.1);
            // Stops playback between rows so the next click plays again with the new sliders.
            design.stopPlayback();
        }
    }

    @Test
    public void saveSharesToWeChatOrShowsTheHistory() throws Exception {
        // A 0.1 s input; page 1's preset gives the saved file its name prefix.
        writeWav(input, 22050, 2205);
        design.viewPager.setCurrentItem(1);
        design.playButton.performClick();
        design.saveButton.performClick();
        // Save moves output.wav away, leaving exactly one file named after the preset.
        assertFalse(output.exists());
        File[] saved = input.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("女孩") && name.endsWith(".wav");
            }
        });
        assertEquals(1, saved.length);
        // Without WeChat installed a toast says so, the app switches to the history tab, and its
        // rescan lists the new file first.
        assertEquals("您还未安装微信客户端，无法进行分享", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getCurrentTab());
        MyVoiceFragmentTest.waitForScan(history);
        assertEquals(saved[0].getName(), history.allFiles.get(0).getName());

        main.onPlaybackRequested();
        // Once the WeChat package is installed, saving starts a share intent aimed at it with the
        // saved file as EXTRA_STREAM, and the tab stays on design.
        install("com.tencent.mm");
        design.stopPlayback();
        design.playButton.performClick();
        design.saveButton.performClick();
        Intent shared = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        Uri file = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(file.getPath().contains("女孩"));
        assertTrue(new File(file.getPath()).exists());
        assertEquals(0, main.getCurrentTab());

        // A second save, with output.wav already moved, ends on the history tab instead of
        // sharing.
        design.saveButton.performClick();
        assertEquals(1, main.getCurrentTab());
    }

    @Test
    public void newClipboardTextIsSpokenInTheChosenVoiceOnce() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard text the app has not seen is noticed on the next resume and raises a prompt.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "你好"));
        AlertDialog dialog = resumeAndFindPrompt();
        assertEquals("检测到您的剪切板有新文字内容，需要转换成语音吗？",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, confirming shows the network toast and keeps the dialog open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("此功能需要联网，请连接网络后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Restores the saved active network for the second confirm, which closes the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set first, then onInit is called by hand with SUCCESS, which
        // makes SpeechSynthesis synthesize the clipboard text into input.wav.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("你好", engine.getLastSynthesizeToFileText());
        assertEquals(input.getAbsolutePath(), engine.getLastSynthesizeToFile().getAbsolutePath());
        // Writes input.wav as an engine would; playback starts only when the posted triggerPlay
        // runs, so the icon is still play until idle(0).
        writeWav(input, 22050, 2205);
        assertEquals(R.drawable.ic_play, playIcon());
        idle(0);
        assertEquals(R.drawable.ic_pause, playIcon());

        // The same text on the next resume raises no new prompt, so the last dialog found is still
        // the old one.
        assertSame(dialog, resumeAndFindPrompt());

        // After a save request, confirming a prompt for new text ends on the design tab.
        main.onSaveRequested();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "再见"));
        resumeAndFindPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, main.getCurrentTab());
    }

    @Test
    public void adIconCopiesTheRedEnvelopeAndOpensAlipay() {
        String alipay = "com.eg.android.AlipayGphone";
        View icon = design.getView().findViewById(R.id.iconAd);
        // Without the app installed, a click still copies the red-envelope text and then shows the
        // install toast.
        icon.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("快来领支付宝红包"));
        assertEquals("此功能需要先安装支付宝客户端哦...", ShadowToast.getTextOfLatestToast());

        install(alipay);
        // Registers a launcher activity so the package manager resolves the app's launch intent;
        // the next click starts that activity.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = alipay;
        launcher.activityInfo.name = alipay + ".Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(alipay), launcher);
        icon.performClick();
        assertEquals(alipay, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // The close button hides the whole ad layout, not just the icon.
        design.getView().findViewById(R.id.icon_close_btn).performClick();
        assertEquals(View.GONE, design.getView().findViewById(R.id.iconAdLayout).getVisibility());
    }
}
