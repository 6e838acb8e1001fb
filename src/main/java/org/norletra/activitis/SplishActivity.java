/*
 * Shows a splash ad, then opens MainActivity once the ad is dismissed, or at once if no ad loads.
 * The ad SDK drives the flow through the listener callbacks. These update the skip countdown and
 * reveal the logo and skip button once the ad appears. canEnterMain works as a two-step gate
 * between enterMain and the resume and pause callbacks, so the main screen is never launched while
 * this activity is in the background.
 */
package org.norletra.activitis;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mytech.funnybsq.R;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

public class SplishActivity extends BaseActivity implements SplashADListener{

    private SplashAD splashAd;
    private ViewGroup splashContainer;

    private TextView skipView;
    private ImageView splashHolder;
    private ImageView appLogo;
    private RelativeLayout rootLayout;

    /**
     * Trace: onResume sets this to true, so a dismissal in the foreground launches at once. If the
     * user leaves, onPause clears it. A dismissal while away then only re-arms it, and the next
     * onResume calls enterMain to launch.
     */
    public boolean canEnterMain = false;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusBar() {
        // Runs before setContentView so the layout can extend under the translucent status and
        // navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }
    }

    /**
     * 创建开屏广告
     */
    private void loadSplashAd(Activity activity, ViewGroup container, final View skipContainer,
                              final String appId, final String posId, final SplashADListener adListener, final int fetchDelay) {
        splashAd = new SplashAD(activity, container, skipContainer, appId,
                posId, adListener, fetchDelay);
    }

    /**
     * While the gate is closed, a call only opens it. The launch and finish happen on the next
     * call, whether that comes from onResume or a later dismissal.
     */
    private void enterMain() {
        if (canEnterMain){
            Intent intent = new Intent(SplishActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }else {
            canEnterMain = true;
        }
    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        enterMain(); // 展示结束后，进入主页
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");

        // 展示出来之后
        splashHolder.setVisibility(View.INVISIBLE);
        appLogo.setVisibility(View.VISIBLE); // 显示应用logo
        rootLayout.setBackgroundColor(Color.WHITE); // 根布局背景设为白色
        skipView.setVisibility(View.VISIBLE); // skip按钮显示出来
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // Rounds the remaining time to whole seconds: 2600 ms shows 3 and 2400 ms shows 2.
        skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatusBar();
        setContentView(R.layout.activity_splish);

        splashContainer = (ViewGroup) this.findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = (ImageView) findViewById(R.id.splash_holder);
        appLogo = (ImageView) findViewById(R.id.app_logo);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

        loadSplashAd(this, splashContainer, skipView, "", "", this, 0);
    }

    @Override
    public void onNoAD(int eCode) {
        Log.i("AD_DEMO", "LoadSplashADFail, eCode=" + eCode);
        /** 如果加载广告失败，则直接跳转 */
        Intent intent = new Intent(SplishActivity.this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Going to the background closes the gate, so a dismissal arriving now defers the launch
        // to onResume.
        this.canEnterMain = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.canEnterMain) {
            enterMain();
        }

        this.canEnterMain = true;

    }
}
