/*
 * Adds nothing to the Umeng social callback activity it extends, so all its behaviour is
 * inherited.
 */
package org.norletra.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
