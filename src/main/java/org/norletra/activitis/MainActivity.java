/*
 * Hosts two content fragments, a design screen and a voice history screen, in one container and
 * switches between them with a segmented tab bar. A side navigation view can also swap a fresh
 * fragment into the same container after a short delay, or show the app version. Leaving a tab
 * stops playback in the other fragment, and the MainCallback methods let fragments pick a tab.
 * initViews must run before setupTabs because setupTabs uses tabLayout. A static recorder context
 * is set on create and cleared on destroy, and exiting takes two back presses within two seconds.
 */
package org.norletra.activitis;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.mytech.funnybsq.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.norletra.callback.MainCallback;
import org.norletra.fragment.DesignFragment;
import org.norletra.fragment.MyVoiceFragment;
import org.norletra.voice.VoiceRecorder;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity implements MainCallback {

    private SegmentTabLayout tabLayout;
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show the hint.
     */
    long lastBackPressTime = 0;

    private LinearLayout drawerLayout;
    NavigationView navigationView;
    /**
     * setupTabs fills this with DesignFragment at index 0 and MyVoiceFragment at index 1, and the
     * tab listener, stopFragmentPlayback and showHistoryTab cast by those indices.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * The delayed runnable in handleNavigation reads this field when it fires, not when it is
     * posted.
     */
    Runnable pendingAction;
    /**
     * Filled in onCreate with string keys for the two fragment-switching actions.
     */
    Map<String, Runnable> navigationActions = new HashMap<>();
    Handler handler = new Handler();


    /**
     * Checks the history menu item and puts a new MyVoiceFragment in the container.
     * commitAllowingStateLoss lets the delayed commit go through even if the activity state has
     * already been saved.
     */
    Runnable myVoiceAction = new Runnable() {
        public void run() {
            navigationView.getMenu().findItem(R.id.nav_myvoice).setChecked(true);
            MyVoiceFragment myVoiceFragment = new MyVoiceFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, myVoiceFragment).commitAllowingStateLoss();
        }
    };

    Runnable designAction = new Runnable() {
        public void run() {
            navigationView.getMenu().findItem(R.id.nav_design).setChecked(true);
            DesignFragment designFragment = new DesignFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, designFragment).commitAllowingStateLoss();
        }
    };

    //设置菜单图标
    private void setNavigationIcons(NavigationView navigationView) {
        navigationView.getMenu().findItem(R.id.nav_design).setIcon(R.drawable.ic_design);
        navigationView.getMenu().findItem(R.id.nav_myvoice).setIcon(R.drawable.ic_myvoice);

        navigationView.getMenu().findItem(R.id.nav_about).setIcon(R.drawable.ic_about);

    }

    /**
     * Clears pendingAction first, so the About item, which only shows a version toast, schedules
     * nothing.
     */
    private void handleNavigation(MenuItem menuItem) {
        pendingAction = null;
        switch (menuItem.getItemId()) {
            case R.id.nav_myvoice: {
                pendingAction = myVoiceAction;
                break;
            }

            case R.id.nav_design: {
                pendingAction = designAction;
                break;
            }

            case R.id.nav_about: {
                Toast toast = Toast.makeText(this, "当前版本" + getAppVersion(), Toast.LENGTH_SHORT);
                toast.show();
                break;
            }
        }
        if (pendingAction != null) {
            menuItem.setChecked(true);
            // The fragment switch runs 350 ms after the selection, posted through a new Handler.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    pendingAction.run();
                }
            }, 350);
        }
    }

    private void setupNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                handleNavigation(menuItem);
                return true;
            }
        });
    }

    private void setupTabs() {
        DesignFragment designFragment = new DesignFragment();
        MyVoiceFragment myVoiceFragment = new MyVoiceFragment();
        fragments.add(designFragment);
        fragments.add(myVoiceFragment);

        // Tab titles match the fragments by position: 0 is design and 1 is history. The tab
        // library shows the selected fragment in fragment_container.
        tabLayout.setTabData(new String[]{"花样变声", "变声历史"}, this, R.id.fragment_container,
                fragments);
    }

    private void initViews() {
        tabLayout = (SegmentTabLayout) findViewById(R.id.tl_title);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Selecting a tab stops playback in the other tab's fragment. For example,
                // position 0 stops the history fragment.
                if (position == 0) {
                    ((MyVoiceFragment) fragments.get(1)).stopPlayback();
                } else if (1 == position) {
                    ((DesignFragment) fragments.get(0)).stopPlayback();
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        drawerLayout = (LinearLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.inflateHeaderView(R.layout.nav_header);
        // The drawer listener and icons are attached 700 ms after creation, so selections made
        // before then never reach handleNavigation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupNavigationListener(navigationView); // 侧滑菜单加载
                setNavigationIcons(navigationView); // 设置菜单图标
            }
        }, 700);
    }

    /**
     * Returns versionName, or an empty string if the package lookup throws.
     */
    private String getAppVersion() {
        PackageManager manager = this.getPackageManager();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * True when the container holds either content fragment. The home button only goes back when
     * this is false.
     */
    private boolean isContentFragmentShowing() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof MyVoiceFragment || fragment instanceof DesignFragment;
    }

    /**
     * Stops both fragments only after setupTabs has filled the list with exactly two entries.
     */
    private void stopFragmentPlayback() {
        if (fragments != null && fragments.size() == 2){
            ((DesignFragment)fragments.get(0)).stopPlayback();
            ((MyVoiceFragment)fragments.get(1)).stopPlayback();
        }
    }

    public int getCurrentTab() {
        return tabLayout.getCurrentTab();
    }

    /**
     * Fragments call this to switch to the design tab (0). onSaveRequested switches to the history
     * tab (1).
     */
    @Override
    public void onPlaybackRequested() {
        tabLayout.setCurrentTab(0);
    }

    @Override
    public void onSaveRequested() {
        tabLayout.setCurrentTab(1);
    }

    /**
     * Switches to history and then calls refreshIfIdle on that fragment.
     */
    public void showHistoryTab() {
        tabLayout.setCurrentTab(1);
        ((MyVoiceFragment) fragments.get(1)).refreshIfIdle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Gives VoiceRecorder this activity as its static context. onDestroy sets it back to null.
        VoiceRecorder.setContext(this);
        navigationActions.put("navigate_myvoice", myVoiceAction);
        navigationActions.put("navigate_design", designAction);
        initViews();
        setupTabs();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VoiceRecorder.setContext(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: with the last hint shown at 9000 ms, a press at 10000 ms (1000 ms later)
            // exits, while a press at 12500 ms shows the hint again and records the new time. The
            // exit path falls through to super.onKeyDown.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                stopFragmentPlayback();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                if (!isContentFragmentShowing()) {
                    super.onBackPressed();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports pause to the MobclickAgent analytics session, and onResume reports resume to
        // match.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
