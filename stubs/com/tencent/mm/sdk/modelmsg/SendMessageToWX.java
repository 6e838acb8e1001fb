/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), whose host, the WeChat app, these machines lack:
 * a message to send to a chat (scene) of WeChat.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
