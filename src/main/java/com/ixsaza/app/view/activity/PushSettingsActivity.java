/*
 * Shows five on/off switches for push notification kinds (chat, follow, status, comment, flower),
 * each backed by a boolean preference that Preference.isPushXXOO reads and Preference.setPushXXOO
 * writes. onCreate finds each row layout and its CheckBox, makes each row clickable, and then
 * calls setup. setup loads every box from its preference key before attaching the listener that
 * writes changes back. Tapping a row goes through onClick, which flips the box, and the flip fires
 * that box's listener, so a row tap and a direct tap on the box end in the same preference write.
 */
package com.ixsaza.app.view.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixsaza.app.R;
import com.ixsaza.app.model.constant.Preference;

/**
 * 推送
 */
public class PushSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each row layout pairs with the CheckBox declared below it: the layout is the larger touch
     * target, and the box holds the value that is saved.
     */
    private LinearLayout mPushChatLl;
    private CheckBox mPushChatCb;
    private LinearLayout mPushFollowLl;
    private CheckBox mPushFollowCb;
    private LinearLayout mPushStatusLl;
    private CheckBox mPushStatusCb;
    private LinearLayout mPushCommentLl;
    private CheckBox mPushCommentCb;
    private LinearLayout mPushFlowerLl;
    private CheckBox mPushFlowerCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home icon is hidden but the up arrow is shown; selecting the arrow reaches
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_push_settings);

        mPushChatLl = (LinearLayout) findViewById(R.id.push_settings_chat_ll);
        mPushChatCb = (CheckBox) findViewById(R.id.push_settings_chat_cb);

        mPushFollowLl = (LinearLayout) findViewById(R.id.push_settings_follow_ll);
        mPushFollowCb = (CheckBox) findViewById(R.id.push_settings_follow_cb);

        mPushStatusLl = (LinearLayout) findViewById(R.id.push_settings_status_ll);
        mPushStatusCb = (CheckBox) findViewById(R.id.push_settings_status_cb);

        mPushCommentLl = (LinearLayout) findViewById(R.id.push_settings_comment_ll);
        mPushCommentCb = (CheckBox) findViewById(R.id.push_settings_comment_cb);

        mPushFlowerLl = (LinearLayout) findViewById(R.id.push_settings_flower_ll);
        mPushFlowerCb = (CheckBox) findViewById(R.id.push_settings_flower_cb);

        // events
        mPushChatLl.setOnClickListener(this);
        mPushChatCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        mPushChatLl.setOnClickListener(this);
        mPushFollowLl.setOnClickListener(this);
        mPushStatusLl.setOnClickListener(this);
        mPushCommentLl.setOnClickListener(this);
        mPushFlowerLl.setOnClickListener(this);

        // Must run after every view has been found above, because setup dereferences all five
        // CheckBox fields.
        setup();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up closes the activity and reports the item as handled; any other item goes to the
     * superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to its own box, and that box's state is inverted. setChecked fires the
        // box's OnCheckedChangeListener when the value changes, so the new state reaches the
        // preferences through the listener set in setup, not here. Ids that match no row change
        // nothing.
        switch (v.getId()) {
            case R.id.push_settings_chat_ll:
                mPushChatCb.setChecked(mPushChatCb.isChecked() ? false : true);
                break;

            case R.id.push_settings_follow_ll:
                mPushFollowCb.setChecked(mPushFollowCb.isChecked() ? false : true);
                break;

            case R.id.push_settings_status_ll:
                mPushStatusCb.setChecked(mPushStatusCb.isChecked() ? false : true);
                break;

            case R.id.push_settings_comment_ll:
                mPushCommentCb.setChecked(mPushCommentCb.isChecked() ? false : true);
                break;

            case R.id.push_settings_flower_ll:
                mPushFlowerCb.setChecked(mPushFlowerCb.isChecked() ? false : true);
                break;

            default:

                break;
        }
    }

    /**
     * For each box the stored value is applied with setChecked first, and the saving listener is
     * attached second. In the reverse order, the initial setChecked would write back the value
     * that was just read.
     */
    private void setup() {
        mPushChatCb.setChecked(Preference.isPushXXOO(this, "com.oola.app.sp_push_settings_chat"));
        mPushChatCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on every toggle, whether from a direct tap on the box or from onClick
                // flipping it. The key must match the one read just above, or the box will not
                // come back in the state it was left in.
                Preference.setPushXXOO(PushSettingsActivity.this, "com.oola.app.sp_push_settings_chat", isChecked);
            }
        });

        mPushFollowCb.setChecked(Preference.isPushXXOO(this, "com.oola.app.sp_push_settings_follow"));
        mPushFollowCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setPushXXOO(PushSettingsActivity.this, "com.oola.app.sp_push_settings_follow", isChecked);
            }
        });

        mPushStatusCb.setChecked(Preference.isPushXXOO(this, "com.oola.app.sp_push_settings_status"));
        mPushStatusCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setPushXXOO(PushSettingsActivity.this, "com.oola.app.sp_push_settings_status", isChecked);
            }
        });

        mPushCommentCb.setChecked(Preference.isPushXXOO(this, "com.oola.app.sp_push_settings_comment"));
        mPushCommentCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setPushXXOO(PushSettingsActivity.this, "com.oola.app.sp_push_settings_comment", isChecked);
            }
        });

        mPushFlowerCb.setChecked(Preference.isPushXXOO(this, "com.oola.app.sp_push_settings_flower"));
        mPushFlowerCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setPushXXOO(PushSettingsActivity.this, "com.oola.app.sp_push_settings_flower", isChecked);
            }
        });
    }
}
