/*
 * Stand-in for Umeng's WeChat callback activity (com.umeng.socialize), part of a sign-in and share
 * service that is not rebuilt here: with no WeChat to answer, it has nothing to report and finishes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
