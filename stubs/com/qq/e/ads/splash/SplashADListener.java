/*
 * Stand-in for Tencent's splash ad SDK (com.qq.e.ads.splash), an ad service not rebuilt here: what a
 * splash ad tells its screen.
 */
package com.qq.e.ads.splash;

public interface SplashADListener {

    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);
}
