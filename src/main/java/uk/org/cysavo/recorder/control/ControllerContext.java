/*
 * Drives a separate recording service entirely through Intents. The constructor registers a
 * receiver for the service's peak, update and tick broadcasts and forwards them to the Client. It
 * then checks installation and port setup on a background thread. If both pass, it asks the
 * service for its version through a Messenger; a positive reply probes the device's codec modes
 * and runs a swap test, whose reply finally calls notifyReady. The setters only store values until
 * startCapture packs them into one record Intent, while each other command sends a single action,
 * and close must be called to unregister the receiver.
 */
package uk.org.cysavo.recorder.control;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.service.CheckModes;
import uk.org.cysavo.recorder.service.InstallActivity;

public class ControllerContext implements RecorderDefs {

	/**
	 * startCapture sends the constant's name as the scale extra, not its ordinal, so renaming a
	 * constant changes what the service receives.
	 */
	public enum VideoScale {
		SCALE_FULL,
		SCALE_HALF,
		SCALE_720P,
		SCALE_1080P,
	};

	/**
	 * startCapture resolves the chosen mode against mVideoModeMask into a numeric mode from 0 to 5
	 * plus a hardware flag.
	 */
	public enum VideoMode {
		VIDEO_MODE_SW,
		VIDEO_MODE_HW_AUTO,
		VIDEO_MODE_HW_YUV_AUTO,
		VIDEO_MODE_HW_YUV_NV12,
		VIDEO_MODE_HW_YUV_NV21,
		VIDEO_MODE_HW_YUV_I420,
		VIDEO_MODE_HW_RGB,
	};

	public enum GestureMode {
		GESTURE_MODE_NONE,
		GESTURE_MODE_SCREEN,
	};


	private Context mContext;
	private Client mClient;
	/**
	 * Registered in the constructor and unregistered only in close.
	 */
	private BroadcastReceiver mReceiver;
	private Class<?> mService;

	/**
	 * Both handlers are created without an explicit Looper, so they run on the thread that built
	 * this object, and that thread must have one.
	 */
	private Handler mVersionHandler, mTestHandler;


	/**
	 * Read from integer resources. Both ports must report as set up for the install to count as
	 * activated, and shutdown closes both.
	 */
	private int mInputPort, mVideoPort;

	private int mFrameRate;
	private VideoMode mVideoMode;
	private VideoScale mVideoScale = VideoScale.SCALE_HALF;
	private String mVideoOutput;
	private int mVideoBitrate, mAudioBitrate;
	private String mGestureColor;

	/**
	 * Taken from the low byte of the CheckModes result. Bits 0x02 and 0x04 are the RGB modes, 0x08
	 * is NV12, 0x10 is NV21 and 0x20 is I420, matching the error strings in startCapture.
	 */
	private int mVideoModeMask;
	private boolean mVideoClamp;
	/**
	 * First set from bit 0x100 of the CheckModes result, then overwritten by the swap test reply.
	 */
	private boolean mRGBSwap;


