/*
 * Wraps a WeChat SDK API handle made for the application context and sends file messages through
 * it. The handle lives in a static field that every construction replaces, so shareFile works only
 * after getInstance has run. getInstance rebuilds the instance whenever the application context
 * differs from the stored one.
 */
package org.norletra.voice;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * Shares saved recordings to WeChat as file messages.
 */
public class WeChatShare {

    /**
     * The id WeChat gave this app; none is given here, so it stays empty.
     */
    private static final String APP_ID = "";

    private static WeChatShare instance;
    private static IWXAPI api;

    private final Context appContext;

    private WeChatShare(Context appContext) {
        this.appContext = appContext;
        // The handle is registered with APP_ID and overwrites the static field for every instance.
        api = WXAPIFactory.createWXAPI(appContext, APP_ID);
    }

    /**
     * One instance for the application.
     */
    public static WeChatShare getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WeChatShare(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    public static void shareFile(int scene, String path) {
        WXMediaMessage message = new WXMediaMessage(new WXFileObject(path));
        // The title is the file name without its folders, e.g. /a/b/voice.wav becomes voice.wav;
        // scene picks the WeChat destination for the request.
        message.title = new File(path).getName();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }
}
