/*
 * Shows the start-recording screen with four image buttons: supported devices, import videos,
 * start recording and cancel. Importing and recording need a signed-in user; otherwise a toast is
 * shown and SignInUpActivity opens. Recording sends the task to the background and asks
 * OolaRecordService to show itself. An intent whose "exit" extra is true forwards the user to
 * RecordsActivity when the screen resumes.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.service.OolaRecordService;

public class StartRecordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "StartRecordActivity";
    private ImageView mSupportDevicesIv;
    private ImageView mImportVideosIv;
    private ImageView mStartRecordIv;
    private ImageView mCancelRecordIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_record);

        mSupportDevicesIv = (ImageView) findViewById(R.id.start_record_support_devices_iv);
        mImportVideosIv = (ImageView) findViewById(R.id.start_record_import_videos_iv);
        mStartRecordIv = (ImageView) findViewById(R.id.start_record_start_record_iv);
        mCancelRecordIv = (ImageView) findViewById(R.id.start_record_cancel_record_iv);

        mSupportDevicesIv.setOnClickListener(this);
        mImportVideosIv.setOnClickListener(this);
        mStartRecordIv.setOnClickListener(this);
        mCancelRecordIv.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onResume reads the newest "exit" extra.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Checked on every resume, not only at creation, so a reused instance still reacts to
        // "exit".
        if (intent != null && intent.getExtras() != null) {
            boolean exit = intent.getExtras().getBoolean("exit");
            if (exit) {
                // Posted on a view with a 200 ms delay instead of navigating inside onResume.
                mCancelRecordIv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        intentToRecords();
                    }
                }, 200);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_record_support_devices_iv:
                intentToSupportDevices();
                break;
            case R.id.start_record_import_videos_iv:
                if (Preference.isSignedIn(StartRecordActivity.this))
                    intentToImportVideos();
                else
                    intentToSignIn();
                break;
            case R.id.start_record_start_record_iv:
                if (Preference.isSignedIn(StartRecordActivity.this))
                    showRecordService();
                else
                    intentToSignIn();
                break;
            case R.id.start_record_cancel_record_iv:
                // Cancel only closes this screen.
                finish();
                break;
        }
    }

    private void intentToSupportDevices() {
        Intent intent = new Intent(this, SupportDevicesActivity.class);
        startActivity(intent);

    }

    private void intentToImportVideos() {
        Intent intent = new Intent(this, ImportVideosActivity.class);
        startActivity(intent);
    }

    private void intentToRecords() {
        Intent intent = new Intent(this, RecordsActivity.class);
        // CLEAR_TOP closes activities above an existing RecordsActivity in the task and brings it
        // forward; this screen then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showRecordService() {
        // The whole task goes to the background before the service starts, leaving the recording
        // controls to OolaRecordService; the show action is sent with "from" set to 0.
        moveTaskToBack(true);
        Intent intent = new Intent(StartRecordActivity.this, OolaRecordService.class);
        intent.setAction("show");
        intent.putExtra("from", 0);
        startService(intent);
    }

    private void intentToSignIn() {
        // The toast explains that sign-in is needed; this screen stays underneath the sign-in
        // screen.
        Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(StartRecordActivity.this, SignInUpActivity.class);
        startActivity(intent);
    }
}
