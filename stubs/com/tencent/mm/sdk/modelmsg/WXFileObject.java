/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), whose host, the WeChat app, these machines lack:
 * a file carried by a message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXFileObject {

    public String filePath;

    public WXFileObject(String filePath) {
        this.filePath = filePath;
    }
}
