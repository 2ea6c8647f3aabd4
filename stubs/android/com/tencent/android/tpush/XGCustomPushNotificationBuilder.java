// Stand-in for Tencent XG push's XGCustomPushNotificationBuilder. The stand-in posts no
// notifications of its own, so the style the app sets is accepted and not used.
package com.tencent.android.tpush;

import android.net.Uri;

public class XGCustomPushNotificationBuilder {

    public XGCustomPushNotificationBuilder setSound(Uri sound) {
        return this;
    }

    public XGCustomPushNotificationBuilder setDefaults(int defaults) {
        return this;
    }

    public XGCustomPushNotificationBuilder setFlags(int flags) {
        return this;
    }

    public void setNotificationLargeIcon(int resId) {
    }
}
