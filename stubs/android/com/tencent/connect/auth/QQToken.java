// Stand-in for the QQ SDK's QQToken: the app's QQ credentials that a share is made under.
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;

    public QQToken(String appId) {
        mAppId = appId;
    }
}
