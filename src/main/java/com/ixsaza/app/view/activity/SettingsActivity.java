/*
 * Presents the settings screen: setup loads each stored setting from Preference into checkboxes
 * and labels, and changes are written back through checkbox listeners and the record-quality
 * dialog's selectItem callback. Row taps are routed through onClick, which either flips the
 * matching checkbox so its listener does the saving, or opens another screen, a dialog, the store
 * page, a cache clear or a sign-out. Recording choices reach OolaRecordService as show, hide or
 * destroy actions. Back and Up both go through myFinish, which reports a sign-out to the caller
 * and stops the record service when it is running but no longer wanted on the home screen.
 */
package com.ixsaza.app.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.service.OolaRecordService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.view.fragment.ProgressDialogFragment;
import com.ixsaza.app.view.fragment.SingleChoiceDialogFragment;

import java.util.List;

/**
 * Serves as the click listener for all ten tappable views and as the SelectionListener for the
 * record-quality dialog.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, SingleChoiceDialogFragment.SelectionListener {

    // Account Security
    private TextView mAccountSecurityTv;
    private FrameLayout mAccountSecurityDividerFl;

    // Recording
    private LinearLayout mRecordShowInHomeLl;
    private CheckBox mRecordShowInHomeCb;
    private LinearLayout mRecordQualityLl;
    private TextView mRecordQualityTv;
    private LinearLayout mRecordShowTouchesLl;
    private CheckBox mRecordShowTouchesCb;

    // Network play
    private LinearLayout mNetworkPlayNoWifiTipLl;
    private CheckBox mNetworkPlayNoWifiTipCb;

    // OTHER
    private TextView mAboutUsTv;
    private TextView mRateUsTv;
    private TextView mPushSettingsTv;
    private TextView mClearCacheTv;
    private TextView mSignOutTv;
    /**
     * Created anew by showClearCacheProgressDialog for each cache clear and dismissed from that
     * clear task's onPostExecute.
     */
    private ProgressDialogFragment mProgressDialogFragment;

    // MISC
    private boolean mSignedOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_settings);
        mPushSettingsTv = (TextView) findViewById(R.id.settings_push_settings_tv);
        mAccountSecurityDividerFl = (FrameLayout) findViewById(R.id.settings_account_security_divider_fl);
        mAccountSecurityTv = (TextView) findViewById(R.id.settings_account_security_tv);
        mRecordShowInHomeLl = (LinearLayout) findViewById(R.id.settings_record_show_in_home_ll);
        mRecordShowInHomeCb = (CheckBox) findViewById(R.id.settings_record_show_in_home_cb);
        mRecordQualityLl = (LinearLayout) findViewById(R.id.settings_record_quality_ll);
        mRecordQualityTv = (TextView) findViewById(R.id.settings_record_quality_tv);
        mRecordShowTouchesLl = (LinearLayout) findViewById(R.id.settings_record_show_touches_ll);
        mRecordShowTouchesCb = (CheckBox) findViewById(R.id.settings_record_show_touches_cb);
        mNetworkPlayNoWifiTipLl = (LinearLayout) findViewById(R.id.settings_network_use_notification_in_no_wifi_ll);
        mNetworkPlayNoWifiTipCb = (CheckBox) findViewById(R.id.settings_network_use_notification_in_no_wifi_cb);
        mAboutUsTv = (TextView) findViewById(R.id.settings_about_us_tv);
        mRateUsTv = (TextView) findViewById(R.id.settings_rate_me_tv);
        mClearCacheTv = (TextView) findViewById(R.id.settings_clear_cache_tv);
        mSignOutTv = (TextView) findViewById(R.id.settings_sign_out_tv);
        mPushSettingsTv.setOnClickListener(this);
        mAccountSecurityTv.setOnClickListener(this);
        mRecordShowInHomeLl.setOnClickListener(this);
        mRecordQualityLl.setOnClickListener(this);
        mRecordShowTouchesLl.setOnClickListener(this);
        mNetworkPlayNoWifiTipLl.setOnClickListener(this);
        mAboutUsTv.setOnClickListener(this);
        mRateUsTv.setOnClickListener(this);
        mClearCacheTv.setOnClickListener(this);
        mSignOutTv.setOnClickListener(this);
        // setup runs after every view is found. It sets each checkbox's stored state before
        // attaching that checkbox's listener, so loading a value does not write it back or send a
        // command to the record service.
        setup();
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
                myFinish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onBackPressed() {
        myFinish();
    }

    @Override
    public void onClick(View v) {
        // Rows that hold a checkbox only flip it; the listener attached in setup then saves the
        // new value. A tap on the row and a tap on the checkbox itself therefore take the same
        // path.
        switch (v.getId()) {
            case R.id.settings_push_settings_tv:
                intentToPushSettings();
                break;
            case R.id.settings_account_security_tv:
                intentToAccountSecurity();
                break;
            case R.id.settings_record_show_in_home_ll:
                mRecordShowInHomeCb.setChecked(!mRecordShowInHomeCb.isChecked());
                break;
            case R.id.settings_record_quality_ll:
                showRecordQualityDialog();
                break;
            case R.id.settings_record_show_touches_ll:
                mRecordShowTouchesCb.setChecked(!mRecordShowTouchesCb.isChecked());
                break;
            case R.id.settings_network_use_notification_in_no_wifi_ll:
                mNetworkPlayNoWifiTipCb.setChecked(!mNetworkPlayNoWifiTipCb.isChecked());
                break;
            case R.id.settings_about_us_tv:
                intentToAbout();
                break;
            case R.id.settings_rate_me_tv:
                intentToRate();
                break;
            case R.id.settings_clear_cache_tv:
                clearCache();
                break;
            case R.id.settings_sign_out_tv:
                // The user id is read before Preference.signOut runs, and the server call's
                // outcome is neither awaited nor checked. The hidden views match what setup shows
                // for a signed-out user, and mSignedOut is turned into RESULT_OK by myFinish.
                loginOut(Preference.getUserId(this));
                mSignedOut = true;
                mAccountSecurityDividerFl.setVisibility(View.GONE);
                mAccountSecurityTv.setVisibility(View.GONE);
                mSignOutTv.setVisibility(View.GONE);
                Preference.signOut(this);
                stopChatService();
                break;
        }
    }

    /**
     * Maps the chosen position to a stored bit rate: 0 gives 1000000, 1 gives 2000000 and any
     * other position gives 4000000, each with its label. These numbers must stay in step with the
     * lookups in setup and showRecordQualityDialog.
     */
    @Override
    public void selectItem(int position) {
        if (position == 0) {
            Preference.setRecordBitRate(this, 1000000);
            mRecordQualityTv.setText(R.string.record_quality_normal);
        } else if (position == 1) {
            Preference.setRecordBitRate(this, 2000000);
            mRecordQualityTv.setText(R.string.record_quality_high);
        } else {
            Preference.setRecordBitRate(this, 4000000);
            mRecordQualityTv.setText(R.string.record_quality_super_high);
        }
    }

    private void setup() {
        boolean signedIn = Preference.isSignedIn(this);
        mAccountSecurityDividerFl.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        mAccountSecurityTv.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        mRecordShowInHomeCb.setChecked(Preference.isRecordShowOnHome(this));
        // Saves the flag and then sends show or hide to the record service. Turning the option off
        // only hides the service; myFinish later sends destroy if it is still running.
        mRecordShowInHomeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setRecordShowOnHome(SettingsActivity.this, isChecked);
                if (isChecked) {
                    startRecordService();
                } else {
                    hideRecordService();
                }
            }
        });
        // A stored 1000000 or 2000000 gets its own label; any other value, such as 4000000, falls
        // through to the super high label.
        int recordQuality = Preference.getRecordBitRate(this);
        if (recordQuality == 1000000) {
            mRecordQualityTv.setText(R.string.record_quality_normal);
        } else if (recordQuality == 2000000) {
            mRecordQualityTv.setText(R.string.record_quality_high);
        } else {
            mRecordQualityTv.setText(R.string.record_quality_super_high);
        }
        mRecordShowTouchesCb.setChecked(Preference.isRecordShowTouches(this));
        mRecordShowTouchesCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setRecordShowTouches(SettingsActivity.this, isChecked);
            }
        });
        mNetworkPlayNoWifiTipCb.setChecked(Preference.isNetworkPlayNoWifiTip(this));
        mNetworkPlayNoWifiTipCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preference.setNetworkPlayNoWifiTip(SettingsActivity.this, isChecked);
            }
        });
        // Sign-out is offered only to a signed-in user, using the same flag as the account
        // security row.
        mSignOutTv.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    private void intentToPushSettings() {
        Intent intent = new Intent(this, PushSettingsActivity.class);
        startActivity(intent);
    }

    private void intentToAccountSecurity() {
        Intent intent = new Intent(this, AccountSecurityActivity.class);
        startActivity(intent);
    }

    /**
     * Each of the three record-service helpers calls startService with a different action string,
     * so show, hide and destroy all reach the service as commands.
     */
    private void startRecordService() {
        Intent intent = new Intent(this, OolaRecordService.class);
        intent.setAction("show");
        startService(intent);
    }

    private void hideRecordService() {
        Intent intent = new Intent(this, OolaRecordService.class);
        intent.setAction("hide");
        startService(intent);
    }

    private void stopRecordService() {
        Intent intent = new Intent(this, OolaRecordService.class);
        intent.setAction("destroy");
        startService(intent);
    }

    /**
     * Preselects the row that matches the stored bit rate, using the same mapping as setup:
     * 1000000 gives 0, 2000000 gives 1, and anything else gives 2.
     */
    private void showRecordQualityDialog() {
        String[] recordQualities = getResources().getStringArray(R.array.record_qualities);
        FragmentManager fm = getSupportFragmentManager();
        SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.record_quality));
        args.putStringArray("items", recordQualities);
        int recordQuality = Preference.getRecordBitRate(this);
        if (recordQuality == 1000000) {
            args.putInt("selected", 0);
        } else if (recordQuality == 2000000) {
            args.putInt("selected", 1);
        } else {
            args.putInt("selected", 2);
        }
        dialog.setArguments(args);
        dialog.show(fm, "RecordQualityDialog");
    }

    private void intentToAbout() {
        Intent intent = new Intent(this, AboutOolaActivity.class);
        startActivity(intent);
    }

    /**
     * Tries the store's market URI for this package first. If no activity can resolve it, openUrl
     * opens a web page instead.
     */
    private void intentToRate() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(this, intent)) {
            startActivity(intent);
        } else {
            openUrl();
        }
    }

    private void openUrl() {
        // A failure to start the browser intent, such as no handler being installed, is caught and
        // only printed, so the tap then does nothing.
        try {
            String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixsaza.app";
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, meaning
     * startActivity with this implicit intent has a target.
     */
    public boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * The progress dialog is shown on the UI thread, and the image loader's disk and memory caches
     * are cleared on a background thread. The dialog is then dismissed and a toast shown.
     * dismissAllowingStateLoss lets the dismissal go through even after the activity's state was
     * saved, and errors in either step are only printed.
     */
    private void clearCache() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showClearCacheProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ImageLoader.getInstance().clearDiskCache();
                    ImageLoader.getInstance().clearMemoryCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                    Toast.makeText(SettingsActivity.this, "清除缓存完成", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    private void showClearCacheProgressDialog() {
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.clear_cache_ing));
        mProgressDialogFragment.setArguments(bundle);
        mProgressDialogFragment.show(getSupportFragmentManager(), "ClearProgressDialog");
    }

    /**
     * Sends the stop action to the chat service through startService.
     */
    private void stopChatService() {
        Intent i = new Intent(this, ChatService.class);
        i.setAction("com.oola.app.oola_chat_stop");
        startService(i);
    }

    /**
     * Static, so it needs no activity instance. It sends the logout request for the given id and
     * ignores both the result and any exception.
     */
    public static void loginOut(int uid) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.loginOut(uid, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {

            }

            @Override
            public void exception(Exception e) {

            }
        });
    }

    /**
     * RESULT_OK is set only after a sign-out; otherwise the result keeps its default. Destroy is
     * sent only when the home option is off and the service is running, because turning the option
     * off earlier only hid the service.
     */
    private void myFinish() {
        if (mSignedOut) {
            setResult(RESULT_OK);
        }
        if (!Preference.isRecordShowOnHome(this) && AppUtil.isServiceRunning(this, OolaRecordService.class)) {
            stopRecordService();
        }
        finish();
    }

}
