package com.ixsaza.app.view.activity;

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
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ValidUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Last step of resetting the password: the new password for the "phone_number" extra, sent with
 * the "key" that checking the SMS code gave (findPassword). Answers RESULT_OK once it is set.
 */
public class ResetPasswordActivity extends ActionBarActivity {

    private String mPhoneNumber;
    private String mKey;
    private EditText mPasswordEt;
    private FrameLayout mDoneFl;
    private ProgressBar mDonePb;
    private TextView mDoneTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_reset_password);
        mPhoneNumber = getIntent().getStringExtra("phone_number");
        mKey = getIntent().getStringExtra("key");
        ((TextView) findViewById(R.id.reset_password_phone_number_tv)).setText(mPhoneNumber);
        mPasswordEt = (EditText) findViewById(R.id.reset_password_password_et);
        mDoneFl = (FrameLayout) findViewById(R.id.reset_password_done_fl);
        mDonePb = (ProgressBar) findViewById(R.id.reset_password_done_pb);
        mDoneTv = (TextView) findViewById(R.id.reset_password_done_tv);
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
        String password = mPasswordEt.getText().toString();
        String invalid = ValidUtil.isPasswordValid(this, password);
        if (invalid != null) {
            Toast.makeText(this, invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        updateUIDoing(true);
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.findPassword(mKey, mPhoneNumber, password, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                updateUIDoing(false);
                if (result.getCode() == 1) {
                    Preference.setLastLoginId(ResetPasswordActivity.this, mPhoneNumber);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ResetPasswordActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                updateUIDoing(false);
                Toast.makeText(ResetPasswordActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateUIDoing(boolean doing) {
        mPasswordEt.setEnabled(!doing);
        mDoneFl.setEnabled(!doing);
        mDonePb.setVisibility(doing ? View.VISIBLE : View.GONE);
        mDoneTv.setVisibility(doing ? View.GONE : View.VISIBLE);
    }
}
