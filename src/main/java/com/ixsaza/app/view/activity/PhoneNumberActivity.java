/*
 * Collects a phone number for the password-reset flow. A typed number is checked by ValidUtil and
 * confirmed in a dialog, then sent to the API's phone-code request. On success the user moves on
 * to PhoneNumberVerifyActivity. The keyboard's done action and the next button both enter at
 * done(), and the dialog's OK button reaches requestVerifyCode() through onClicked, which this
 * activity receives as the dialog's listener. The progress dialog field is set by
 * requestVerifyCode and closed by its listener callbacks, and a RESULT_OK coming back from the
 * verification screen is passed on to this activity's caller.
 */
package com.ixsaza.app.view.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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

public class PhoneNumberActivity extends ActionBarActivity implements SimpleDialogFragment.OnDialogButtonClickedListener {

    private static final String TAG = "PhoneNumberActivity";

    private TextView mAreaCodeTv;
    private EditText mPhoneNumberEt;
    private FrameLayout mNextFl;
    private TextView mNextTv;
    private ProgressBar mNextPb;
    private ProgressDialogFragment mProgressDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_phone_number);

        mAreaCodeTv = (TextView) findViewById(R.id.phone_number_area_code_tv);
        mPhoneNumberEt = (EditText) findViewById(R.id.phone_number_et);
        mNextFl = (FrameLayout) findViewById(R.id.phone_number_next_fl);
        mNextPb = (ProgressBar) findViewById(R.id.phone_number_next_pb);
        mNextTv = (TextView) findViewById(R.id.phone_number_next_tv);


        // Only IME_ACTION_DONE is consumed and runs the same check as the next button; returning
        // false for other actions leaves them to the editor's default handling.
        mPhoneNumberEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                     @Override
                                                     public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                         boolean handled = false;
                                                         if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                             done();
                                                             handled = true;
                                                         }
                                                         return handled;
                                                     }
                                                 }
        );

        mNextFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking is paired here and in onPause, so each interval the screen is in
        // front is reported.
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
        boolean b;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen without setting a result.
            case android.R.id.home:
                finish();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked. This activity starts one child,
        // PhoneNumberVerifyActivity with request code 0, so a RESULT_OK from it is relayed upward
        // and this screen closes, while any other code leaves the user here to try again.
        switch (resultCode) {
            case Activity.RESULT_OK:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onClicked(SimpleDialogFragment dialogFragment, DialogInterface dialog, int which, int position) {
        // The tag must match the one given in showConfirmDialog; clicks from dialogs with other
        // tags are ignored.
        if (dialogFragment.getTag().equals("ConfirmDialog")) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    requestVerifyCode();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    }

    private void done() {
        String phoneNumber = mPhoneNumberEt.getText().toString().trim();
        // isPhoneNumberValid returns an error message for a rejected number and null for an
        // accepted one, so it is called a second time to get the text for the toast.
        if (ValidUtil.isPhoneNumberValid(this, phoneNumber) != null) {
            Toast.makeText(this, ValidUtil.isPhoneNumberValid(this, phoneNumber), Toast.LENGTH_SHORT).show();
        } else {
            showConfirmDialog();
        }
    }

    private void showConfirmDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        Bundle bundle = new Bundle();
        String title = getString(R.string.confirm_phone_number);
        // The message shows the same trimmed field text that requestVerifyCode reads again, so the
        // number confirmed is the number sent.
        String message = getString(R.string.send_to_phone_number) + mPhoneNumberEt.getText().toString().trim();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positive", getString(android.R.string.ok));
        bundle.putString("negative", getString(android.R.string.cancel));
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "ConfirmDialog");
    }

    private void requestVerifyCode() {
        // Not cancelable, so the user cannot close the progress dialog; only the listener
        // callbacks below dismiss it.
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.sending_verify_message));
        mProgressDialogFragment.setArguments(bundle);
        mProgressDialogFragment.show(getSupportFragmentManager(), "SendMessageDialog");

        final String phoneNumber = mPhoneNumberEt.getText().toString().trim();
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        // -1 is passed where PhoneNumberVerifyActivity passes its uid, and the number fills both
        // the second and fourth arguments.
        ixsazaAPI.sendPhoneCode(PhoneNumberVerifyActivity.FROM_RESET_PASSWORD, phoneNumber, -1, phoneNumber, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                // The result can arrive after the activity has stopped or saved state, when a plain
                // dismiss of a dialog fragment would throw, so state loss is allowed here. The catch
                // keeps anything else from crashing the callback.
                try {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                    // A code of 1 is the success value both screens check; any other code shows
                    // the message returned with the result.
                    if (ixsazaResult.getCode() == 1) {
                        intentToPhoneNumberVerify(phoneNumber);
                    } else {
                        Toast.makeText(PhoneNumberActivity.this, ixsazaResult.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void exception(Exception e) {
                // Failures reported by the API land here, and the dialog is closed the same way as
                // in callBack so the screen is not left blocked behind it.
                try {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                    Toast.makeText(PhoneNumberActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    private void intentToPhoneNumberVerify(String phoneNumber) {
        // These extras must match what PhoneNumberVerifyActivity.onCreate reads; with
        // FROM_RESET_PASSWORD it does not read a uid.
        Intent intent = new Intent(this, PhoneNumberVerifyActivity.class);
        intent.putExtra("from", PhoneNumberVerifyActivity.FROM_RESET_PASSWORD);
        intent.putExtra("phone_number", phoneNumber);
        // Started for a result so that onActivityResult above can relay a completed reset back to
        // the caller.
        startActivityForResult(intent, 0);
    }
}
