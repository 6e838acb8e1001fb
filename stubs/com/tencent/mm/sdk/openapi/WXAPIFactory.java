/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), whose host, the WeChat app, these machines lack:
 * finds WeChat through the PackageManager and starts it with an Intent that carries the file.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;

import java.io.File;

public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                // The real SDK passes any request to WeChat's own entry point along with the
                // appId; here appId is ignored and only a file message is handled, sent as an
                // ACTION_SEND Intent.
                SendMessageToWX.Req message = (SendMessageToWX.Req) req;
                WXFileObject file = (WXFileObject) message.message.mediaObject;
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setPackage(WECHAT_PACKAGE)
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file.filePath)))
                        .putExtra(Intent.EXTRA_TITLE, message.message.title)
                        .putExtra("scene", message.scene)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
