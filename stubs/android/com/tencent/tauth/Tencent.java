// Stand-in for the QQ SDK's Tencent entry point. Nothing signs in through QQ here, so there is no
// QQ session to end on logout.
package com.tencent.tauth;

import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public void logout(Context context) {
    }
}
