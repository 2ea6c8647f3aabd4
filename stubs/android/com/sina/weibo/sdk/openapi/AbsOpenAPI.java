// Stand-in for the Sina Weibo SDK's open API base. There is no Weibo server here: a call made
// with a valid token (set and not expired) completes with the JSON the API would return; any
// other token fails with Weibo's JSON error. Answers arrive on the main thread.
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsOpenAPI {
    protected final Oauth2AccessToken mAccessToken;

    public AbsOpenAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    protected void answer(String request, final JSONObject result, final RequestListener listener) {
        final boolean valid = mAccessToken != null && mAccessToken.getToken().length() > 0
                && mAccessToken.getExpiresTime() > System.currentTimeMillis();
        final JSONObject error = new JSONObject();
        try {
            error.put("error", "invalid_access_token").put("error_code", 21332).put("request", request);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(result.toString());
                } else {
                    listener.onWeiboException(new WeiboException(error.toString()));
                }
            }
        });
    }
}
