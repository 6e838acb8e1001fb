/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), whose host, the WeChat app, these machines lack:
 * the link to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean isWXAppInstalled();

    /**
     * Hands the request to WeChat; false when WeChat is missing.
     */
    boolean sendReq(BaseReq req);
}
