/*
 * Robolectric tests drive MyVoiceFragment inside a real MainActivity against recordings made on
 * disk. setUp creates two audio files with fixed modification times and three other files,
 * registers playback data for the audio files, starts the activity and waits for the fragment's
 * scan. The tests then read the fragment's list, adapter, views and dialog fields directly, and
 * reach row actions through helpers that open a row's popup menu and fill in the rename dialog.
 */
package org.norletra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.norletra.TestSupport.appFile;
import static org.norletra.TestSupport.fragment;
import static org.norletra.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mytech.funnybsq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norletra.activitis.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyVoiceFragmentTest {

    private MainActivity main;
    private MyVoiceFragment history;
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        older = appFile("older.wav");
        newer = appFile("sub/newer.mp3");
        // These three files are created, yet the first test expects only two entries, so they
        // check which files the scan leaves out.
        for (String name : new String[]{"input.wav", "output.wav", "notes.txt"}) {
            appFile(name).createNewFile();
        }
        older.createNewFile();
        newer.createNewFile();
        // newer gets the later time (1.5e12 ms against 1e12 ms), so newest-first ordering puts it
        // at position 0.
        older.setLastModified(1000000000000L);
        newer.setLastModified(1500000000000L);
        for (File file : new File[]{older, newer}) {
            // The shadow player has no data for an unregistered source; 5000 is the duration in ms
            // and 0 the preparation delay, which the completion step in the first test relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        main = Robolectric.setupActivity(MainActivity.class);
        history = fragment(main, MyVoiceFragment.class);
        waitForScan(history);
    }

    static void waitForScan(MyVoiceFragment history) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), while the scan's progress dialog
        // shows; it returns quietly on timeout, so callers that care assert the dialog is gone.
        for (int i = 0; i < 500 && history.progressDialog.isShowing(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    private String name(int position) {
        return history.allFiles.get(position).getName();
    }

    /**
     * Builds a fresh row view and clicks its menu button, then calls the latest popup's listener
     * with the item, because the shadow popup is never clicked through.
     */
    private void chooseFromRowMenu(int position, int itemId) {
        history.fileAdapter.getView(position, null, history.listView).findViewById(R.id.popup_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private void rename(String name) {
        // Expects an EditText as the first child of the newest dialog's custom frame; the positive
        // button submits the name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void listsRecordingsNewestFirstAndTapTogglesPlayback() {
        assertEquals(2, history.allFiles.size());
        assertEquals("newer.mp3", name(0));
        assertEquals("older.wav", name(1));
        TextView date = (TextView) history.fileAdapter.getView(1, null, history.listView).findViewById(R.id.voice_desp);
        // The expected text uses the same pattern in the default time zone, so it holds wherever
        // the test runs.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(1000000000000L)), date.getText().toString());

        history.listView.performItemClick(null, 1, 1);
        assertTrue(history.fileAdapter.isPlaying());
        assertEquals(1, history.fileAdapter.getPlayingPosition());
        history.listView.performItemClick(null, 1, 1);
        assertFalse(history.fileAdapter.isPlaying());

        // Leaving the history tab (child 1) for tab 0 must stop playback, and so must shuffle
        // below.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tl_title);
        tabs.getChildAt(1).performClick();
        history.listView.performItemClick(null, 0, 0);
        tabs.getChildAt(0).performClick();
        assertFalse(history.fileAdapter.isPlaying());

        tabs.getChildAt(1).performClick();
        history.listView.performItemClick(null, 0, 0);
        assertEquals(1, main.getCurrentTab());
        history.shuffleButton.performClick();
        assertFalse(history.fileAdapter.isPlaying());
        assertEquals(0, main.getCurrentTab());

        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on, so players.get(0) belongs to the next
        // tap.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        history.listView.performItemClick(null, 1, 1);
        // Advancing 5000 ms reaches the registered duration, so the clip completes; the next tap
        // plays again, and the finished player must be in END, that is, released.
        idle(5000);
        assertFalse(history.fileAdapter.isPlaying());
        history.listView.performItemClick(null, 1, 1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(history.fileAdapter.isPlaying());
    }

    @Test
    public void rescanListsRecordingsSharingATimeAndEmptiesOnceAllAreGone() throws Exception {
        // 99 clips cycle through three times, 33 each, two of them equal to older's and newer's,
        // so the ordering must cope with ties; with the originals that makes 101.
        long[] times = {1000000000000L, 1200000000000L, 1500000000000L};
        List<File> clips = new ArrayList<>();
        for (int i = 0; i < 99; i++) {
            File clip = appFile("clip" + i + ".wav");
            clip.createNewFile();
            clip.setLastModified(times[i % 3]);
            clips.add(clip);
        }
        history.refreshIfIdle();
        waitForScan(history);
        assertFalse(history.progressDialog.isShowing());
        assertEquals(101, history.allFiles.size());

        // The originals go too, so the rescan finds nothing and the empty view must show.
        clips.add(older);
        clips.add(newer);
        for (File clip : clips) {
            clip.delete();
        }
        history.refreshIfIdle();
        waitForScan(history);
        assertEquals(0, history.fileAdapter.getCount());
        assertEquals(View.VISIBLE, history.emptyView.getVisibility());
    }

    @Test
    public void rowMenuRenamesPlaysSharesAndDeletes() {
        chooseFromRowMenu(1, R.id.menu_rename);
        rename("");
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(older.exists());

        chooseFromRowMenu(1, R.id.menu_rename);
        // The extension is kept: "hello" becomes hello.wav, still second in the list.
        rename("hello");
        assertFalse(older.exists());
        File renamed = appFile("hello.wav");
        assertTrue(renamed.exists());
        assertEquals("hello.wav", name(1));

        chooseFromRowMenu(0, R.id.menu_play);
        assertEquals(0, history.fileAdapter.getPlayingPosition());

        // A package under WeChat's name lets the WXAPIFactory stub find it, so sharing starts an
        // Intent the test reads back.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(main.getPackageManager()).installPackage(weChat);
        chooseFromRowMenu(1, R.id.menu_share);
        Intent shared = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        assertEquals(Uri.fromFile(renamed), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // Row 0 has been playing since the menu_play step; deleting it must stop playback and
        // leave only hello.wav.
        chooseFromRowMenu(0, R.id.menu_delete);
        assertFalse(history.fileAdapter.isPlaying());
        assertFalse(newer.exists());
        assertEquals(1, history.allFiles.size());
        assertEquals("hello.wav", name(0));
    }
}
