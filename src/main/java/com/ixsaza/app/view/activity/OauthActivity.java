package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.constant.Preference;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * The authorisation page BindActivity opens: "type" 1 is Sina Weibo, 2 Tencent Weibo (a QQ
 * account). Once the user allows it, it answers RESULT_OK with "openId", "accessToken" and
 * "expiresIn" (seconds).
 */
public class OauthActivity extends BaseActivity {

    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_oauth);
        mType = getIntent().getIntExtra("type", 1);
        String name = getString(mType == 1 ? R.string.sinaweibo : R.string.tencentweibo);
        getSupportActionBar().setTitle(name);
        ((TextView) findViewById(R.id.oauth_tip_tv)).setText(getString(R.string.authorize_tip, name));
        findViewById(R.id.oauth_authorize_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == 1) {
                    authorizeSinaWeibo();
                } else {
                    authorizeTencent();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void authorizeSinaWeibo() {
        WeiboAuth weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.game-portal.example", "all");
        new SsoHandler(this, weiboAuth).authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                long expiresIn = Long.parseLong(values.getString("expires_in"));
                // UsersAPI reads the token from here when BindActivity shows the nickname
                Preference.saveSinaWeibo(OauthActivity.this, values.getString("uid"), values.getString("access_token"),
                        System.currentTimeMillis() + expiresIn * 1000);
                done(values.getString("uid"), values.getString("access_token"), expiresIn);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Toast.makeText(OauthActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    private void authorizeTencent() {
        Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext()).login(this, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                done(json.optString("openid"), json.optString("access_token"), json.optLong("expires_in"));
            }

            @Override
            public void onError(UiError error) {
                Toast.makeText(OauthActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    private void done(String openId, String accessToken, long expiresIn) {
        Intent intent = new Intent();
        intent.putExtra("openId", openId);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("expiresIn", expiresIn);
        setResult(RESULT_OK, intent);
        finish();
    }
}
