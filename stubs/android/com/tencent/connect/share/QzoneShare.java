// Stand-in for the QQ SDK's QzoneShare: a Qzone share completes at once, as QQShare's does.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QzoneShare {
    public static final String SHARE_TO_QZONE_KEY_TYPE = "req_type";
    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
    public static final String SHARE_TO_QZONE_TITLE = "title";
    public static final String SHARE_TO_QZONE_SUMMARY = "summary";
    public static final String SHARE_TO_QZONE_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QZONE_IMAGE_URL = "imageUrl";

    public QzoneShare(Context context, QQToken token) {
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        QQShare.complete(listener);
    }
}
