// Stand-in for the Sina Weibo SDK's UsersAPI: show answers with the user's id and a screen name
// made from it; see AbsOpenAPI.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI extends AbsOpenAPI {

    public UsersAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    public void show(long uid, RequestListener listener) {
        try {
            answer("/2/users/show.json", new JSONObject().put("id", uid).put("idstr", String.valueOf(uid))
                    .put("screen_name", "微博用户" + uid), listener);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
