/*
 * Shows an about screen with the app name and installed version name, and offers two actions:
 * reopening the welcome screen and a manual update check through the Umeng update agent. onCreate
 * binds the views and fills the version line. It then attaches the two click listeners and
 * registers one update listener, whose result code chooses between the update dialog and a short
 * toast. The up button only finishes the activity.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutOolaActivity extends BaseActivity {

    private TextView mVersionTv;
    private TextView mWelcomePageTv;
    private TextView mCheckUpgradeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the app icon and shows the up arrow; a tap on it arrives in onOptionsItemSelected
        // as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_about_oola);
        mVersionTv = (TextView) findViewById(R.id.about_version_tv);
        mWelcomePageTv = (TextView) findViewById(R.id.about_welcome_page_tv);
        mCheckUpgradeTv = (TextView) findViewById(R.id.about_check_upgrade_tv);
        // If the package lookup fails, the version line keeps whatever text the layout gives it;
        // the exception is only printed.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionTv.setText(getString(R.string.app_name) + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mWelcomePageTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentToWelcome();
            }
        });

        mCheckUpgradeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outcome of this check does not come back here; it comes back through the
                // listener registered below.
                UmengUpdateAgent.forceUpdate(getApplicationContext());
            }
        });

        // Lets the check run on any network, not only wifi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int i, UpdateResponse updateResponse) {
                // Codes other than 0 to 3 match no case, so nothing is shown for them.
                switch (i) {
                    case 0: // has update
                        // The dialog is given the application context rather than this activity.
                        UmengUpdateAgent.showUpdateDialog(getApplicationContext(), updateResponse);
                        break;
                    case 1: // has no update
                        Toast.makeText(getApplicationContext(), "当前已经是最新版本了", Toast.LENGTH_SHORT).show();
                        break;
                    case 2: // none wifi
                        Toast.makeText(getApplicationContext(), "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        Toast.makeText(getApplicationContext(), "检测超时，请稍后再试", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select;
        switch (item.getItemId()) {
            // The up arrow closes the screen with no result; any other item, such as the base
            // message action, goes on to BaseActivity.
            case android.R.id.home:
                finish();
                select = true;
                break;
            default:
                select = super.onOptionsItemSelected(item);
                break;
        }
        return select;
    }

    private void intentToWelcome () {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Marks this launch with a "from" extra of 1; it is started without a request code, so no
        // result comes back.
        intent.putExtra("from", 1);
        startActivity(intent);
    }
}
