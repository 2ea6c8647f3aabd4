/*
 * Checks an SMS verification code for one of three flows chosen by the from extra: sign-up,
 * password reset or binding a number. On open it reads the flow, the number and, for sign-up only,
 * the uid from the intent. It then starts a 60-second countdown during which the resend control is
 * disabled and has no context menu. When the timer ends or the activity is destroyed,
 * stopCountDown turns that control into a context menu whose item requests a new code and restarts
 * the countdown. Submitting a code calls checkPhoneCode, and on success the result branches on the
 * flow. Back and up both ask for confirmation before leaving.
 */
package com.ixsaza.app.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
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
import com.ixsaza.app.util.ValidUtil;
import com.ixsaza.app.view.fragment.ProgressDialogFragment;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;
import com.umeng.analytics.MobclickAgent;

public class PhoneNumberVerifyActivity extends ActionBarActivity implements SimpleDialogFragment.OnDialogButtonClickedListener {
    private static final String TAG = "PhoneNumberVerifyActivity";

    /**
     * Values of the from extra. Callers such as PhoneNumberActivity pass them, and mFrom is sent
     * to the API in both sendPhoneCode and checkPhoneCode.
     */
    public final static int FROM_SIGN_INUP = 1;
    public final static int FROM_RESET_PASSWORD = 2;
    public final static int FROM_BIND = 3;

    /**
     * Resend wait in seconds; startCountDown multiplies it by 1000, giving a 60000 ms timer with
     * 1000 ms ticks.
     */
    private final static int TIME = 60;

    private int mFrom;
    /**
     * Read from the intent only for FROM_SIGN_INUP; in the other flows it stays 0 and is still
     * passed to both API calls.
     */
    private int mUid;
    private String mPhoneNumber;
    private EditText mCodeEt;
    private TextView mCountDownResendTv;
    private FrameLayout mNextFl;
    private TextView mNextTv;
    private ProgressBar mNextPb;
    private ResendCountDownTimer mResendCountDownTimer;

