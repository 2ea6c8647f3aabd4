package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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

import org.json.JSONObject;

/**
 * Edits one field of the signed-in user, named by the "key" extra ("nickname", "signature", "job",
 * "company", "like", "remark", "qq", "email") and shown with its "value". Save sends it
 * (updateUserInfo) and hands the same key and value back, as EditAreaActivity does.
 */
public class EditProfileItemActivity extends BaseActivity {

    private String mKey;
    private String mValue;
    private EditText mValueEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_edit_profile_item);
        mKey = getIntent().getStringExtra("key");
        mValue = getIntent().getStringExtra("value");
        mValueEt = (EditText) findViewById(R.id.edit_profile_item_et);
        if (mKey.equals("qq")) {
            mValueEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (mKey.equals("email")) {
            mValueEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        }
        mValueEt.setText(mValue);
        mValueEt.setSelection(mValueEt.length());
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
        String value = mValueEt.getText().toString().trim();
        String invalid = null;
        if (mKey.equals("nickname")) {
            invalid = ValidUtil.isNicknameValid(this, value);
        } else if (mKey.equals("qq")) {
            invalid = ValidUtil.isQQValid(this, value);
        } else if (mKey.equals("email")) {
            invalid = ValidUtil.isEmailAddressValid(this, value);
        }
        if (invalid != null) {
            Toast.makeText(this, invalid, Toast.LENGTH_SHORT).show();
        } else if (value.equals(mValue)) {
            Toast.makeText(this, R.string.no_change, Toast.LENGTH_SHORT).show();
        } else {
            update(mKey, value);
        }
    }

    private void update(final String key, final String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.updateUserInfo(Preference.getUserId(this), json.toString(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("key", key);
                    intent.putExtra("value", value);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(EditProfileItemActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(EditProfileItemActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
