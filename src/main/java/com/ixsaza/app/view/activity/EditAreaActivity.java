/*
 * Lets the user pick an area with CityPicker and saves it as the profile's "address" field. The
 * picker's current string is mirrored into mAreaTv at start and on each selection. The save menu
 * item sends the value as JSON to updateUserInfo. Only success code 1 returns key and value with
 * RESULT_OK and finishes; failures keep the screen open with a toast.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.CityPicker;

import org.json.JSONObject;

public class EditAreaActivity extends BaseActivity {
    private CityPicker mCityPicker;
    private TextView mAreaTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_edit_area);

        mCityPicker = (CityPicker) findViewById(R.id.citypicker);
        mAreaTv = (TextView) findViewById(R.id.edit_area_tv);

        mCityPicker.setOnSelectingListener(new CityPicker.OnSelectingListener() {
            @Override
            public void selected(boolean selected) {
                // The label changes only when the picker yields a non-null string; otherwise it
                // keeps the last value shown.
                String city_string = mCityPicker.getCity_string();
                if (city_string != null) {
                    mAreaTv.setText(city_string);
                }
            }
        });

        // Shows the picker's initial selection before any user change.
        String city_string = mCityPicker.getCity_string();
        if (city_string != null) {
            mAreaTv.setText(city_string);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_item, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so both home and save report the item as handled; only the default
        // branch defers to super.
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
        // Sends what the picker currently holds, not the label text. A null city makes
        // JSONObject.put drop the key, so the request body becomes {}.
        String city_string = mCityPicker.getCity_string();

        final String key = "address";
        final String value = city_string;
        update(key, value);
    }

    private void update(final String key, final String value) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        JSONObject json = new JSONObject();
        try {
            // A JSONException from put, or anything thrown while the request starts, lands in the
            // outer catch and shows unknown_error.
            json.put(key, value);
            api.updateUserInfo(Preference.getUserId(this), json.toString(), new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> result) {
                    if (result.getCode() == 1) {
                        Intent intent = new Intent();
                        // The caller receives the field name and its new value, so it can update
                        // its copy without reloading.
                        intent.putExtra("key", key);
                        intent.putExtra("value", value);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(EditAreaActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void exception(Exception e) {
                    Toast.makeText(EditAreaActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(EditAreaActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
    }
}
