// Stand-in for the Sina Weibo SDK's SsoHandler. There is no Weibo app or server here: authorize
// completes at once for the device's user, with a numeric uid made once and kept, and a new token
// each time, valid for 30 days (bundle keys uid, access_token, expires_in in seconds).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.SecureRandom;
import java.util.UUID;

public class SsoHandler {
    private static final long EXPIRES_IN_SECONDS = 30L * 24 * 3600;

    private final Activity mActivity;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        mActivity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        SharedPreferences sp = mActivity.getSharedPreferences("weibo_stand_in", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 9000000000L);
            sp.edit().putString("uid", uid).commit();
        }
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** authorize answers directly, so no activity result belongs to it. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
