package com.ixsaza.app.view.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ValidUtil;

/**
 * Changes the signed-in user's password (editUserPassword): the old one, the new one twice. The
 * new password is kept for the next start's sign-in.
 */
public class EditPasswordActivity extends BaseActivity {

    private EditText mOldEt;
    private EditText mNewEt;
    private EditText mConfirmEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_edit_password);
        mOldEt = (EditText) findViewById(R.id.edit_password_old_et);
        mNewEt = (EditText) findViewById(R.id.edit_password_new_et);
        mConfirmEt = (EditText) findViewById(R.id.edit_password_confirm_et);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                done();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void done() {
        String oldPassword = mOldEt.getText().toString();
        final String newPassword = mNewEt.getText().toString();
        String invalid = ValidUtil.isPasswordValid(this, oldPassword);
        if (invalid == null) invalid = ValidUtil.isPasswordValid(this, newPassword);
        if (invalid == null && !newPassword.equals(mConfirmEt.getText().toString())) {
            invalid = getString(R.string.password_not_same);
        }
        if (invalid != null) {
            Toast.makeText(this, invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.editUserPassword(Preference.getUserId(this), oldPassword, newPassword, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    Preference.savePassword(EditPasswordActivity.this, newPassword);
                    Toast.makeText(EditPasswordActivity.this, R.string.edit_password_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(EditPasswordActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(EditPasswordActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
