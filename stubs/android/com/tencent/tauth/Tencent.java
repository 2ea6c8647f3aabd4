// Stand-in for the QQ SDK's Tencent entry point. There is no QQ app or server here: login completes
// at once for the device's user, with an openid made once and kept and a new token each time, valid
// for 90 days (JSON keys openid, access_token, expires_in in seconds); logout has no session to end.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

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

    public int login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences sp = activity.getSharedPreferences("qq_stand_in", Context.MODE_PRIVATE);
        String openid = sp.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("openid", openid).commit();
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", openid);
            response.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            response.put("expires_in", 90L * 24 * 3600);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public void logout(Context context) {
    }
}
