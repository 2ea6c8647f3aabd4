/*
 * Shows the signed-in user's account details (id, phone number, QQ and email). The user can edit
 * QQ or email in a separate item editor, or open the password screen. The user is loaded once from
 * Preference in onCreate and changed in memory as results return from EditProfileItemActivity. It
 * is written back only by myFinish, which both the up button and the back key call.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AccountSecurityActivity";
    /**
     * In-memory user; setInfo changes it, and myFinish saves it under the user type already
     * stored.
     */
    private User mUser;

    private TextView mOolaIdTv;
    private TextView mPhoneNumberTv;
    private LinearLayout mQqLl;
    private TextView mQqTv;
    private LinearLayout mEmailAddressLl;
    private TextView mEmailAddressTv;
    private TextView mEditPasswordTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_account_security);
        mOolaIdTv = (TextView) findViewById(R.id.account_security_oola_id_tv);
        mPhoneNumberTv = (TextView) findViewById(R.id.account_security_phone_number_tv);
        mQqLl = (LinearLayout) findViewById(R.id.account_security_qq_ll);
        mQqTv = (TextView) findViewById(R.id.account_security_qq_tv);
        mEmailAddressLl = (LinearLayout) findViewById(R.id.account_security_email_address_ll);
        mEmailAddressTv = (TextView) findViewById(R.id.account_security_email_address_tv);
        mEditPasswordTv = (TextView) findViewById(R.id.account_security_edit_password_tv);

        // The three rows share this activity's onClick, which tells them apart by view id.
        mQqLl.setOnClickListener(this);
        mEmailAddressLl.setOnClickListener(this);
        mEditPasswordTv.setOnClickListener(this);

        // The user must be loaded before setup, which reads each field from it, and before any
        // click, since onClick reads it too.
        mUser = Preference.getUser(this);
        setup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select;
        switch (item.getItemId()) {
            case android.R.id.home:
                myFinish();
                select = true;
                break;
           default:
               select = super.onOptionsItemSelected(item);
               break;
        }
        return select;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the only one started, by intentEditItem.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            // The editor is expected to send back the same "key" it was given,
                            // "qq" or "email"; setInfo ignores any other key.
                            String key = bundle.getString("key");
                            String value = bundle.getString("value");
                            setInfo(key, value);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through myFinish so in-memory edits are saved before the screen closes.
        myFinish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_security_qq_ll:
                String qq = "";
                // A null or empty QQ is passed as "", so the editor always receives a non-null
                // value.
                if (mUser.getQQ() != null && mUser.getQQ().length() > 0) {
                    qq = mUser.getQQ();
                }
                intentEditItem("qq", qq);
                break;
            case R.id.account_security_email_address_ll:
                String email = "";
                if (mUser.getEmailAddress() != null && mUser.getEmailAddress().length() > 0) {
                    email = mUser.getEmailAddress();
                }
                intentEditItem("email", email);
                break;
            case R.id.account_security_edit_password_tv:
                intentToEditPassword();
                break;
        }
    }

    private void setup () {
        // A null field leaves the layout's text in place; an empty QQ or email shows the not_input
        // string instead.
        if (mUser.getOolaId() != null) {
            mOolaIdTv.setText(mUser.getOolaId());
        }
        if (mUser.getPhoneNumber() != null) {
            mPhoneNumberTv.setText(mUser.getPhoneNumber());
        }
        if (mUser.getQQ() != null) {
            if (mUser.getQQ().length() > 0) {
                mQqTv.setText(mUser.getQQ());
            } else {
                mQqTv.setText(R.string.not_input);
            }
        }
        if (mUser.getEmailAddress() != null) {
            if (mUser.getEmailAddress().length() > 0) {
                mEmailAddressTv.setText(mUser.getEmailAddress());
            } else {
                mEmailAddressTv.setText(R.string.not_input);
            }
        }
    }

    private void intentEditItem (String key, String value) {
        Intent intent = new Intent(this, EditProfileItemActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        // Request code 0 ties the editor's result to the case handled in onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void intentToEditPassword () {
        Intent intent = new Intent(this, EditPasswordActivity.class);
        startActivity(intent);
    }


    private void setInfo(String key, String value) {
        // The returned value is shown as it is, so an empty value here gives empty text, not the
        // not_input string that setup uses.
        if (key.equals("qq")) {
            mUser.setQQ(value);
            mQqTv.setText(value);
        } else if (key.equals("email")) {
            mUser.setEmailAddress(value);
            mEmailAddressTv.setText(value);
        }
    }

    private void myFinish () {
        // Saves under the current stored user type, so only the user fields change.
        Preference.saveUser(this, Preference.getUserType(this), mUser);
        finish();
    }
}
