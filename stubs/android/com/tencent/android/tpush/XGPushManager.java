// Stand-in for Tencent XG push's XGPushManager. There is no push server here: registerPush makes
// the device's token at run time and answers with it; messages reach the app through the broadcast
// that XGPushBaseReceiver defines. This stand-in shows no notifications of its own.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class XGPushManager {

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences(XGPushConfig.PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(XGPushConfig.KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[20];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
            sp.edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
        }
        final String result = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result, 0);
            }
        });
    }

    /** No notification of this stand-in opened the activity, so there is no clicked result. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        return null;
    }

    public static void onActivityStoped(Activity activity) {
    }

    /** Kept for the app's call; the stand-in posts no notifications to style. */
    public static void setPushNotificationBuilder(Context context, int id, XGCustomPushNotificationBuilder builder) {
    }

    /** The stand-in never creates local notifications, so there are none to clear. */
    public static void clearLocalNotifications(Context context) {
    }
}
