/*
 * Test screen for a recorder Controller. onCreate copies resources, wires buttons and checkboxes
 * to the controller, and sets the controller's capture settings. Listen, start, stop and both
 * checkboxes stay disabled until the Client's notifyReady enables them, while abort works at once.
 * The Client receives timecode ticks, audio peaks and errors, and opens the setup screen when
 * activation is needed. KitService is passed to the Controller as its service class.
 */
package com.ixsaza.app.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.service.KitService;
import com.ixsaza.app.util.Resources;

import uk.org.cysavo.recorder.control.Client;
import uk.org.cysavo.recorder.control.Controller;
import uk.org.cysavo.recorder.setup.SetupWelcomeActivity;

public class KitActivity extends Activity {

	private Client mClient;
	private Controller mController;
	private ProgressBar mPeak;
	private TextView mTimecode;
	private Button mListen;
	private Button mStart;
	private Button mStop;
	private Button mAbort;
	private CheckBox mGestures;
	private CheckBox mScale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kit_test);

		// Runs before any view is wired or the Controller is built.
		Resources.copy();

		mPeak = (ProgressBar) this.findViewById(R.id.peak);
		mTimecode = (TextView) this.findViewById(R.id.timecode);

		mListen = (Button) this.findViewById(R.id.listen);
		// Stays disabled until notifyReady, so mController is assigned before a click can reach
		// it.
		mListen.setEnabled(false);
		mListen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.startAudioListen();
			}
		});

		mStart = (Button) this.findViewById(R.id.start);
		mStart.setEnabled(false);
		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each capture gets a new output path named by the current time in milliseconds,
				// replacing the fixed output set at the end of onCreate.
				mController.setVideoOutput("/sdcard/Oola/Video/" + System.currentTimeMillis() + ".mp4");
				mController.startCapture();
			}
		});

		mStop = (Button) this.findViewById(R.id.stop);
		mStop.setEnabled(false);
		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.stopCapture();
			}
		});

		mAbort = (Button) this.findViewById(R.id.abort);
		// Abort is never disabled here. A click before the end of onCreate cannot happen, because
		// the listeners only fire once onCreate has returned.
		mAbort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.abort();
			}
		});

		mGestures = (CheckBox) this.findViewById(R.id.gestures);
		mGestures.setEnabled(false);
		mGestures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked means screen gestures and unchecked means none. onCreate starts the
				// controller in screen mode whatever the checkbox's initial state.
				mController.setGestureMode(mGestures.isChecked() ? Controller.GestureMode.GESTURE_MODE_SCREEN
						: Controller.GestureMode.GESTURE_MODE_NONE);
			}
		});

		mScale = (CheckBox) this.findViewById(R.id.scale);
		mScale.setEnabled(false);
		mScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked means half scale and unchecked means full scale. onCreate starts the
				// controller at half scale.
				mController.setVideoScale(mScale.isChecked() ? Controller.VideoScale.SCALE_HALF
						: Controller.VideoScale.SCALE_FULL);
			}
		});

		// Callbacks from the controller. notifyInProgress and notifyComplete do nothing in this
		// screen.
		mClient = new Client() {
			@Override
			public void notifyNeedsActivation() {
				Intent i = new Intent(KitActivity.this, SetupWelcomeActivity.class);
				KitActivity.this.startActivity(i);
			}

			@Override
			public void notifyReady() {
				mListen.setEnabled(true);
				mStart.setEnabled(true);
				mStop.setEnabled(true);
				mGestures.setEnabled(true);
				mScale.setEnabled(true);
			}

			@Override
			public void notifyInProgress() {
			}

			@Override
			public void notifyComplete() {
			}

			@Override
			public void notifyTick(String t) {
				mTimecode.setText(t);
			}

			@Override
			public void notifyAudioPeak(float p) {
				// The peak is multiplied by 256 and truncated, so a peak of 0.5 sets progress 128.
				mPeak.setProgress((int) (p * 256));
				mPeak.invalidate();
			}

			@Override
			public void notifyError(String error) {
				// Shows a new alert for each error, with the error text after a fixed prefix.
				new AlertDialog.Builder(KitActivity.this).setTitle("Error")
						.setMessage("The following error ocurred:\n" + error)
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		};

		// These settings are applied after construction and before notifyReady can enable start,
		// so the first capture uses them unless a checkbox changes gestures or scale.
		mController = new Controller(this, mClient, KitService.class);
		mController.setFrameRate(0);
		mController.setVideoMode(Controller.VideoMode.VIDEO_MODE_HW_AUTO);
		mController.setVideoScale(Controller.VideoScale.SCALE_HALF);
		mController.setVideoOutput("/sdcard/test_24_hwa_sf_8000_64.mp4");
		mController.setVideoBitrate(8000);
		mController.setAudioBitrate(64);
		mController.setGestureColor("#ff00ff");
		mController.setGestureMode(Controller.GestureMode.GESTURE_MODE_SCREEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the about item opens a screen; every item, handled or not, returns true.
		if (id == R.id.action_about_recorder) {
			Intent intent = new Intent(this, AboutOolaActivity.class);
			this.startActivity(intent);
		}
		return true;
	}

}
