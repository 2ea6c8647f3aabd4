/*
 * Signs a user in with a phone number and password, which the launching intent's extras may
 * prefill. done checks both fields locally and shows the first error as a toast above the sign-in
 * button; otherwise signIn locks the form and calls the login API. On success the returned user is
 * saved with its push token and password, several reports are sent, the chat service is started
 * and the screen finishes with login set to 1. On failure the form is unlocked and either the
 * server's message or a network error is shown. myFinish always returns RESULT_OK along with the
 * typed phone number and password.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.ValidUtil;
import com.ixsaza.app.view.fragment.ProgressDialogFragment;
import com.tencent.android.tpush.XGPushConfig;
import com.umeng.analytics.MobclickAgent;

public class SignInActivity extends ActionBarActivity {

    /**
     * Login type passed to userLogin as its third argument.
     */
    public static final int LOGIN_TYPE = 1;
    private static final String TAG = "SignInActivity";
    private EditText mPhoneNumberEt;
    private EditText mPasswordEt;
    private FrameLayout mSignInFl;
    private ProgressBar mSignInPb;
    private TextView mSignInTv;
    private ProgressDialogFragment mProgressDialogFragment;

    // Prefilled values passed in by the launching intent
    private String mPhoneNumber;
    private String mPassword;

    /**
     * Holds the most recently shown toast; each error path replaces it.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_sign_in);
        Intent intent = getIntent();
        // The extras are optional. Without them both values stay null and the fields are left
        // empty.
        if (intent != null && intent.getExtras() != null) {
            mPhoneNumber = intent.getExtras().getString("phone_number");
            mPassword = intent.getExtras().getString("password");
        }
        mPhoneNumberEt = (EditText) findViewById(R.id.sign_in_phone_number_et);
        mPasswordEt = (EditText) findViewById(R.id.sign_in_password_et);
        mSignInFl = (FrameLayout) findViewById(R.id.sign_in_fl);
        mSignInPb = (ProgressBar) findViewById(R.id.sign_in_pb);
        mSignInTv = (TextView) findViewById(R.id.sign_in_tv);
        if (mPhoneNumber != null) {
            mPhoneNumberEt.setText(mPhoneNumber);
            // Places the cursor after the prefilled number.
            mPhoneNumberEt.setSelection(mPhoneNumber.length());
        }
        if (mPassword != null) {
            mPasswordEt.setText(mPassword);
        }
        // The keyboard's Done action on the password field submits just like the sign-in button;
        // any other action is left unhandled.
        mPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    done();
                    handled = true;
                }
                return handled;
            }
        });
        mSignInFl.setOnClickListener(new View.OnClickListener() {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case android.R.id.home:
                myFinish(0);
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        myFinish(0);
    }

    /**
     * Each validator returns an error message, or null when the input is valid. The phone number
     * is trimmed but the password is not. The phone check runs first, so only one error is shown
     * at a time. Each validator is called twice: once to test and once to get the toast text.
     */
    public void done() {
        String phoneNumber = mPhoneNumberEt.getText().toString().trim();
        String password = mPasswordEt.getText().toString();
        if (ValidUtil.isPhoneNumberValid(this, phoneNumber) != null) {
            mToast = Toast.makeText(
                    this,
                    ValidUtil.isPhoneNumberValid(this, phoneNumber),
                    Toast.LENGTH_SHORT);
            int[] location = new int[2];
            mSignInFl.getLocationOnScreen(location);
            // Places the toast 240 pixels above the button's top on screen. For example, a button
            // whose top is at y=1500 gives a vertical offset of 1260 from the top.
            mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 240);
            mToast.show();
        } else if (ValidUtil.isPasswordValid(this, password) != null) {
            mToast = Toast.makeText(
                    this,
                    ValidUtil.isPasswordValid(this, password),
                    Toast.LENGTH_SHORT);
            int[] location = new int[2];
            mSignInFl.getLocationOnScreen(location);
            mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 240);
            mToast.show();
        } else {
            signIn(phoneNumber, password);
        }
    }

    /**
     * Disables the form and shows the spinner until a callback arrives. Both callbacks re-enable
     * the form first, so it never stays locked after a response or an exception.
     */
    private void signIn(final String phoneOrEmail, final String password) {
        updateUISignInIng();
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.userLogin(phoneOrEmail, password, LOGIN_TYPE, new IxsazaResultListner() {

            @Override
            public void callBack(IxsazaResult<?> result) {
                updateUISignIn();
                LogUtil.log(Log.DEBUG, TAG, result.toString());
                // Code 1 marks success, and the body is then cast to User. The push token is
                // attached before the user is saved, so both the stored user and the token report
                // carry it. Offline messages are handed on only when the user's message list is
                // not empty.
                if (result.getCode() == 1) {
                    User user = (User) result.getBody();
                    user.setXgToken(XGPushConfig.getToken(SignInActivity.this));
                    Preference.saveUser(SignInActivity.this, 0, user);
                    Preference.savePassword(SignInActivity.this, password);
                    SplashActivity.reportMyApps(user.getId(), AppUtil.getAppPackList(SignInActivity.this));
                    if (user.getMessage().size() > 0) {
                        SplashActivity.offLineMsg(user.getMessage(), SignInActivity.this);
                    }
                    SplashActivity.reportToken(SignInActivity.this, user.getId(), user.getXgToken());
                    startChatService(user);
                    // Remembers the identifier used to sign in, then finishes with login set to 1.
                    Preference.setLastLoginId(SignInActivity.this, phoneOrEmail);
                    myFinish(1);
                } else {
                    mToast = Toast.makeText(
                            SignInActivity.this,
                            result.getMessage(),
                            Toast.LENGTH_LONG);
                    int[] location = new int[2];
                    mSignInFl.getLocationOnScreen(location);
                    mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 240);
                    mToast.show();
                }
            }

            @Override
            public void exception(Exception e) {
                updateUISignIn();
                mToast = Toast.makeText(
                        SignInActivity.this,
                        R.string.network_error,
                        Toast.LENGTH_LONG);
                int[] location = new int[2];
                mSignInFl.getLocationOnScreen(location);
                mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - 240);
                mToast.show();
            }
        });
    }

    /**
     * Locks both fields and the button, and swaps the button label for the progress spinner;
     * updateUISignIn reverses each step.
     */
    private void updateUISignInIng() {
        mPhoneNumberEt.setEnabled(false);
        mPasswordEt.setEnabled(false);
        mSignInFl.setEnabled(false);
        mSignInPb.setVisibility(View.VISIBLE);
        mSignInTv.setVisibility(View.GONE);
    }

    private void updateUISignIn() {
        mPhoneNumberEt.setEnabled(true);
        mPasswordEt.setEnabled(true);
        mSignInFl.setEnabled(true);
        mSignInPb.setVisibility(View.GONE);
        mSignInTv.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the signed-in user as an extra along with the start action string.
     */
    private void startChatService(User user) {
        Intent i = new Intent(this, ChatService.class);
        i.setAction("com.oola.app.oola_chat_start");
        i.putExtra("user", user);
        startService(i);
    }

    /**
     * RESULT_OK is set every time, and the login extra tells the caller what happened: 1 after a
     * successful sign-in, 0 after Back or Up. The current text of both fields is returned as well.
     */
    private void myFinish(int login) {
        Intent intent = new Intent();
        intent.putExtra("login", login);
        intent.putExtra("phone_number", mPhoneNumberEt.getText().toString());
        intent.putExtra("password", mPasswordEt.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

}
