/*
 * Stand-in for Tencent's splash ad SDK (com.qq.e.ads.splash), an ad service not rebuilt here: it
 * fetches nothing, shows a plain placeholder ad and counts it down for a few seconds.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAD {

    private static final long SHOW_MILLIS = 5000;
    private static final long TICK_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SplashADListener listener;
    private long millisLeft = SHOW_MILLIS;
    private boolean dismissed = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (millisLeft <= 0) {
                dismiss();
            } else {
                listener.onADTick(millisLeft);
                millisLeft -= TICK_MILLIS;
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    /**
     * The ids and the fetch delay are taken as given; there is no ad server to ask.
     */
    public SplashAD(Activity activity, final ViewGroup container, View skipContainer, String appId,
                    String posId, SplashADListener adListener, int fetchDelay) {
        listener = adListener;
        final TextView ad = new TextView(activity);
        ad.setText("广告");
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.rgb(255, 193, 7));
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        skipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This placeholder always presents, and onNoAD is never called, unlike the real SDK, which
        // reports a failed fetch through it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                listener.onADPresent();
                tick.run();
            }
        });
    }

    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            handler.removeCallbacks(tick);
            listener.onADDismissed();
        }
    }
}