    private ProgressDialogFragment mProgressDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_phone_number_verify);

        Intent intent = getIntent();
        // Without extras, mFrom stays 0, which matches no branch of the switch in
        // verifyPhoneNumber, and mPhoneNumber stays null.
        if (intent.getExtras() != null) {
            mFrom = intent.getExtras().getInt("from");

            if (mFrom == FROM_SIGN_INUP) {
                mUid = intent.getExtras().getInt("uid");
            }

            mPhoneNumber = intent.getExtras().getString("phone_number");
        }

        mCodeEt = (EditText) findViewById(R.id.phone_number_verify_code_et);
        mCountDownResendTv = (TextView) findViewById(R.id.phone_number_verify_count_down_resend_code_tv);
        mNextFl = (FrameLayout) findViewById(R.id.phone_number_verify_next_fl);
        mNextPb = (ProgressBar) findViewById(R.id.phone_number_verify_next_pb);
        mNextTv = (TextView) findViewById(R.id.phone_number_verify_next_tv);

        mCodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                              @Override
                                              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                  boolean handled = false;
                                                  if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                      next();
                                                      handled = true;
                                                  }
                                                  return handled;
                                              }
                                          }
        );

        // The menu only opens after stopCountDown has registered this view for a context menu;
        // during the countdown the view is unregistered and disabled.
        mCountDownResendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountDownResendTv.showContextMenu();
            }
        });


        mNextFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // Starts the resend wait as soon as the screen opens, before any resend has been requested
        // here.
        startCountDown();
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so it stops calling back into this activity's views; stopCountDown
        // also resets the resend text.
        stopCountDown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: both show the exit confirmation instead of finishing at
                // once.
                showConfirmExitDialog();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu comes from resend_verify_code, and its action_resend_verify_code item is
        // handled in onContextItemSelected.
        getMenuInflater().inflate(R.menu.resend_verify_code, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case R.id.action_resend_verify_code:
                requestVerifyCode();
                b = true;
                break;
            default:
                b = super.onContextItemSelected(item);
        }
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both children, the profile and reset screens, are started with request code 0. A
        // RESULT_OK from either is passed up to this activity's caller, such as
        // PhoneNumberActivity, which closes in turn.
        switch (resultCode) {
            case Activity.RESULT_OK:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        showConfirmExitDialog();
    }

    @Override
    public void onClicked(SimpleDialogFragment dialogFragment, DialogInterface dialog, int which, int position) {
        // Only the exit dialog shown by showConfirmExitDialog is handled; OK leaves the screen and
        // cancel keeps the user waiting for the code.
        if (dialogFragment.getTag().equals("ConfirmExitDialog")) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    }

    private void startCountDown() {
        // Any running timer is cancelled first, so a resend never leaves two timers writing to the
        // same text view.
        if (mResendCountDownTimer != null) {
            mResendCountDownTimer.cancel();
            mResendCountDownTimer = null;
        }
        mResendCountDownTimer = new ResendCountDownTimer(TIME * 1000, 1000);
        mResendCountDownTimer.start();


        // Sets the full count straight away, the prefix then 60 then the seconds suffix, so the
        // text is right before the first tick arrives.
        mCountDownResendTv.setText(getString(R.string.receive_message_prefix) + TIME + getString(R.string.second));
        mCountDownResendTv.setEnabled(false);
        // Unregistering keeps showContextMenu from opening the resend menu while the wait runs.
        unregisterForContextMenu(mCountDownResendTv);

    }

    private void stopCountDown() {
        if (mResendCountDownTimer != null) {
            mResendCountDownTimer.cancel();
            mResendCountDownTimer = null;
        }
        // Reached from onFinish and onDestroy; the countdown text becomes the can't-get-code
        // prompt and the view is enabled with its resend menu registered.
        mCountDownResendTv.setText(R.string.cant_get_verify_code);
        mCountDownResendTv.setEnabled(true);
        registerForContextMenu(mCountDownResendTv);
    }

    private void showConfirmExitDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.tip));
        bundle.putString("message", getString(R.string.sign_up_verify_code_confirm_exit));
        bundle.putString("positive", getString(R.string.sign_up_verify_code_confirm_exit_ok));
        bundle.putString("negative", getString(R.string.sign_up_verify_code_confirm_exit_wait));
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, "ConfirmExitDialog");
    }


    private void setCountDownText(long remain) {
        // Integer division floors the milliseconds left, so 59400 ms shows as 59.
        mCountDownResendTv.setText(getString(R.string.receive_message_prefix) + remain / 1000 + getString(R.string.second));
    }


    private void next() {
        String verifyCode = mCodeEt.getText().toString().trim();
        // A non-null return is the error text shown to the user; null means the code passed and is
        // submitted.
        if (ValidUtil.isVerifyCodeValid(this, verifyCode) != null) {
            Toast.makeText(this, ValidUtil.isVerifyCodeValid(this, verifyCode), Toast.LENGTH_SHORT).show();
        } else {
            verifyPhoneNumber(verifyCode);
        }
    }

    private void requestVerifyCode() {
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.sending_verify_message));
        mProgressDialogFragment.setArguments(bundle);
        mProgressDialogFragment.show(getSupportFragmentManager(), "SendMessageDialog");

        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        // Uses the flow, uid and number the screen was opened with. On success the countdown
        // restarts, so resend is locked again for another 60 seconds.
        ixsazaAPI.sendPhoneCode(mFrom, mPhoneNumber, mUid, mPhoneNumber, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                try {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                    if (result.getCode() == 1) {
                        startCountDown();
                        Toast.makeText(PhoneNumberVerifyActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PhoneNumberVerifyActivity.this, getString(R.string.send_failed) + getString(R.string.comma) + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void exception(Exception e) {
                // Closes the progress dialog the same way as callBack, so the screen is not left
                // blocked after a failure.
                mProgressDialogFragment.dismissAllowingStateLoss();
                Toast.makeText(PhoneNumberVerifyActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void verifyPhoneNumber(String code) {
        // Locks the code field, resend and next while checking; both listener callbacks restore
        // the controls.
        updateUINextIng();
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        // Integer.parseInt turns the trimmed text into the int the API takes, so the text "4821"
        // is sent as 4821.
        ixsazaAPI.checkPhoneCode(mFrom, Integer.parseInt(code), mPhoneNumber, mUid, mPhoneNumber, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                updateUINext();
                if (result.getCode() == 1) {
                    // Sign-up opens the profile screen, reset opens the password screen, and bind
                    // returns RESULT_OK and closes at once. The two screens that are opened report
                    // back through onActivityResult.
                    switch (mFrom) {
                        case FROM_SIGN_INUP:
                            intentToSignUpProfile();
                            break;
                        case FROM_RESET_PASSWORD:
                            // The cast requires the result body to be a String, which is handed to
                            // ResetPasswordActivity as its key extra together with the verified
                            // number.
                            intentToResetPassword(mPhoneNumber, (String) result.getBody());
                            break;
                        case FROM_BIND:
                            setResult(Activity.RESULT_OK);
                            finish();
                            break;

                    }
                } else {
                    Toast.makeText(PhoneNumberVerifyActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                updateUINext();
                Toast.makeText(PhoneNumberVerifyActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the progress bar inside the next button and disables input, so the same code cannot be
     * submitted again while one check is pending.
     */
    private void updateUINextIng() {
        mCodeEt.setEnabled(false);
        mCountDownResendTv.setEnabled(false);
        mNextPb.setVisibility(View.VISIBLE);
        mNextTv.setText(R.string.verifying);
        mNextFl.setEnabled(false);
    }

    private void updateUINext() {
        mCodeEt.setEnabled(true);
        // Enabling the resend view does not register its context menu; only stopCountDown does
        // that.
        mCountDownResendTv.setEnabled(true);
        mNextPb.setVisibility(View.GONE);
        mNextTv.setText(R.string.next);
        mNextFl.setEnabled(true);
    }



    private void intentToSignUpProfile() {
        Intent intent = new Intent(PhoneNumberVerifyActivity.this, SignUpProfileActivity.class);
        // mUid here is the value read from the intent, which onCreate only reads for the sign-up
        // flow.
        intent.putExtra("uid", mUid);
        intent.putExtra("phone_number", mPhoneNumber.toString());
        startActivityForResult(intent, 0);
    }

    private void intentToResetPassword(String phoneNumber, String key) {
        Intent intent = new Intent(PhoneNumberVerifyActivity.this, ResetPasswordActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("key", key);
        startActivityForResult(intent, 0);
    }

    /**
     * Each tick rewrites the resend text with the whole seconds left through setCountDownText.
     * When the timer finishes, it hands over to stopCountDown, which unlocks resending.
     */
    private class ResendCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            setCountDownText(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            stopCountDown();
        }
    }


}
