// Stand-in for the Sina Weibo SDK's WeiboAuth: the app's key, redirect address and scope for
// sign-in, which the stand-in SsoHandler has no server to send to.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
