/*
 * Robolectric tests of MainActivity: drawer items swap the content after posted delays and the
 * about item toasts the version, home finishes the activity only once no tab fragments remain, and
 * a second back press within two seconds exits. Each test moves the paused main looper forward
 * with idle so delayed tasks run.
 */
package org.norletra.activitis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.norletra.TestSupport.idle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;

import com.mytech.funnybsq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norletra.fragment.DesignFragment;
import org.norletra.fragment.MyVoiceFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance per test, so every test gets its own fully created, started
     * and resumed activity.
     */
    private final MainActivity main = Robolectric.setupActivity(MainActivity.class);

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void drawerChoosesContentAfterDelaysAndShowsVersion() {
        // Runs the tasks queued during start-up before the first menu action.
        idle(700);
        Menu menu = main.navigationView.getMenu();
        menu.performIdentifierAction(R.id.nav_myvoice, 0);
        idle(300);
        // 300 ms after the tap the container still holds the second tab fragment.
        assertSame(main.fragments.get(1), content());
        idle(100);
        // By 400 ms a separate MyVoiceFragment, outside the fragments list, has replaced it and
        // the item is checked.
        assertTrue(content() instanceof MyVoiceFragment);
        assertFalse(main.fragments.contains(content()));
        assertTrue(menu.findItem(R.id.nav_myvoice).isChecked());

        menu.performIdentifierAction(R.id.nav_design, 0);
        idle(350);
        // The design content is in place within 350 ms of its menu item.
        assertTrue(content() instanceof DesignFragment);

        menu.performIdentifierAction(R.id.nav_about, 0);
        // The about item toasts the version at once, with no idling.
        assertEquals("当前版本1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeGoesBackOnlyWithoutContent() {
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        // While tab fragments are present, home is consumed and the activity keeps running.
        assertTrue(main.onOptionsItemSelected(home));
        assertFalse(main.isFinishing());

        FragmentTransaction transaction = main.getSupportFragmentManager().beginTransaction();
        // Removing every tab fragment leaves the container empty, so the next home press finishes
        // the activity.
        for (Fragment fragment : main.fragments) {
            transaction.remove(fragment);
        }
        transaction.commitNow();
        main.onOptionsItemSelected(home);
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed and only shows the prompt toast; the second comes with no
        // clock advance, so it falls inside the two seconds and finishes.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
