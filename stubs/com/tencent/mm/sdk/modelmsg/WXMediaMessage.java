/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), whose host, the WeChat app, these machines lack:
 * a message with its title and what it carries.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String title;
    public WXFileObject mediaObject;

    public WXMediaMessage(WXFileObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
