// Stand-in for the Sina Weibo SDK's models.User: a Weibo user read from the API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id;
    public String screen_name;

    /** Null when the text is not a user's JSON. */
    public static User parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (!object.has("screen_name")) {
                return null;
            }
            User user = new User();
            user.id = object.optString("idstr", object.optString("id"));
            user.screen_name = object.getString("screen_name");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