	public ControllerContext(Context context, Client client, Class<?> serviceClass) {
		mContext = context;
		mClient = client;
		mService = serviceClass;

		mInputPort = context.getResources().getInteger(R.integer.input_port);
		mVideoPort = context.getResources().getInteger(R.integer.video_port);

		IntentFilter filter = new IntentFilter();
		filter.addAction("uk.org.cysavo.recorder.action.BROADCAST_PEAK");
		filter.addAction("uk.org.cysavo.recorder.action.BROADCAST_UPDATE");
		filter.addAction("uk.org.cysavo.recorder.action.BROADCAST_TICK");

		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals("uk.org.cysavo.recorder.action.BROADCAST_PEAK")) {
					float peak = intent.getFloatExtra("uk.org.cysavo.recorder.action.EXTRA_PEAK", 0.0f);
					mClient.notifyAudioPeak(peak);
				} else if (intent.getAction().equals("uk.org.cysavo.recorder.action.BROADCAST_UPDATE")) {
					// Only fatal updates reach the client; non-fatal status updates are dropped
					// here.
					if (intent.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_FATAL", false)) {
						String status = intent.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_STATUS");
						mClient.notifyError(status);
					}
				} else if (intent.getAction().equals("uk.org.cysavo.recorder.action.BROADCAST_TICK")) {
					// The flag makes notifyInProgress fire once per recording even though ticks
					// keep arriving; startCapture clears it.
					if (intent.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_RECORDING", false) && !mNotifiedInProgress) {
						mClient.notifyInProgress();
						mNotifiedInProgress = true;
					}
					String time = intent.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_TIME");
					mClient.notifyTick(time);
				}
				// This check runs for every handled action, so a peak, update or tick broadcast
				// can each signal completion, and the flag stops repeated notifyComplete calls.
				if (intent.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_COMPLETE", false) && !mNotifiedComplete) {
					mClient.notifyComplete();
					mNotifiedComplete = true;
				}
			}
		};

		mVersionHandler = new Handler() {
			public void handleMessage(Message message) {
				Bundle bundle = message.getData();

				int version = bundle.getInt("VERSION");
				// getInt gives 0 when VERSION is missing, so a missing or non-positive version
				// sends control to the else branch, which tears the ports down.
				if (version > 0) {
					int result = CheckModes.checkModes(mContext, true);
					Log.w("Recorder", "CheckModes result: " + String.format("0x%02x", result));

					// The two flag bits are only used when result is positive, but the mask below
					// is taken in either case.
					if (result > 0) {
						mRGBSwap = (result&0x100) != 0;
						mVideoClamp = (result&0x200) != 0;
					}
					// Low byte holds the supported codec mode flags
					mVideoModeMask = result & 0xff;

					// The swap test runs only after the modes are probed, and its reply to
					// mTestHandler is what signals readiness.
					Intent intent = new Intent(mContext, mService);
					intent.setAction("uk.org.cysavo.recorder.action.ACTION_TEST");
					intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_MESSENGER", new Messenger(mTestHandler));
					intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_TEST", "Swap");
					mContext.startService(intent);
				} else {
					// shutdown runs on its own thread rather than on the handler's thread.
					new Thread(new Runnable() { public void run() { shutdown(); } }).start();
				}
			}
		};

		mTestHandler = new Handler() {
			public void handleMessage(Message message) {
				Bundle bundle = message.getData();
				boolean swap = bundle.getBoolean("SWAP");

				Log.w("Recorder", "Test: returned: " + swap);

				// The test result replaces whatever swap bit CheckModes had set.
				mRGBSwap = swap;

				if (mClient != null)
					mClient.notifyReady();
			}
		};

		mContext.registerReceiver(mReceiver, filter);

		new Thread(
			new Runnable() {
				public void run() {
					// Runs off the constructing thread because needsActivation may sleep and does
					// file and port checks.
					validateInstall();
				}
			}
		).start();
	}

	private void validateInstall() {
		if (needsActivation()) {
			if (mClient != null)
				mClient.notifyNeedsActivation();
		} else {
			checkVersion();
		}
	}

	private boolean needsActivation() {
		boolean needsActivation = true;

		// Give the context a moment if its files dir isn't available yet
		if (mContext.getFilesDir() == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) { /* ignore */ }
		}

		// The install is only updated when it is already present, and activation also needs both
		// ports set up; otherwise the initial true is returned.
		if (RecorderUtils.isInstalled(mContext.getFilesDir().getPath())) {
			InstallActivity.updateInstall(mContext);

			if (RecorderUtils.isSetup(mInputPort) && RecorderUtils.isSetup(mVideoPort))
				needsActivation = false;
		}
		return needsActivation;
	}


	private void checkVersion() {
		Log.w("Recorder", "checkVersion");
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_VERSION");
		// The version reply comes back to mVersionHandler through this Messenger.
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_MESSENGER", new Messenger(mVersionHandler));
		mContext.startService(intent);
	}

	private void shutdown() {
		// Closes both ports, then tells the client that activation is needed again.
		RecorderUtils.shutdown(mInputPort);
		RecorderUtils.shutdown(mVideoPort);
		if (mClient != null)
			mClient.notifyNeedsActivation();
	}

	public void close() {
		mContext.unregisterReceiver(mReceiver);
		// Clearing the client stops the null-checked paths in the handlers and in validateInstall
		// from calling it after close.
		mClient = null;
	}


	/**
	 * Only stored here; the value takes effect at the next startCapture, like the other plain
	 * setters.
	 */
	public ControllerContext setFrameRate(int fps) {
		mFrameRate = fps;
		return this;
	}

	public ControllerContext setVideoMode(VideoMode mode) {
		mVideoMode = mode;
		return this;
	}

	public ControllerContext setVideoScale(VideoScale scale) {
		mVideoScale = scale;
		return this;
	}

	public ControllerContext setVideoOutput(String output) {
		mVideoOutput = output;
		return this;
	}

	public ControllerContext setVideoBitrate(int bitrate) {
		mVideoBitrate = bitrate;
		return this;
	}

	public ControllerContext setAudioBitrate(int bitrate) {
		mAudioBitrate = bitrate;
		return this;
	}

	public ControllerContext setGestureColor(String color) {
		mGestureColor = color;
		return this;
	}

	public ControllerContext setGestureMode(GestureMode mode) {
		Intent intent = new Intent(mContext, mService);

		// Sends the colour last given to setGestureColor, so call that setter first; the extra is
		// null if it was never set.
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_COLOUR_STRING", mGestureColor);

		if (mode == GestureMode.GESTURE_MODE_SCREEN)
			intent.setAction("uk.org.cysavo.recorder.action.ACTION_RENDER_SCREEN");
		else
			intent.setAction("uk.org.cysavo.recorder.action.ACTION_NO_RENDER");

		mContext.startService(intent);
		return this;
	}


	/**
	 * Shares ACTION_NOTE with setStatusMessage and differs only in which extra it carries.
	 */
	public ControllerContext setStatusPendingIntent(PendingIntent pending) {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_NOTE");
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_PENDING", pending);
		mContext.startService(intent);
		return this;
	}

	public ControllerContext setStatusMessage(String status) {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_NOTE");
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_STATUS", status);
		mContext.startService(intent);
		return this;
	}


	public ControllerContext startAudioListen() {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_LISTEN");
		mContext.startService(intent);
		return this;
	}

	public ControllerContext startCapture() {
		// VIDEO_MODE_SW falls to the default branch, so software capture sends mode 0 with
		// HARDWARE_NO.
		int mode = 0;
		String hw = "HARDWARE_YES";
		String error = null;
		if (mVideoMode == VideoMode.VIDEO_MODE_SW)
			hw = "HARDWARE_NO";
		// Pick a codec mode from those the device reported as supported
		switch (mVideoMode) {
		// Preference order is the RGB modes, then I420, NV12 and NV21. For example, mask 0x28 has
		// neither 0x02 nor 0x04 set, so 0x20 wins and mode becomes 5. With mask 0 it falls back to
		// software instead of raising an error.
		case VIDEO_MODE_HW_AUTO:
			if ((mVideoModeMask&0x02) != 0) {
				mode = 1;
			} else if ((mVideoModeMask&0x04) != 0) {
				mode = 2;
			} else if ((mVideoModeMask&0x20) != 0) {
				mode = 5;
			} else if ((mVideoModeMask&0x08) != 0) {
				mode = 3;
			} else if ((mVideoModeMask&0x10) != 0) {
				mode = 4;
			} else {
				hw = "HARDWARE_NO";
			}
			break;
		// Unlike HW_AUTO, this case and the specific format cases report an error when their
		// formats are unsupported rather than falling back to software.
		case VIDEO_MODE_HW_YUV_AUTO:
			if ((mVideoModeMask&0x20) != 0) {
				mode = 5;
			} else if ((mVideoModeMask&0x08) != 0) {
				mode = 3;
			} else if ((mVideoModeMask&0x10) != 0) {
				mode = 4;
			} else {
				error = "No YUV modes";
			}
			break;
		case VIDEO_MODE_HW_YUV_NV12:
			if ((mVideoModeMask&0x08) != 0) {
				mode = 3;
			} else {
				error = "No NV12 mode";
			}
			break;
		case VIDEO_MODE_HW_YUV_NV21:
			if ((mVideoModeMask&0x10) != 0) {
				mode = 4;
			} else {
				error = "No NV21 mode";
			}
			break;
		case VIDEO_MODE_HW_YUV_I420:
			if ((mVideoModeMask&0x20) != 0) {
				mode = 5;
			} else {
				error = "No I420 mode";
			}
			break;
		case VIDEO_MODE_HW_RGB:
			if ((mVideoModeMask&0x02) != 0) {
				mode = 1;
			} else if ((mVideoModeMask&0x04) != 0) {
				mode = 2;
			} else {
				error = "No RGB modes";
			}
			break;
		default:
			break;
		}
		// On error no Intent is sent, and the notification flags keep their previous values.
		if (error != null) {
			mClient.notifyError(error);
		} else {
			Intent intent = new Intent(mContext, mService);
			intent.setAction("uk.org.cysavo.recorder.action.ACTION_RECORD");

			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_FILENAME",		mVideoOutput);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_FRAME_RATE",		mFrameRate);
			// With the default scale this sends the string "SCALE_HALF".
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_SCALE",	mVideoScale.toString());
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_AUDIO_BITRATE",	mAudioBitrate);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_BITRATE",	mVideoBitrate);

			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE",		mode);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE",		mVideoClamp);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_RGB_SWAP",		mRGBSwap);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_HARDWARE",		hw);

			// Reset just before sending, so the broadcasts for this recording can notify the
			// client again.
			mNotifiedInProgress = false;
			mNotifiedComplete = false;
			mContext.startService(intent);
		}
		return this;
	}

	public ControllerContext pauseCapture() {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_PAUSE");
		mContext.startService(intent);
		return this;
	}

	public ControllerContext continueCapture() {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_CONTINUE");
		mContext.startService(intent);
		return this;
	}

	public ControllerContext stopCapture() {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_STOP");
		mContext.startService(intent);
		return this;
	}

	/**
	 * Returns void, unlike the other commands, so it cannot be chained.
	 */
	public void abort() {
		Intent intent = new Intent(mContext, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_ABORT");
		mContext.startService(intent);
	}

	// Some local state caching for client

	private boolean mNotifiedInProgress;
	/**
	 * Set once notifyComplete has been sent, and reset together with mNotifiedInProgress in
	 * startCapture.
	 */
	private boolean mNotifiedComplete;
}
