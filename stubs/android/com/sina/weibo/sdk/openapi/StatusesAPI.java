// Stand-in for the Sina Weibo SDK's StatusesAPI: posting a status (the picture goes nowhere)
// completes with the new status as JSON; see AbsOpenAPI.
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI extends AbsOpenAPI {

    public StatusesAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        answer("/2/statuses/update.json", status(content), listener);
    }

    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        answer("/2/statuses/upload.json", status(content), listener);
    }

    private JSONObject status(String content) {
        try {
            long id = System.currentTimeMillis();
            return new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("text", content)
                    .put("user", new JSONObject().put("idstr", mAccessToken == null ? "" : mAccessToken.getUid()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
