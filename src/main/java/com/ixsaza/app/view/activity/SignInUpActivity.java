package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.PlatformAPI;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.ValidUtil;
import com.ixsaza.app.view.fragment.ProgressDialogFragment;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen opened wherever a job needs a signed-in user: sign in (SignInActivity), sign up by
 * phone number (PhoneNumberVerifyActivity, then SignUpProfileActivity), reset the password
 * (PhoneNumberActivity), or sign in through Sina Weibo, QQ or WeChat. Once signed in it answers
 * RESULT_OK with the "checkId" it was given.
 */
public class SignInUpActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String TAG = "SignInUpActivity";
    private static final int REQUEST_SIGN_IN = 1;
    private static final int REQUEST_SIGN_UP = 2;
    private static final int REQUEST_RESET_PASSWORD = 3;

    private EditText mPhoneNumberEt;
    private FrameLayout mSignUpFl;
    private ProgressBar mSignUpPb;
    private TextView mSignUpTv;
    private ProgressDialogFragment mProgressDialogFragment;

    private int mCheckId;
    // Handed back by SignInActivity, so it opens again with what was typed
    private String mPhoneNumber;
    private String mPassword;
    private boolean mWaitWechat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_sign_in_up);
        mCheckId = getIntent().getIntExtra("checkId", 0);
        mPhoneNumber = Preference.getLastLoginId(this);
        mPhoneNumberEt = (EditText) findViewById(R.id.sign_in_up_phone_number_et);
        mSignUpFl = (FrameLayout) findViewById(R.id.sign_in_up_sign_up_fl);
        mSignUpPb = (ProgressBar) findViewById(R.id.sign_in_up_sign_up_pb);
        mSignUpTv = (TextView) findViewById(R.id.sign_in_up_sign_up_tv);
        findViewById(R.id.sign_in_up_sign_in_tv).setOnClickListener(this);
        findViewById(R.id.sign_in_up_forget_password_tv).setOnClickListener(this);
        findViewById(R.id.sign_in_up_sinaweibo_tv).setOnClickListener(this);
        findViewById(R.id.sign_in_up_qq_tv).setOnClickListener(this);
        findViewById(R.id.sign_in_up_wechat_tv).setOnClickListener(this);
        mSignUpFl.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // WeChat answers through WXEntryActivity, which leaves the code in PlatformAPI
        if (mWaitWechat && PlatformAPI.WECHAT_AUTH_CODE != null) {
            mWaitWechat = false;
            String code = PlatformAPI.WECHAT_AUTH_CODE;
            PlatformAPI.WECHAT_AUTH_CODE = null;
            signInThirdParty("weixin", code, code, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_up_sign_in_tv:
                Intent intent = new Intent(this, SignInActivity.class);
                intent.putExtra("phone_number", mPhoneNumber);
                intent.putExtra("password", mPassword);
                startActivityForResult(intent, REQUEST_SIGN_IN);
                break;
            case R.id.sign_in_up_forget_password_tv:
                startActivityForResult(new Intent(this, PhoneNumberActivity.class), REQUEST_RESET_PASSWORD);
                break;
            case R.id.sign_in_up_sign_up_fl:
                signUp();
                break;
            case R.id.sign_in_up_sinaweibo_tv:
                signInSinaWeibo();
                break;
            case R.id.sign_in_up_qq_tv:
                signInQq();
                break;
            case R.id.sign_in_up_wechat_tv:
                mWaitWechat = true;
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "sign_in";
                WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).sendReq(req);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_SIGN_IN:
                if (data != null) {
                    mPhoneNumber = data.getStringExtra("phone_number");
                    mPassword = data.getStringExtra("password");
                    if (data.getIntExtra("login", 0) == 1) doneSignIn();
                }
                break;
            case REQUEST_SIGN_UP:
                doneSignIn();
                break;
            case REQUEST_RESET_PASSWORD:
                Toast.makeText(this, R.string.reset_password_success, Toast.LENGTH_LONG).show();
                mPhoneNumber = Preference.getLastLoginId(this);
                mPassword = null;
                break;
        }
    }

    private void signUp() {
        final String phoneNumber = mPhoneNumberEt.getText().toString().trim();
        String invalid = ValidUtil.isPhoneNumberValid(this, phoneNumber);
        if (invalid != null) {
            Toast.makeText(this, invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        setSignUpIng(true);
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.sendPhoneCode(PhoneNumberVerifyActivity.FROM_SIGN_INUP, phoneNumber, 0, phoneNumber, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                setSignUpIng(false);
                if (result.getCode() == 1) {
                    Intent intent = new Intent(SignInUpActivity.this, PhoneNumberVerifyActivity.class);
                    intent.putExtra("from", PhoneNumberVerifyActivity.FROM_SIGN_INUP);
                    intent.putExtra("uid", 0);
                    intent.putExtra("phone_number", phoneNumber);
                    startActivityForResult(intent, REQUEST_SIGN_UP);
                } else {
                    Toast.makeText(SignInUpActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                setSignUpIng(false);
                Toast.makeText(SignInUpActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSignUpIng(boolean ing) {
        mPhoneNumberEt.setEnabled(!ing);
        mSignUpFl.setEnabled(!ing);
        mSignUpPb.setVisibility(ing ? View.VISIBLE : View.GONE);
        mSignUpTv.setVisibility(ing ? View.GONE : View.VISIBLE);
    }

    private void signInSinaWeibo() {
        WeiboAuth weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.game-portal.example", "all");
        new SsoHandler(this, weiboAuth).authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                long expiresTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
                signInThirdParty("sina", values.getString("access_token"), values.getString("uid"), expiresTime);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Toast.makeText(SignInUpActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(SignInUpActivity.this, R.string.sign_in_cancelled, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void signInQq() {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        tencent.login(this, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                long expiresTime = System.currentTimeMillis() + json.optLong("expires_in") * 1000;
                signInThirdParty("qq", json.optString("access_token"), json.optString("openid"), expiresTime);
            }

            @Override
            public void onError(UiError error) {
                Toast.makeText(SignInUpActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(SignInUpActivity.this, R.string.sign_in_cancelled, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The app's loginBySdk call, as SplashActivity's signInThirdParty makes it; the platform's
     * token is kept so that the next start signs in again with it.
     */
    private void signInThirdParty(final String type, final String token, final String openid, final long expiresTime) {
        showProgressDialog();
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.userThirdPartyLogin(type, token, openid, null, blankUserInfo(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                dismissProgressDialog();
                LogUtil.log(Log.DEBUG, TAG, result.toString());
                if (result.getCode() == 1) {
                    int userType;
                    if (type.equals("sina")) {
                        userType = Preference.USER_TYPE_SINA_WEIBO;
                        Preference.saveSinaWeibo(SignInUpActivity.this, openid, token, expiresTime);
                    } else if (type.equals("qq")) {
                        userType = Preference.USER_TYPE_QQ;
                        Preference.saveQq(SignInUpActivity.this, openid, token, expiresTime);
                    } else {
                        userType = Preference.USER_TYPE_WECHAT;
                        Preference.saveWechat(SignInUpActivity.this, openid, token, expiresTime);
                    }
                    User user = (User) result.getBody();
                    user.setXgToken(XGPushConfig.getToken(SignInUpActivity.this));
                    Preference.saveUser(SignInUpActivity.this, userType, user);
                    SplashActivity.reportMyApps(user.getId(), AppUtil.getAppPackList(SignInUpActivity.this));
                    if (user.getMessage().size() > 0) {
                        SplashActivity.offLineMsg(user.getMessage(), SignInUpActivity.this);
                    }
                    SplashActivity.reportToken(SignInUpActivity.this, user.getId(), user.getXgToken());
                    Intent i = new Intent(SignInUpActivity.this, ChatService.class);
                    i.setAction("com.oola.app.oola_chat_start");
                    i.putExtra("user", user);
                    startService(i);
                    doneSignIn();
                } else {
                    Toast.makeText(SignInUpActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                dismissProgressDialog();
                Toast.makeText(SignInUpActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String blankUserInfo() {
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("headimgurl", "");
            infoJson.put("nickname", "");
            infoJson.put("sex", "");
            infoJson.put("province", "");
            infoJson.put("city", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoJson.toString();
    }

    private void showProgressDialog() {
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.sign_in_ing));
        mProgressDialogFragment.setArguments(bundle);
        mProgressDialogFragment.show(getSupportFragmentManager(), "SignInDialog");
    }

    private void dismissProgressDialog() {
        try {
            mProgressDialogFragment.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doneSignIn() {
        Intent intent = new Intent();
        intent.putExtra("checkId", mCheckId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
