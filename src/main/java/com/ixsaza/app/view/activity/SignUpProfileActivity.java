package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.util.ValidUtil;
import com.tencent.android.tpush.XGPushConfig;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of signing up, after PhoneNumberVerifyActivity checked the code sent to the
 * "phone_number" extra: the nickname and password. It registers the number (registerAPI), signs
 * in with it, sets the nickname, and answers RESULT_OK.
 */
public class SignUpProfileActivity extends ActionBarActivity {

    private String mPhoneNumber;
    private String mRegisteredPassword;
    private EditText mNicknameEt;
    private EditText mPasswordEt;
    private FrameLayout mDoneFl;
    private ProgressBar mDonePb;
    private TextView mDoneTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_sign_up_profile);
        mPhoneNumber = getIntent().getStringExtra("phone_number");
        mNicknameEt = (EditText) findViewById(R.id.sign_up_profile_nickname_et);
        mPasswordEt = (EditText) findViewById(R.id.sign_up_profile_password_et);
        mDoneFl = (FrameLayout) findViewById(R.id.sign_up_profile_done_fl);
        mDonePb = (ProgressBar) findViewById(R.id.sign_up_profile_done_pb);
        mDoneTv = (TextView) findViewById(R.id.sign_up_profile_done_tv);
        mDoneFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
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

    private void done() {
        final String nickname = mNicknameEt.getText().toString().trim();
        final String password = mRegisteredPassword != null ? mRegisteredPassword : mPasswordEt.getText().toString();
        String invalid = ValidUtil.isNicknameValid(this, nickname);
        if (invalid == null) invalid = ValidUtil.isPasswordValid(this, password);
        if (invalid != null) {
            Toast.makeText(this, invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        updateUIDoing(true);
        final IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        Listener registered = new Listener() {
            @Override
            void done(IxsazaResult<?> result) {
                mRegisteredPassword = password;
                api.userLogin(mPhoneNumber, password, SignInActivity.LOGIN_TYPE, new Listener() {
                    @Override
                    void done(IxsazaResult<?> result) {
                        final User user = (User) result.getBody();
                        JSONObject json = new JSONObject();
                        try {
                            json.put("nickname", nickname);
                        } catch (JSONException ignored) {
                        }
                        api.updateUserInfo(user.getId(), json.toString(), new Listener() {
                            @Override
                            void done(IxsazaResult<?> result) {
                                user.setNickname(nickname);
                                signedIn(user, password);
                            }
                        });
                    }
                });
            }
        };
        if (mRegisteredPassword != null) registered.done(null);
        else api.userRegister("phone", mPhoneNumber, password, SignInActivity.LOGIN_TYPE, registered);
    }

    private void signedIn(User user, String password) {
        user.setXgToken(XGPushConfig.getToken(this));
        Preference.saveUser(this, Preference.USER_TYPE_OOLA, user);
        Preference.savePassword(this, password);
        Preference.setLastLoginId(this, mPhoneNumber);
        SplashActivity.reportToken(this, user.getId(), user.getXgToken());
        Intent i = new Intent(this, ChatService.class);
        i.setAction("com.oola.app.oola_chat_start");
        i.putExtra("user", user);
        startService(i);
        Toast.makeText(this, R.string.sign_up_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    private void updateUIDoing(boolean doing) {
        mNicknameEt.setEnabled(!doing);
        mPasswordEt.setEnabled(!doing);
        mDoneFl.setEnabled(!doing);
        mDonePb.setVisibility(doing ? View.VISIBLE : View.GONE);
        mDoneTv.setVisibility(doing ? View.GONE : View.VISIBLE);
    }

    /** One step of the chain: code 1 goes on, anything else stops it with the server's message. */
    private abstract class Listener implements IxsazaResultListner {
        abstract void done(IxsazaResult<?> result);

        @Override
        public void callBack(IxsazaResult<?> result) {
            if (result.getCode() == 1) {
                done(result);
            } else {
                updateUIDoing(false);
                Toast.makeText(SignUpProfileActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void exception(Exception e) {
            updateUIDoing(false);
            Toast.makeText(SignUpProfileActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }
}
