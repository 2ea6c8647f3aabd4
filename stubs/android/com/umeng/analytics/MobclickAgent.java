// Stand-in for Umeng analytics' MobclickAgent. There is no analytics service here: page visits are not reported.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
