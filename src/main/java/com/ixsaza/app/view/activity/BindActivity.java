/*
 * Shows whether one social platform is bound, and binds or unbinds it on the server. A
 * SocialPlatform arrives under the "platform" extra, and its uid being non-null is what "bound"
 * means. The single button either starts OauthActivity or sends an unbind request. OAuth results
 * come back through onActivityResult into save. mPlatform changes, and setupUI re-runs, only after
 * the server confirms. Both the up arrow and back go through myFinish, so the caller gets the
 * current platform back.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LogUtil;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;

/**
 * Shows one social platform's bind state and lets the user bind or unbind it on the server. The
 * platform, possibly updated, is handed back to the caller as the activity result.
 */
public class BindActivity extends BaseActivity {
    private static final String TAG = "BindActivity";

    private ImageView mLogoIv;
    private TextView mBindTv;
    private FrameLayout mBindUnbindFl;
    private ProgressBar mBindUnbindPb;
    private TextView mBindUnbindTv;

    /**
     * Stays null when the intent has no extras, yet setupUI and the click handler dereference it
     * unchecked, so callers must pass it.
     */
    private SocialPlatform mPlatform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_bind);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            mPlatform = intent.getExtras().getParcelable("platform");
        }

        mLogoIv = (ImageView) findViewById(R.id.bind_logo_iv);
        mBindTv = (TextView) findViewById(R.id.bind_tv);
        mBindUnbindFl = (FrameLayout) findViewById(R.id.bind_unbind_fl);
        mBindUnbindPb = (ProgressBar) findViewById(R.id.bind_unbind_pb);
        mBindUnbindTv = (TextView) findViewById(R.id.bind_unbind_tv);

        mBindUnbindFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice reads the current uid, so after a successful save the same button
                // switches between unbind and bind without restarting the activity.
                if (mPlatform.getUid() != null) {
                    unbind();
                } else {
                    bind();
                }
            }
        });

        setupUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Uses myFinish instead of finish so the up arrow also hands the platform back to
                // the caller.
                myFinish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Replaces default back handling so the result intent is set before finishing; the default
        // would close with no platform data.
        myFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one bind() uses for OauthActivity. If "openId" is absent, uid is
        // null and save sends an unbind request instead; a missing "expiresIn" reads as 0.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String uid = bundle.getString("openId");
                String accessToken = bundle.getString("accessToken");
                long expiresIn = bundle.getLong("expiresIn");
                save(uid, accessToken, expiresIn);
            }
        }
    }


    /**
     * Any name other than the Sina Weibo string is rendered as Tencent Weibo. The method runs from
     * onCreate and after each successful save, and setText resets mBindTv each time before
     * getPlatformUserInfo may append to it.
     */
    private void setupUI() {
        if (mPlatform.getName().equals(getString(R.string.sinaweibo))) {
            getSupportActionBar().setTitle(R.string.sinaweibo);
            mLogoIv.setImageResource(
                    mPlatform.getUid() != null ? R.drawable.logo_sinaweibo
                            : R.drawable.logo_sinaweibo_disabled);
            // The status line is the bound or not-bound label joined to the platform name, e.g.
            // have_bind followed by sinaweibo.
            mBindTv.setText(
                    getString(mPlatform.getUid() != null ? R.string.have_bind : R.string.not_bind)
                            + getString(R.string.sinaweibo));
            mBindUnbindTv.setText(
                    mPlatform.getUid() != null ? R.string.unbind : R.string.bind_now);
            if (mPlatform.getUid() != null) {
                getPlatformUserInfo();
            }
        } else {
            getSupportActionBar().setTitle(R.string.tencentweibo);
            mLogoIv.setImageResource(
                    mPlatform.getUid() != null ? R.drawable.logo_tencentweibo
                            : R.drawable.logo_tencentweibo_disabled);
            mBindTv.setText(
                    getString(mPlatform.getUid() == null ? R.string.not_bind : R.string.have_bind)
                            + getString(R.string.tencentweibo));
            mBindUnbindTv.setText(
                    mPlatform.getUid() != null ? R.string.unbind : R.string.bind_now);
            if (mPlatform.getUid() != null) {
                getPlatformUserInfo();
            }

        }
    }

    private void getPlatformUserInfo() {
        if (mPlatform.getName().equals(getString(R.string.sinaweibo))) {
            getSinaWeioUserInfo();
        } else {
            getTencentWeiboUserInfo();
        }
    }

    private void getSinaWeioUserInfo() {
        // The request uses the token stored in Preference, not mPlatform's accessToken. The uid is
        // parsed with Long.valueOf, which throws NumberFormatException for a non-numeric uid.
        UsersAPI usersAPI = new UsersAPI(Preference.getSinaWeiboOauth2AccessToken(this));
        usersAPI.show(Long.valueOf(mPlatform.getUid()), new RequestListener() {
            @Override
            public void onComplete(String response) {
                if (!TextUtils.isEmpty(response)) {
                    LogUtil.log(Log.ERROR, TAG, response);
                    User user = User.parse(response);
                    if (user != null) {
                        // Appends to the text setupUI just set, putting the nickname on a second
                        // line.
                        mBindTv.append("\n" + getString(R.string.nickname) + ":" + user.screen_name);
                    } else {
                        // When the response does not parse into a User, the raw response text is
                        // shown instead.
                        Toast.makeText(BindActivity.this, response, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                LogUtil.log(Log.ERROR, TAG, e.getMessage());
                ErrorInfo info = ErrorInfo.parse(e.getMessage());
                Toast.makeText(BindActivity.this, info.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getTencentWeiboUserInfo() {

    }

    private void setPlatformInfo() {
    }

    private void getPlatformUserInfo(String uid, String accessToken) {
        if (mPlatform.getName().equals(getString(R.string.sinaweibo))) {
        }

    }

    private void bind() {
        Intent intent = new Intent(this, OauthActivity.class);
        // OauthActivity gets type 1 for Sina Weibo and 2 for any other platform. Request code 0
        // must match the check in onActivityResult.
        intent.putExtra("type", mPlatform.getName().equals(getString(R.string.sinaweibo)) ? 1 : 2);
        startActivityForResult(intent, 0);
    }

    private void unbind() {
        // A null uid makes save call unbindSocial; the local fields are cleared only once the
        // server answers with success.
        save(null, null, 0);
    }

    /**
     * Binds the platform on the server (a null uid unbinds it) and, once the server keeps it,
     * shows it. Tencent Weibo is bound through its QQ account.
     */
    private void save(final String uid, final String accessToken, final long expiresIn) {
        IxsazaResultListner listener = new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Code 1 is success. The fields are copied from the captured arguments, so an
                // unbind leaves null, null and 0, and setupUI then shows the unbound state. On
                // failure mPlatform is unchanged.
                if (result.getCode() == 1) {
                    mPlatform.setUid(uid);
                    mPlatform.setAccessToken(accessToken);
                    mPlatform.setExpiresIn(expiresIn);
                    setupUI();
                } else {
                    Toast.makeText(BindActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(BindActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        };
        IxsazaAPIHttpImpl api = IxsazaAPIHttpImpl.getInstance();
        // The server's type string is "sina" for Sina Weibo and "qq" for every other platform.
        String type = mPlatform.getName().equals(getString(R.string.sinaweibo)) ? "sina" : "qq";
        if (uid != null) {
            // expiresIn is narrowed from long to int for this call.
            api.bindSocial(Preference.getUserId(this), type, uid, accessToken, (int) expiresIn, listener);
        } else {
            api.unbindSocial(Preference.getUserId(this), type, listener);
        }
    }

    private void myFinish() {
        Intent intent = new Intent();
        // The platform is returned with RESULT_OK whether or not anything changed, so the caller
        // can replace its copy.
        intent.putExtra("platform", mPlatform);
        setResult(RESULT_OK, intent);
        finish();
    }

}
