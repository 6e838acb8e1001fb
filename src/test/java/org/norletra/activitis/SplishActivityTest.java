/*
 * Robolectric tests of the splash screen: the skip countdown, the hand-off to MainActivity and its
 * initial tabs, the path taken when no ad loads, and a skip made while paused that waits for
 * resume.
 */
package org.norletra.activitis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mytech.funnybsq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norletra.fragment.DesignFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplishActivityTest {

    /**
     * Runs main-looper tasks due within the time and advances the clock by it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void adCountsDownThenMainShowsItsTabs() {
        SplishActivity splash = Robolectric.setupActivity(SplishActivity.class);
        // Runs tasks already due so the countdown shows its first value, 5.
        idleFor(0);
        TextView skip = (TextView) splash.findViewById(R.id.skip_view);
        assertEquals("点击跳过 5", skip.getText().toString());
        assertTrue(skip.isShown());
        // Two seconds take the count from 5 to 3, one step per second, and nothing is started yet.
        idleFor(2000);
        assertEquals("点击跳过 3", skip.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Six seconds in all pass the end of the count, so MainActivity is started and the splash
        // finishes.
        idleFor(4000);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Builds MainActivity from the very intent the splash started, so whatever that intent
        // carries is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tl_title);
        assertEquals("花样变声", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("变声历史", ((TextView) tabs.getChildAt(1)).getText().toString());
        Fragment design = main.fragments.get(0);
        assertTrue(design instanceof DesignFragment);
        // At first the design tab is visible and the history tab hidden.
        assertTrue(design.isVisible());
        assertTrue(main.fragments.get(1).isHidden());
    }

    @Test
    public void noAdGoesStraightToMain() {
        SplishActivity splash = Robolectric.buildActivity(SplishActivity.class).create().get();
        // No idling is needed: the no-ad callback starts MainActivity at once, without a
        // countdown.
        splash.onNoAD(5004);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissalWhilePausedWaitsForResume() {
        ActivityController<SplishActivity> controller = Robolectric.buildActivity(SplishActivity.class).setup();
        SplishActivity splash = controller.get();
        idleFor(0);
        // Pausing before the click shows that a skip while paused starts nothing until the
        // activity resumes.
        controller.pause();
        splash.findViewById(R.id.skip_view).performClick();
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.resume();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
