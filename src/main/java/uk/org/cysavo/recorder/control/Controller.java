/*
 * Controls a recorder service, whose class is given at construction, by sending it action intents,
 * and passes its broadcasts and replies on to a Client. The constructor registers a receiver for
 * peak, update and tick broadcasts, then checks installation on a worker thread. If activation is
 * needed the client is told; otherwise the service is asked for its version, and a positive reply
 * triggers a mode check and a swap test whose reply ends in notifyReady. The setters store
 * settings that startCapture packs into one record intent. close() unregisters the receiver and
 * clears the client, which the UI-thread callbacks check for.
 */
package uk.org.cysavo.recorder.control;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.service.CheckModes;
import uk.org.cysavo.recorder.service.InstallActivity;

/**
 * Drives the recorder service on behalf of a client.
 */
public class Controller
	implements RecorderDefs
{
	private Activity mActivity;

	/**
	 * Set to null by close(); the posted UI runnables and the test handler check for null before
	 * calling it.
	 */
	private Client mClient = null;
	private Class<?> mService = null;
	/**
	 * Both ports must report set up for activation to be skipped, and shutdown() shuts down both.
	 */
	private int mInputPort;
	private int mVideoPort;
	/**
	 * Replies reach these through Messenger wrappers placed in intents; the no-argument Handler
	 * constructor binds them to the looper of the thread that builds the Controller.
	 */
	private Handler mVersionHandler;
	private Handler mTestHandler;

	private BroadcastReceiver mReceiver = null;
	/**
	 * Limit notifyInProgress and notifyComplete to once per capture; startCapture resets both
	 * before sending its record intent.
	 */
	private boolean mNotifiedInProgress;
	private boolean mNotifiedComplete;

	private String mVideoOutput;
	private VideoScale mVideoScale = VideoScale.SCALE_HALF;

	private int mFrameRate;
	/**
	 * Needs to be set before startCapture, because that method switches on it.
	 */
	private VideoMode mVideoMode;
	private int mVideoBitrate;
	private int mAudioBitrate;

	private String mGestureColor;

	/**
	 * Low byte of the CheckModes result: 0x02 and 0x04 select modes 1 and 2 (RGB), 0x08 mode 3
	 * (NV12), 0x10 mode 4 (NV21), 0x20 mode 5 (I420).
	 */
	private int mVideoModeMask;
	/**
	 * First taken from bit 0x100 of CheckModes, then replaced by the swap test reply.
	 */
	private boolean mRGBSwap;
	private boolean mVideoClamp;

	/**
	 * Sent to the service as the constant's name string.
	 */
	public enum VideoScale
	{
		SCALE_FULL,
		SCALE_HALF,
		SCALE_720P,
		SCALE_1080P,
	}

	public enum VideoMode
	{
		VIDEO_MODE_SW,
		VIDEO_MODE_HW_AUTO,
		VIDEO_MODE_HW_YUV_AUTO,
		VIDEO_MODE_HW_YUV_NV12,
		VIDEO_MODE_HW_YUV_NV21,
		VIDEO_MODE_HW_YUV_I420,
		VIDEO_MODE_HW_RGB,
	}

	/**
	 * Chooses which action setGestureMode sends.
	 */
	public enum GestureMode
	{
		GESTURE_MODE_NONE,
		GESTURE_MODE_SCREEN,
	}

	/**
	 * Constructor.
	 */
	public Controller(Activity activity, Client client, Class<?> service)
	{
		mActivity = activity;
		mClient = client;
		mService = service;

		mInputPort = activity.getResources().getInteger(R.integer.input_port);
		mVideoPort = activity.getResources().getInteger(R.integer.video_port);
		// Filter for the three broadcast actions that onReceive dispatches on.
		IntentFilter filter = new IntentFilter();
		filter.addAction("uk.org.cysavo.recorder.action.BROADCAST_PEAK");
		filter.addAction("uk.org.cysavo.recorder.action.BROADCAST_UPDATE");
		filter.addAction("uk.org.cysavo.recorder.action.BROADCAST_TICK");
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals("uk.org.cysavo.recorder.action.BROADCAST_PEAK"))
				{
					float peak = intent.getFloatExtra("uk.org.cysavo.recorder.action.EXTRA_PEAK", 0.0f);
					mClient.notifyAudioPeak(peak);
				}
				else if (intent.getAction().equals("uk.org.cysavo.recorder.action.BROADCAST_UPDATE"))
				{
					if (intent.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_FATAL", false))
					{
						mClient.notifyError(intent.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_STATUS"));
					}
				}
				else if (intent.getAction().equals("uk.org.cysavo.recorder.action.BROADCAST_TICK"))
				{
					// Only the first tick that reports recording notifies in progress; every tick
					// forwards its time string.
					if (intent.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_RECORDING", false)
						&& !mNotifiedInProgress)
					{
						mClient.notifyInProgress();
						mNotifiedInProgress = true;
					}
					mClient.notifyTick(intent.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_TIME"));
				}
				// Checked after the action chain, so any of the three broadcasts can carry
				// completion; it is reported once per capture.
				if (intent.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_COMPLETE", false)
					&& !mNotifiedComplete)
				{
					mClient.notifyComplete();
					mNotifiedComplete = true;
				}
			}
		};
		mVersionHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// A missing VERSION reads as 0, so a missing, zero or negative version leads to
				// shutdown on a new thread instead of the mode check.
				if (msg.getData().getInt("VERSION") > 0)
				{
					int value = CheckModes.checkModes(mActivity, true);
					Log.w("Recorder", "CheckModes result: " + String.format("0x%02x", value));
					// Bit 8: RGB swap, bit 9: clamp, low byte: supported hardware modes
					if (value > 0)
					{
						mRGBSwap = (value & 0x100) != 0;
						mVideoClamp = (value & 0x200) != 0;
					}
					mVideoModeMask = value & 0xff;
					// Starts the second step: the swap test reply arrives in mTestHandler.
					Intent intent = new Intent(mActivity, mService);
					intent.setAction("uk.org.cysavo.recorder.action.ACTION_TEST");
					intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_MESSENGER", new Messenger(mTestHandler));
					intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_TEST", "Swap");
					mActivity.startService(intent);
				}
				else
				{
					new Thread(
						new Runnable()
						{
							@Override
							public void run()
							{
								shutdown();
							}
						}
					).start();
				}
			}
		};
		mTestHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// A missing SWAP key reads as false; the tested value replaces the CheckModes bit,
				// and the client only hears notifyReady after both replies.
				boolean value = msg.getData().getBoolean("SWAP");
				Log.w("Recorder", "Test: returned: " + value);
				mRGBSwap = value;
				if (mClient != null)
				{
					mClient.notifyReady();
				}
			}
		};
		// The receiver is registered before the install check starts, so no early broadcast is
		// missed.
		mActivity.registerReceiver(mReceiver, filter);
		// The install check runs off the UI thread because needsActivation may sleep and reads the
		// file system.
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					validateInstall();
				}
			}
		).start();
	}

	/**
	 * Check install/activation in a worker thread.
	 */
	private void validateInstall()
	{
		// Both outcomes are posted back to the UI thread, where the client callbacks and
		// checkVersion run.
		if (needsActivation())
		{
			mActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						if (mClient != null)
						{
							mClient.notifyNeedsActivation();
						}
					}
				}
			);
		}
		else
		{
			mActivity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						checkVersion();
					}
				}
			);
		}
	}

	/**
	 * Check installation and activation requirements.
	 */
	private boolean needsActivation()
	{
		// Starts true; it becomes false only when the install exists and both ports report set up.
		boolean needsActivation = true;
		if (mActivity.getFilesDir() == null)
		{
			// If the files directory is not yet available, waits one second once before reading it
			// again.
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
		if (RecorderUtils.isInstalled(mActivity.getFilesDir().getPath()))
		{
			// The install is updated before the port checks run.
			InstallActivity.updateInstall(mActivity);
			if (RecorderUtils.isSetup(mInputPort)
				&& RecorderUtils.isSetup(mVideoPort))
			{
				needsActivation = false;
			}
		}
		return needsActivation;
	}

	/**
	 * Ask the service for its version.
	 */
	private void checkVersion()
	{
		Log.w("Recorder", "checkVersion");
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_VERSION");
		// The version reply goes to mVersionHandler, which continues the start-up chain.
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_MESSENGER", new Messenger(mVersionHandler));
		mActivity.startService(intent);
	}

	/**
	 * Shut down the running installation and ask for activation.
	 */
	private void shutdown()
	{
		// Runs on the thread mVersionHandler starts; only the client callback is posted to the UI
		// thread.
		RecorderUtils.shutdown(mInputPort);
		RecorderUtils.shutdown(mVideoPort);
		mActivity.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (mClient != null)
					{
						mClient.notifyNeedsActivation();
					}
				}
			}
		);
	}

	/**
	 * Close down the controller and clean up.
	 */
	public void close()
	{
		// The receiver is removed before the client is cleared, because onReceive calls the client
		// without a null check.
		mActivity.unregisterReceiver(mReceiver);
		mClient = null;
	}

	/**
	 * Set the frame rate.
	 */
	public Controller setFrameRate(int fps)
	{
		// Setters return this for chaining; their values are only read when startCapture builds
		// the record intent.
		mFrameRate = fps;
		return this;
	}

	/**
	 * Set the video mode.
	 */
	public Controller setVideoMode(VideoMode mode)
	{
		mVideoMode = mode;
		return this;
	}

	/**
	 * Set the video scale.
	 */
	public Controller setVideoScale(VideoScale scale)
	{
		mVideoScale = scale;
		return this;
	}

	/**
	 * Set the video output file.
	 */
	public Controller setVideoOutput(String filename)
	{
		mVideoOutput = filename;
		return this;
	}

	/**
	 * Set the video bitrate.
	 */
	public Controller setVideoBitrate(int bitrate)
	{
		mVideoBitrate = bitrate;
		return this;
	}

	/**
	 * Set the audio bitrate.
	 */
	public Controller setAudioBitrate(int bitrate)
	{
		mAudioBitrate = bitrate;
		return this;
	}

	/**
	 * Set the gesture colour.
	 */
	public Controller setGestureColor(String colour)
	{
		mGestureColor = colour;
		return this;
	}

	/**
	 * Set the gesture mode.
	 */
	public Controller setGestureMode(GestureMode mode)
	{
		// Sent at once and carries the colour stored earlier, so setGestureColor must come first
		// or the extra is null.
		Intent intent = new Intent(mActivity, mService);
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_COLOUR_STRING", mGestureColor);
		if (mode == GestureMode.GESTURE_MODE_SCREEN)
		{
			intent.setAction("uk.org.cysavo.recorder.action.ACTION_RENDER_SCREEN");
		}
		else
		{
			intent.setAction("uk.org.cysavo.recorder.action.ACTION_NO_RENDER");
		}
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Set the pending intent of the status notification.
	 */
	public Controller setStatusPendingIntent(PendingIntent pendingIntent)
	{
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_NOTE");
		// Both status methods use ACTION_NOTE and differ only in which extra they carry.
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_PENDING", pendingIntent);
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Set the status message on the notification.
	 */
	public Controller setStatusMessage(String message)
	{
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_NOTE");
		intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_STATUS", message);
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Start the audio listening level monitor.
	 */
	public Controller startAudioListen()
	{
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_LISTEN");
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Start audio+video capture.
	 */
	public Controller startCapture()
	{
		// Mode stays 0 for software capture and for any case that does not set it.
		int mode = 0;
		VideoMode useMode = mVideoMode;
		String hw;
		// Any non-software mode asks for hardware; only HW_AUTO can fall back to software below.
		if (mVideoMode == VideoMode.VIDEO_MODE_SW)
		{
			hw = "HARDWARE_NO";
		}
		else
		{
			hw = "HARDWARE_YES";
		}
		String error = null;
		// Pick the first hardware mode the mask reports as supported
		switch (useMode)
		{
			// Order of preference is RGB, then I420, NV12, NV21. Example: mask 0x28 has no RGB
			// bits and 0x20 set, so mode 5 is chosen although 0x08 is also set.
			case VIDEO_MODE_HW_AUTO:
				if ((mVideoModeMask & 0x02) != 0)
				{
					mode = 1;
				}
				else if ((mVideoModeMask & 0x04) != 0)
				{
					mode = 2;
				}
				else if ((mVideoModeMask & 0x20) != 0)
				{
					mode = 5;
				}
				else if ((mVideoModeMask & 0x08) != 0)
				{
					mode = 3;
				}
				else if ((mVideoModeMask & 0x10) != 0)
				{
					mode = 4;
				}
				else
				{
					// HW_AUTO never errors: with no supported bits it records in software with
					// mode 0.
					hw = "HARDWARE_NO";
				}
				break;
			case VIDEO_MODE_HW_YUV_AUTO:
				if ((mVideoModeMask & 0x20) != 0)
				{
					mode = 5;
				}
				else if ((mVideoModeMask & 0x08) != 0)
				{
					mode = 3;
				}
				else if ((mVideoModeMask & 0x10) != 0)
				{
					mode = 4;
				}
				else
				{
					error = "No YUV modes";
				}
				break;
			case VIDEO_MODE_HW_YUV_NV12:
				if ((mVideoModeMask & 0x08) != 0)
				{
					mode = 3;
				}
				else
				{
					error = "No NV12 mode";
				}
				break;
			case VIDEO_MODE_HW_YUV_NV21:
				if ((mVideoModeMask & 0x10) != 0)
				{
					mode = 4;
				}
				else
				{
					error = "No NV21 mode";
				}
				break;
			case VIDEO_MODE_HW_YUV_I420:
				if ((mVideoModeMask & 0x20) != 0)
				{
					mode = 5;
				}
				else
				{
					error = "No I420 mode";
				}
				break;
			case VIDEO_MODE_HW_RGB:
				if ((mVideoModeMask & 0x02) != 0)
				{
					mode = 1;
				}
				else if ((mVideoModeMask & 0x04) != 0)
				{
					mode = 2;
				}
				else
				{
					error = "No RGB modes";
				}
				break;
			default:
				break;
		}
		// On error the client is notified and no intent is sent, so the progress flags stay as
		// they were.
		if (error != null)
		{
			mClient.notifyError(error);
		}
		else
		{
			Intent intent = new Intent(mActivity, mService);
			intent.setAction("uk.org.cysavo.recorder.action.ACTION_RECORD");
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_FILENAME", mVideoOutput);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_FRAME_RATE", mFrameRate);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_SCALE", mVideoScale.toString());
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_AUDIO_BITRATE", mAudioBitrate);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_BITRATE", mVideoBitrate);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE", mode);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE", mVideoClamp);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_RGB_SWAP", mRGBSwap);
			intent.putExtra("uk.org.cysavo.recorder.action.EXTRA_HARDWARE", hw);
			// Flags are reset just before sending, so the new capture's first recording tick and
			// completion are reported.
			mNotifiedInProgress = false;
			mNotifiedComplete = false;
			mActivity.startService(intent);
		}
		return this;
	}

	/**
	 * Pause capture.
	 */
	public Controller pauseCapture()
	{
		// Pause, continue and stop each send one action; their effect comes back only as
		// broadcasts.
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_PAUSE");
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Continue capture.
	 */
	public Controller continueCapture()
	{
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_CONTINUE");
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Stop capture.
	 */
	public Controller stopCapture()
	{
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_STOP");
		mActivity.startService(intent);
		return this;
	}

	/**
	 * Abort capture.
	 */
	public void abort()
	{
		// Returns nothing, so it cannot be chained like the other commands.
		Intent intent = new Intent(mActivity, mService);
		intent.setAction("uk.org.cysavo.recorder.action.ACTION_ABORT");
		mActivity.startService(intent);
	}
}
