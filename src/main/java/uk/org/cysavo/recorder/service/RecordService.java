/*
 * A background Android service that runs screen recording by sending one-line text commands over a
 * loopback socket to a native capture server. It also starts an audio-level helper process and
 * rebroadcasts its readings, and it draws touch gestures, either in a full-screen system overlay
 * or through a paint server. onCreate must run first: it reads the authentication key, starts the
 * EventReader thread and connects the socket. Every socket write goes through connectVideoServer,
 * so a closed connection is reopened and authenticated again on demand. The state flags are shared
 * by the main thread, worker threads and the tick runnable, and each change is reported with a
 * BROADCAST_STATUS intent.
 */
package uk.org.cysavo.recorder.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.control.R;

/**
 * The AppService methods at the end (now, postStatus, logError) give helper objects such as
 * EventReader a way to report status back through this service's broadcasts.
 */
public class RecordService extends Service implements RecorderDefs, AppService {

	/* start stop render */

	public static final String ACTION_RENDER_SCREEN = "uk.org.cysavo.recorder.action.ACTION_RENDER_SCREEN";
	public static final String ACTION_NO_RENDER = "uk.org.cysavo.recorder.action.ACTION_NO_RENDER";

	public static final String ACTION_RENDER_CAPTURE = "uk.org.cysavo.recorder.action.ACTION_RENDER_CAPTURE";
	public static final String ACTION_NO_LISTEN = "uk.org.cysavo.recorder.action.ACTION_NO_LISTEN";

	public static final String ACTION_OPEN = "uk.org.cysavo.recorder.action.ACTION_OPEN";
	public static final String ACTION_CLOSE = "uk.org.cysavo.recorder.action.ACTION_CLOSE";

	public static final String ACTION_NOTE = "uk.org.cysavo.recorder.action.ACTION_NOTE";
	public static final String EXTRA_TEXT = "uk.org.cysavo.recorder.action.EXTRA_TEXT";

	/* update broadcast */

	public static final String BROADCAST_STATUS = "uk.org.cysavo.recorder.action.BROADCAST_UPDATE";
	public static final String BROADCAST_TICK = "uk.org.cysavo.recorder.action.BROADCAST_TICK";
	public static final String BROADCAST_PEAK = "uk.org.cysavo.recorder.action.BROADCAST_PEAK";

	public static final String EXTRA_RECORDING = "uk.org.cysavo.recorder.action.EXTRA_RECORDING";
	public static final String EXTRA_PAUSED = "uk.org.cysavo.recorder.action.EXTRA_PAUSED";
	public static final String EXTRA_COUNTING = "uk.org.cysavo.recorder.action.EXTRA_COUNTING";
	public static final String EXTRA_COMPLETE = "uk.org.cysavo.recorder.action.EXTRA_COMPLETE";
	public static final String EXTRA_RENDERING = "uk.org.cysavo.recorder.action.EXTRA_RENDERING";
	public static final String EXTRA_DIR = "uk.org.cysavo.recorder.action.EXTRA_DIR";
	public static final String EXTRA_PEAK = "uk.org.cysavo.recorder.action.EXTRA_PEAK";

	public static final String EXTRA_FILENAME = "uk.org.cysavo.recorder.action.EXTRA_FILENAME";

	public static final String EXTRA_STATUS = "uk.org.cysavo.recorder.action.EXTRA_STATUS";
	public static final String EXTRA_DETAIL = "uk.org.cysavo.recorder.action.EXTRA_DETAIL";
	public static final String EXTRA_FATAL = "uk.org.cysavo.recorder.action.EXTRA_FATAL";

	/**
	 * Framework action strings. onCreate registers mBroadcastReceiver for these two actions, and
	 * the receiver compares incoming actions against them.
	 */
	private static final String ACTION_CONFIG_CHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	private static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

	// stop when the orientation changes or the screen blanks
	public static final String EXTRA_STOP_ORIENT = "uk.org.cysavo.recorder.action.EXTRA_STOP_ORIENT";
	/**
	 * startRecord reads both as boolean extras that default to false. mBroadcastReceiver acts on
	 * them only while mRecording is true.
	 */
	public static final String EXTRA_STOP_SCREEN = "uk.org.cysavo.recorder.action.EXTRA_STOP_SCREEN";

	// messages

	public static final String EXTRA_MESSENGER = "uk.org.cysavo.recorder.action.EXTRA_MESSENGER";
	public static final String EXTRA_LOG = "uk.org.cysavo.recorder.action.EXTRA_LOG";

	// version

	public static final String ACTION_VERSION = "uk.org.cysavo.recorder.action.ACTION_VERSION";

	// audio recording params

	public static final String EXTRA_AUDIO_BITRATE = "uk.org.cysavo.recorder.action.EXTRA_AUDIO_BITRATE";
	public static final String EXTRA_AUDIO_CODEC = "uk.org.cysavo.recorder.action.EXTRA_AUDIO_CODEC";

	// video recorder params

	public static final String EXTRA_VIDEO_BITRATE = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_BITRATE";
	public static final String EXTRA_VIDEO_CODEC = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_CODEC";
	public static final String EXTRA_FRAME_RATE = "uk.org.cysavo.recorder.action.EXTRA_FRAME_RATE";
	public static final String EXTRA_FORMAT = "uk.org.cysavo.recorder.action.EXTRA_FORMAT";
	/**
	 * setupGestureColour maps index 0 to blue, 1 to red and 2 to green. Any other index leaves all
	 * three components at 0. EXTRA_COLOUR_STRING, when it has a usable length, overrides the
	 * index.
	 */
	public static final String EXTRA_COLOUR_INDEX = "uk.org.cysavo.recorder.action.EXTRA_COLOUR_INDEX";
	/**
	 * Parsed as "#RRGGBB" (7 chars) or "#AARRGGBB" (9 chars). Other lengths are ignored. The first
	 * character is skipped without being checked.
	 */
	public static final String EXTRA_COLOUR_STRING = "uk.org.cysavo.recorder.action.EXTRA_COLOUR_STRING";
	public static final String EXTRA_RGB_SWAP = "uk.org.cysavo.recorder.action.EXTRA_RGB_SWAP";

	public static final String ACTION_RECORD = "uk.org.cysavo.recorder.action.ACTION_RECORD";
	public static final String ACTION_STOP = "uk.org.cysavo.recorder.action.ACTION_STOP";
	public static final String ACTION_COUNTDOWN = "uk.org.cysavo.recorder.action.ACTION_COUNTDOWN";
	public static final String ACTION_PAUSE = "uk.org.cysavo.recorder.action.ACTION_PAUSE";
	public static final String ACTION_CONTINUE = "uk.org.cysavo.recorder.action.ACTION_CONTINUE";
	public static final String ACTION_TASK = "uk.org.cysavo.recorder.action.ACTION_TASK";
	public static final String ACTION_BENCH = "uk.org.cysavo.recorder.action.ACTION_BENCH";
	public static final String ACTION_ABORT = "uk.org.cysavo.recorder.action.ACTION_ABORT";
	public static final String ACTION_PING = "uk.org.cysavo.recorder.action.ACTION_PING";
	public static final String ACTION_RESPONSE = "uk.org.cysavo.recorder.action.ACTION_RESPONSE";
	public static final String ACTION_LISTEN = "uk.org.cysavo.recorder.action.ACTION_LISTEN";

	public static final String ACTION_TEST = "uk.org.cysavo.recorder.action.ACTION_TEST";
	/**
	 * runTest sends this value to the server as "TEST <name>". A name containing CR or LF is
	 * rejected before anything is written.
	 */
	public static final String EXTRA_TEST = "uk.org.cysavo.recorder.action.EXTRA_TEST";

	public static final String ACTION_SCAN_DIRS = "uk.org.cysavo.recorder.action.ACTION_SCAN_DIRS";

	// clock and limit stuff

	public static final String EXTRA_TASK = "uk.org.cysavo.recorder.action.EXTRA_TASK";
	public static final String EXTRA_ID = "uk.org.cysavo.recorder.action.EXTRA_ID";
	public static final String EXTRA_TIME = "uk.org.cysavo.recorder.action.EXTRA_TIME";
	public static final String EXTRA_ABORT_TIME = "uk.org.cysavo.recorder.action.EXTRA_ABORT_TIME";
	public static final String EXTRA_WARN_TIME = "uk.org.cysavo.recorder.action.EXTRA_WARN_TIME";

	// popover

	public static final String ACTION_POPOVER = "uk.org.cysavo.recorder.action.ACTION_POPOVER";
	public static final String EXTRA_PROFILE = "uk.org.cysavo.recorder.action.EXTRA_PROFILE";

	// video scaling

	public static final String EXTRA_VIDEO_SCALE = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_SCALE";
	public static final String EXTRA_CLAMP_MODE = "uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE";

	// video encoding mode

	public static final String EXTRA_VIDEO_MODE = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE";

	// video max dimension

	public static final String EXTRA_VIDEO_MAX_DIM = "uk.org.cysavo.recorder.action.EXTRA_VIDEO_MAX_DIM";

	//
	// Gesture params
	//

	public static final String EXTRA_GESTURE_MAX_ALPHA = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MAX_ALPHA";

	public static final String EXTRA_GESTURE_MOVE_STROKE_WIDTH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MOVE_STROKE_WIDTH";

	public static final String EXTRA_GESTURE_MOVE_JOINT_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MOVE_JOINT_RADIUS";

	public static final String EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH";

	public static final String EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH";

	public static final String EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS";

	public static final String EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS";

	public static final String EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS";

	public static final String EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS";

	public static final String EXTRA_GESTURE_SEGMENT_DISTANCE = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_SEGMENT_DISTANCE";

	public static final String EXTRA_GESTURE_MOVE_SHRINK = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_MOVE_SHRINK";

	public static final String EXTRA_GESTURE_HEAD_AS_TOUCH = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_HEAD_AS_TOUCH";

	public static final String EXTRA_GESTURE_FADE_MS = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_FADE_MS";

	public static final String EXTRA_GESTURE_TOP_STRIP_HEIGHT = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOP_STRIP_HEIGHT";

	public static final String EXTRA_GESTURE_TOUCH_DOWN_FILL = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_DOWN_FILL";

	public static final String EXTRA_GESTURE_TOUCH_UP_FILL = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_UP_FILL";

	public static final String EXTRA_GESTURE_TOUCH_FADE = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_TOUCH_FADE";

	public static final String EXTRA_GESTURE_DENSITY_SCALE = "uk.org.cysavo.recorder.action.EXTRA_GESTURE_DENSITY_SCALE";

	//

	public static final String EXTRA_NOT_SETUP = "uk.org.cysavo.recorder.action.EXTRA_NOT_SETUP";
	public static final String EXTRA_HARDWARE = "uk.org.cysavo.recorder.action.EXTRA_HARDWARE";
	public static final String EXTRA_PENDING = "uk.org.cysavo.recorder.action.EXTRA_PENDING";

	// external command replies

	public static final String EXTRA_RESPONSE_STRING = "uk.org.cysavo.recorder.action.EXTRA_RESPONSE_STRING";
	public static final String EXTRA_RESPONSE_INT = "uk.org.cysavo.recorder.action.EXTRA_RESPONSE_INT";

	// native support functions

	private native int openSocket(String hostname, int port);

	/**
	 * The native socket helpers come from the RecorderCore library loaded in the static block
	 * below. Descriptors are plain ints, and -1 means no connection.
	 */
	private native int closeSocket(int fd);

	/**
	 * videoWrite treats a return of zero or less from this call as a failed write.
	 */
	private native int nativeWrite(int fd, String cmd);

	/**
	 * videoRead calls nativeRead only after nativeReady returns true for the descriptor. Otherwise
	 * it returns null without reading.
	 */
	private native String nativeRead(int fd);

	private native boolean nativeReady(int fd);

	// for the AV capture process

	private Process mAudioServ;
	private ParcelFileDescriptor mParcelDescriptor;
	/**
	 * These readers wrap the audio helper's stdout and stderr. AudioMonitor polls them, and
	 * stopAudioServer sets both back to null.
	 */
	private InputStreamReader mAudioReader;
	private InputStreamReader mAudioErrors;
	/**
	 * A value of -1 means not connected. connectVideoServer opens a socket only in that state, and
	 * disconnectVideoServer restores it after closing.
	 */
	private int mVideoFd = -1;

	// audio monitor

	private AudioMonitor mAudioMonitor;
	/**
	 * One intent is reused for every peak broadcast. onCreate sets its action once, and
	 * AudioMonitor overwrites its extras on each reading.
	 */
	private Intent mPeakIntent = new Intent();

	// local async event handler

	private Handler mHandler;

	// overlay setup and running on screen

	protected ScreenRenderer mScreenRenderer;
	private Bitmap mOverlay;
	/**
	 * True while the overlay's GestureRenderer is registered as an EventReader listener. The start
	 * and stop methods check it so the listener is never added or removed twice.
	 */
	protected boolean mRenderingOnScreen;

	// for the PaintServ

	private PaintServ mPaintServ;

	// for the EventReader

	protected EventReader mEventReader;

	// authentication key and output directory

	private String mKey;
	/**
	 * mKey is filled by readKey and sent after "AUTH " on each new connection. mDir is set only
	 * when scanDirs finds a usable directory, and every status broadcast includes it.
	 */
	private String mDir;

	protected boolean mRecording;
	protected boolean mPaused;
	protected boolean mCounting;
	protected boolean mComplete;
	/**
	 * Elapsed recorded seconds. startRecord resets it to 0, and mTick increments it only while not
	 * paused.
	 */
	private int mTickSeconds;

	/**
	 * The display rotation captured when recording starts. mBroadcastReceiver compares it with the
	 * current rotation on each configuration change.
	 */
	protected int mOrientation;
	protected String mFilename;

	private boolean mStopOnOrient;
	private boolean mStopOnScreen;

	private int mColourRed;
	private int mColourGreen;
	private int mColourBlue;
	/**
	 * Each component is in 0–255. Alpha starts at 255 and changes only when a nine-character
	 * colour string is given, so it keeps its last value across later calls.
	 */
	private int mColourAlpha = 255;

	/**
	 * Created once by startPaintServ and shared with PaintServ. setupGestureColour also pushes
	 * colour and gesture settings to it.
	 */
	private GestureRenderer mPaintRenderer;

	// initialise libraries

	static {
		// Must load before any native method above is called. Because this is a static
		// initialiser, it runs when the class is first loaded.
		System.loadLibrary("RecorderCore");
	}

	// constructor

	public RecordService() {
		super();
	}

	// override required methods

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind. Replies to clients go through Messengers
		// carried in intent extras instead.
		return null;
	}

	/**
	 * Return the name of a suitable output filename.
	 * @return String
	 */

	protected String getFilename() {
		// For example, if getVideoOutputDir returns "/sdcard", this yields
		// "/sdcard/userrecording.mp4".
		return getVideoOutputDir() + "/userrecording.mp4";
	}

	/**
	 * Tell anyone interested about our current state.
	 */

	protected void broadcastStatus() {
		// A fresh intent means the broadcast carries only the state extras, with no status, detail
		// or fatal values.
		broadcastStatus(new Intent());
	}

	/**
	 * Tell anyone interested about our current state.
	 * Fills in an Intent built by the caller.
	 */

	protected void broadcastStatus(Intent intent) {
		// The caller's extras (such as EXTRA_STATUS from updateStatus) are kept, and the current
		// state flags are added alongside them.
		intent.setAction(BROADCAST_STATUS);
		intent.putExtra(EXTRA_RECORDING, mRecording);
		intent.putExtra(EXTRA_COUNTING, mCounting);
		intent.putExtra(EXTRA_COMPLETE, mComplete);
		intent.putExtra(EXTRA_RENDERING, mRenderingOnScreen);
		intent.putExtra(EXTRA_DIR, mDir);
		// EXTRA_FILENAME is only added once a name has been chosen, so receivers can test for its
		// presence.
		if (mFilename != null) {
			intent.putExtra(EXTRA_FILENAME, mFilename);
		}
		sendBroadcast(intent);
	}

	/**
	 * While recording, tell anyone interested the recorded time ("mm:ss")
	 * once a second.  The time stands still while paused; the tick ends
	 * when recording does.
	 */

	private Runnable mTick = new Runnable() {

		@SuppressLint("DefaultLocale")
		@Override
		public void run() {
			// The chain reschedules itself only while mRecording is true, so the run after
			// stopRecord clears the flag ends it. Example: with mTickSeconds at 125 the extra is
			// "02:05". The value broadcast is the one before this tick's increment.
			if (mRecording) {
				Intent intent = new Intent(BROADCAST_TICK);
				intent.putExtra(EXTRA_TIME, String.format("%02d:%02d", mTickSeconds / 60, mTickSeconds % 60));
				intent.putExtra(EXTRA_RECORDING, mRecording);
				sendBroadcast(intent);
				if (!mPaused) {
					mTickSeconds++;
				}
				// The runnable is posted to mHandler, which is created in onCreate, so each tick
				// runs on the service's main thread.
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Update status for the service.  This is eventually a broadcast
	 * intent.  If it has the fatal flag set, we also stop the service
	 * by calling stopSelf().
	 * @param status
	 * @param detail
	 * @param fatal
	 */

	protected void updateStatus(String status, String detail, boolean fatal) {
		Log.w("Recorder", "Status: " + status + " detail: " + detail);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_DETAIL, detail);
		intent.putExtra(EXTRA_FATAL, fatal);
		broadcastStatus(intent);
		// stopSelf leads to onDestroy, which closes the socket, the helper process and the
		// overlay.
		if (fatal) {
			stopSelf();
		}
	}

	/**
	 * Write a string to the socket.
	 * @param data
	 * @throws IOException
	 */

	protected synchronized void videoWrite(String data) throws IOException {
		// The method is synchronized so the main thread and the version and scanDirs worker
		// threads never interleave their command lines on the one socket. If connecting fails,
		// mVideoFd stays -1 and the write below fails with an IOException.
		connectVideoServer();
		int ret = nativeWrite(mVideoFd, data);
		if (ret <= 0) {
			throw new IOException("Error writing to socket (" + ret + ")");
		}
	}

	/**
	 * Return a string from the socket, or null if not present.
	 * TODO: timeout?
	 * @return String
	 */

	protected synchronized String videoRead() {
		String s = null;
		// This does not connect first and does not wait. A null result means nothing was ready at
		// the moment of the call.
		if (nativeReady(mVideoFd)) {
			s = nativeRead(mVideoFd);
			Log.w("Recorder", "videoRead: ret: " + s);
		}
		return s;
	}

	/**
	 * Write a video capture command option to the socket.
	 * @param option
	 * @param value
	 */

	protected void writeCaptureOption(String option, String value) {
		try {
			// The protocol line has the form "SET <option> <value>". On failure the flags are
			// cleared after the fatal status has already asked the service to stop.
			videoWrite("SET " + option + " " + value + "\n");
		} catch (IOException e) {
			Log.w("Recorder", "IOException: " + e);
			updateStatus("Server Error", "Unable to set video server options", true);
			mRecording = false;
			mCounting = false;
		}
	}

	/**
	 * Ask server for its version.
	 * The replyTo argument is an extra on the intent.  It is a
	 * Messenger that can be used for the reply.
	 * @param intent
	 */

	protected void getVersion(final Intent intent) {

		// The work runs on a new thread because the poll below can take about 5 seconds: up to 50
		// reads, each followed by a 100 ms sleep.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				int version = 0;
				String vers = null;
				int count = 0;

				try {
					videoWrite("VERSION\n");
					while (vers == null && count < 50) {
						vers = videoRead();
						count++;
						if (vers == null) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					Log.w("Recorder", "getVersion: version: " + vers + " (count: " + count + ")");
					// A timeout, a write failure or a non-numeric reply all leave version at 0.
					// For example, a reply of " 12\n" is trimmed and parsed to 12.
					if (vers != null) {
						try {
							vers = vers.trim();
							version = Integer.parseInt(vers);
						} catch (NumberFormatException e) {
							// ignore
						}
					}
				} catch (IOException e) {
					Log.w("Recorder", "getVersion: IOException: " + e);
				}

				// A reply is sent only if the intent has extras. In that case the EXTRA_MESSENGER
				// value is used without a null check.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Messenger replyTo = (Messenger) extras.get(EXTRA_MESSENGER);
					Message reply = Message.obtain();
					reply.getData().putInt("VERSION", version);
					try {
						replyTo.send(reply);
					} catch (RemoteException e) {
						Log.w("Recorder", "version: exception sending message", e);
					}
				}
			}
		});

		t.start();
	}

	/**
	 * Run an acceptable encoding test.
	 * Sends a test pattern, and waits for the server to respond.  The
	 * server tells us whether it is OK or whether to swap the R and B
	 * bits.
	 * The replyTo argument is an extra on the intent.  It is a
	 * Messenger that can be used for the reply.  The name of the test is
	 * also an extra argument.
	 * @param intent
	 */

	protected void runTest(final Intent intent) {

		final String test = intent.getStringExtra(EXTRA_TEST);

		Log.w("Recorder", "test: " + test);

		// The socket and overlay are set up before the test pattern is switched on, because
		// setTestPattern needs mScreenRenderer to exist.
		connectVideoServer();
		setupScreenRenderer();

		mScreenRenderer.setTestPattern(true);

		// The 100 ms delay lets the overlay draw the test pattern before TEST is sent. The polling
		// inside runs on mHandler's thread and can sleep for up to about 2 seconds (20 × 100 ms).
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					// The protocol is one command per line, so a name containing CR or LF would
					// split into extra commands.
					if (hasLineBreak(test)) {
						throw new IOException("Invalid test name");
					}
					videoWrite("TEST " + test + "\n");
					String status = null;
					int count = 0;
					while (status == null && count < 20) {
						status = videoRead();
						++count;
						if (status == null) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					Log.w("Recorder", "ready test response: " + status);
					Bundle extras = intent.getExtras();
					if (extras != null) {
						Messenger replyTo = (Messenger) extras.get(EXTRA_MESSENGER);
						Message reply = Message.obtain();
						// SWAP is true only for an exact "SWAP" reply. A null reply (timeout) or
						// any other text gives false.
						reply.getData().putBoolean("SWAP", "SWAP".equals(status));
						try {
							replyTo.send(reply);
						} catch (RemoteException e) {
							Log.w("Recorder", "test: exception sending message", e);
						}
					}
				} catch (IOException e) {
					Log.w("Recorder", "test: IOException: " + e);
				}

				// This cleanup runs after both success and IOException. It switches the pattern
				// off, removes the overlay, disconnects, and leaves mScreenRenderer null.
				mScreenRenderer.setTestPattern(false);
				doStopRender(intent);
				disconnectVideoServer();
			}
		}, 100);
	}

	/**
	 * Send a message back to the calling activity to say where our
	 * output is going.
	 * @param intent
	 */

	@SuppressLint("SdCardPath")
	protected void scanDirs(final Intent intent) {

		// The socket is opened on the calling thread before the worker starts, so the worker's
		// writes reuse that connection.
		connectVideoServer();

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				// Candidates are tried in order and the first one accepted wins, so the
				// environment variables come before the fixed paths. For example,
				// SECONDARY_STORAGE="/a:/b" adds "/a" and then "/b".
				ArrayList<String> dirs = new ArrayList<String>();

				String s = System.getenv("EXTERNAL_STORAGE");
				if (s != null) {
					dirs.add(s);
				}
				s = System.getenv("SECONDARY_STORAGE");
				if (s != null) {
					for (String p : s.split(":")) {
						dirs.add(p);
					}
				}

				dirs.add("/sdcard");
				dirs.add("/storage/extSdCard");
				dirs.add("/mnt/ext_card");
				dirs.add("/mnt/extSdCard");
				dirs.add("/mnt/sdcard2/");
				dirs.add("/mnt/sdcard/external_sd/");
				dirs.add("/mnt/sdcard/external_sdcard");
				dirs.add("/Removable/SD/OMN/");
				dirs.add("/sdcard1");
				dirs.add("/sdcard/external_sd");
				dirs.add("/data/local/tmp");

				String dir = null;
				String status = null;

				for (String d : dirs) {
					if (!new File(d).exists()) {
						Log.w("Recorder", "scanDir: does not exist: " + d);
						continue;
					}
					String r = d + "/Recordable";
					Log.w("Recorder", "scanDir: testing path: " + r);
					File f = new File(r);
					// mkdir's result is not checked. Instead, the following exists() call decides
					// whether this candidate can be used.
					f.mkdir();
					if (!new File(r).exists()) {
						Log.w("Recorder", "scanDir: Recordable directory does not exist");
						continue;
					}
					try {
						// The server is asked to probe the directory. Only a reply beginning with
						// "OK" within about 2 seconds accepts the candidate.
						videoWrite("PROBE " + r + "\n");
						status = null;
						int count = 0;
						while (status == null && count < 20) {
							status = videoRead();
							++count;
							if (status == null) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						Log.w("Recorder", "scanDir: response: " + status);
						if (status != null && status.startsWith("OK")) {
							dir = d;
							break;
						}
					} catch (IOException e) {
						Log.w("Recorder", "scanDir: IOException: " + e);
					}
				}

				// The suffix is re-added because dir holds the base path. If no candidate passed,
				// mDir keeps its previous value, which may be null, and that value is what gets
				// replied.
				if (dir != null) {
					dir += "/Recordable";
				}

				if (dir != null) {
					File f = new File(dir);
					f.mkdirs();
					if (f.exists()) {
						mDir = dir;
					} else {
						Log.w("Recorder", "scanDir: can't create directory");
					}
				}

				Bundle extras = intent.getExtras();
				if (extras != null) {
					Messenger replyTo = (Messenger) extras.get(EXTRA_MESSENGER);
					Message reply = Message.obtain();
					reply.getData().putString("DIR", mDir);
					try {
						replyTo.send(reply);
					} catch (RemoteException e) {
						Log.w("Recorder", "scanDir: exception sending message", e);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Start a process to monitor the audio levels.
	 */

	protected void startListen() {
		// Only one monitor runs at a time. If the helper fails to start, updateStatus stops the
		// service, and the new monitor exits at once because mAudioReader is null.
		if (mAudioMonitor == null) {
			startAudioServer();
			mAudioMonitor = new AudioMonitor();
			Thread t = new Thread(mAudioMonitor);
			t.start();
		}
		broadcastStatus();
	}

	/**
	 * Start the paint server, which renders the gestures seen by the
	 * event reader.
	 */

	protected void startPaintServ() {
		Log.w("Recorder", "Starting paint server on port " + getResources().getInteger(R.integer.painter_port));
		// The renderer and the paint thread are each created only once. Repeated calls just
		// broadcast the status again.
		if (mPaintRenderer == null) {
			mPaintRenderer = new GestureRenderer(this, mEventReader);
			mEventReader.addListener(mPaintRenderer);
		}
		if (mPaintServ == null) {
			mPaintServ = new PaintServ(mPaintRenderer, getResources().getInteger(R.integer.painter_port));
			Thread paintThread = new Thread(mPaintServ);
			paintThread.start();
		}
		broadcastStatus();
	}

	/**
	 * Stop the audio monitor.
	 */

	protected void stopListen() {
		// stopAudioServer ends both the monitor thread and the helper process, so a later
		// startListen starts fresh ones.
		stopAudioServer();
		broadcastStatus();
	}

	/**
	 * Work out the filename to set as the output file.
	 * @param intent
	 */

	protected void setFilename(Intent intent) {
		// A missing extra falls back to the default path in the video output directory.
		mFilename = intent.getStringExtra(EXTRA_FILENAME);
		Log.w("Recorder", "Got filename: " + mFilename);
		if (mFilename == null) {
			mFilename = getFilename();
		}
	}

	/**
	 * Set flags so that we know we're counting down.
	 * @param intent
	 */

	protected void startCountdown(Intent intent) {
		// The intent is not read. Only the counting flag changes, and it is cleared again by
		// startRecord or abortRecord.
		mCounting = true;
		broadcastStatus();
	}

	/**
	 * Start the recording process.  This sends the output filename to the
	 * native capture process, then pings it to check that it is alive.
	 */

	protected boolean startRecord(Intent intent) {

		boolean ret = true;

		// mFilename must already be set, for example by setFilename, because it is sent as the
		// first line after authentication.
		connectVideoServer();

		// for checking when we need to stop

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
		// The rotation is recorded here so that mBroadcastReceiver can detect a change once
		// mStopOnOrient is set.
		mOrientation = d.getRotation();

		mStopOnOrient = intent.getBooleanExtra(EXTRA_STOP_ORIENT, false);
		mStopOnScreen = intent.getBooleanExtra(EXTRA_STOP_SCREEN, false);

		try {
			if (hasLineBreak(mFilename)) {
				throw new IOException("Invalid output filename");
			}
			videoWrite(mFilename + "\n");
		} catch (IOException e) {
			updateStatus("Error starting capture", getString(R.string.status_video_error), true);
			// updateStatus with fatal=true has already called stopSelf. Returning false tells the
			// caller that recording did not start.
			stopSelf();
			return false;
		}

		// we are now recording to mFilename

		mRecording = true;
		mCounting = false;
		mComplete = false;

		updateStatus("Recording to: " + mFilename, "", false);

		mTickSeconds = 0;
		// The chain is removed before posting, so a second startRecord never leaves two tick
		// chains running.
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);

		// pingServer stops the service itself if the server replies or the write fails. Its result
		// does not change the return value here.
		pingServer();

		return ret;
	}

	/**
	 * Stop the recording process.
	 */

	protected boolean stopRecord() {

		boolean ret = true;

		Log.w("Recorder", "stopRecord");

		try {
			// STOP must be written before the connection is closed below. A failure ends the
			// service and leaves mRecording unchanged.
			videoWrite("STOP\n");
		} catch (IOException e) {
			updateStatus("Error stopping capture", getString(R.string.status_video_error), true);
			stopSelf();
			return false;
		}

		mRecording = false;
		mPaused = false;

		// There are two broadcasts: the first reports complete as false, and the second, after
		// mComplete is set, reports it as true.
		updateStatus("Finished recording", "", false);

		// set the flag that means recording has finished

		mComplete = true;

		updateStatus("Completed recording", "", false);

		// Disconnecting sends EXIT and closes the socket. The next recording or command reconnects
		// and authenticates again.
		disconnectVideoServer();

		return ret;
	}

	/**
	 * Pause recording.
	 */

	protected boolean pauseRecord() {

		boolean ret = true;

		try {
			// While paused, mTick keeps broadcasting the same time, because the increment is
			// skipped.
			videoWrite("PAUSE\n");
		} catch (IOException e) {
			updateStatus("Error pausing capture", getString(R.string.status_video_error), true);
			stopSelf();
			return false;
		}

		mPaused = true;

		updateStatus("Paused recording", "", false);

		return ret;
	}

	/**
	 * Continue after a pause.
	 */

	protected boolean continueRecord() {

		boolean ret = true;

		try {
			videoWrite("CONT\n");
		} catch (IOException e) {
			updateStatus("Error continuing capture", getString(R.string.status_video_error), true);
			stopSelf();
			return false;
		}

		mPaused = false;

		updateStatus("Continuing recording", "", false);

		return ret;
	}

	/**
	 * Ping the server, to check that it's alive.  We send a "PING" string;
	 * any waiting response from the server is treated as a failure.
	 */

	protected boolean pingServer() {

		boolean ret = false;

		try {
			videoWrite("PING\n");
		} catch (IOException e) {
			updateStatus("Server Error", getString(R.string.status_video_error), true);
			stopSelf();
			return false;
		}

		// The reply is read without waiting, so only a reply that has already arrived counts as a
		// failure.
		if (!checkStatus()) {
			stopSelf();
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Check whether a value would span more than one line of the
	 * capture server protocol.
	 */

	private static boolean hasLineBreak(String s) {
		// Null gives false, so a null value passes this check.
		return s != null && (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0);
	}

	/**
	 * Look for a status return from the server.  If there is one, it is
	 * logged.
	 * @return Returns false if there was a string, otherwise returns true.
	 */

	private boolean checkStatus() {

		boolean ret = true;

		// This is a single non-blocking read: no wait and no retry.
		String s = videoRead();
		if (s != null) {
			Log.w("Recorder", "checkStatus: video server returned: " + s);
			ret = false;
		}

		return ret;
	}

	/**
	 * Start the benchmark process going, this sends a BENCH message
	 * to the server.
	 * @return Returns true on success, otherwise false.
	 */

	protected boolean runBenchmark() {

		boolean ret = true;

		// The connection is made first because a benchmark may be requested without a recording in
		// progress.
		connectVideoServer();

		try {
			videoWrite("BENCH\n");
		} catch (IOException e) {
			updateStatus("Capture Error", getString(R.string.status_video_error), true);
			stopSelf();
			ret = false;
		}

		return ret;
	}

	/**
	 * Abort - E.g. there was a problem and everything needs to stop.
	 * Return true on success, otherwise false.
	 */

	protected boolean abortRecord() {
		// STOP is sent only when connected, because videoWrite inside stopRecord would otherwise
		// open a new connection just to stop.
		if (mRecording && mVideoFd != -1) {
			stopRecord();
		}
		disconnectVideoServer();
		stopAudioServer();
		mCounting = false;
		broadcastStatus();
		return true;
	}

	protected void setupScreenRenderer() {
		// The overlay is created lazily. setup() adds the window at once, so after this call the
		// overlay is on screen.
		if (mScreenRenderer == null) {
			mScreenRenderer = new ScreenRenderer(this);
			mScreenRenderer.setup();
		}
	}

	protected void setupGestureColour(Intent intent) {

		// Colours are reset on every call. For example, "#80FF0000" gives alpha 128, red 255,
		// green 0 and blue 0. Non-hex digits make parseInt throw NumberFormatException.
		int index = intent.getIntExtra(EXTRA_COLOUR_INDEX, 0);
		mColourRed = mColourGreen = mColourBlue = 0;
		if (index == 0) {
			mColourBlue = 255;
		} else if (index == 1) {
			mColourRed = 255;
		} else if (index == 2) {
			mColourGreen = 255;
		}

		String colour = intent.getStringExtra(EXTRA_COLOUR_STRING);
		if (colour != null && colour.length() == 7) {
			mColourRed = Integer.parseInt(colour.subSequence(1, 3).toString(), 16);
			mColourGreen = Integer.parseInt(colour.subSequence(3, 5).toString(), 16);
			mColourBlue = Integer.parseInt(colour.subSequence(5, 7).toString(), 16);
		} else if (colour != null && colour.length() == 9) {
			mColourAlpha = Integer.parseInt(colour.subSequence(1, 3).toString(), 16);
			mColourRed = Integer.parseInt(colour.subSequence(3, 5).toString(), 16);
			mColourGreen = Integer.parseInt(colour.subSequence(5, 7).toString(), 16);
			mColourBlue = Integer.parseInt(colour.subSequence(7, 9).toString(), 16);
		}

		// The same settings go to both renderers that exist, so the paint server and the on-screen
		// overlay draw alike.
		if (mPaintRenderer != null) {
			updateRenderer(intent, mPaintRenderer);
		}
		if (mScreenRenderer != null && mScreenRenderer.getRenderer() != null) {
			updateRenderer(intent, mScreenRenderer.getRenderer());
		}
	}

	/**
	 * The colour is always applied. Each other setting changes only when its extra is present, so
	 * earlier values survive intents that omit it.
	 */
	void updateRenderer(Intent intent, GestureRenderer renderer) {

		renderer.setColour(mColourAlpha, mColourRed, mColourGreen, mColourBlue);

		if (intent.hasExtra(EXTRA_GESTURE_MAX_ALPHA)) {
			renderer.setGestureMaxAlpha(intent.getIntExtra(EXTRA_GESTURE_MAX_ALPHA, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_MOVE_STROKE_WIDTH)) {
			renderer.setGestureMoveStrokeWidth(intent.getIntExtra(EXTRA_GESTURE_MOVE_STROKE_WIDTH, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_MOVE_JOINT_RADIUS)) {
			renderer.setGestureMoveJointRadius(intent.getIntExtra(EXTRA_GESTURE_MOVE_JOINT_RADIUS, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH)) {
			renderer.setGestureTouchDownStrokeWidth(intent.getIntExtra(EXTRA_GESTURE_TOUCH_DOWN_STROKE_WIDTH, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH)) {
			renderer.setGestureTouchUpStrokeWidth(intent.getIntExtra(EXTRA_GESTURE_TOUCH_UP_STROKE_WIDTH, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS)) {
			renderer.setGestureTouchDownBaseRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_DOWN_BASE_RADIUS, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS)) {
			renderer.setGestureTouchUpBaseRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_UP_BASE_RADIUS, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS)) {
			renderer.setGestureTouchDownExpandRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_DOWN_EXPAND_RADIUS, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS)) {
			renderer.setGestureTouchUpExpandRadius(intent.getIntExtra(EXTRA_GESTURE_TOUCH_UP_EXPAND_RADIUS, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_SEGMENT_DISTANCE)) {
			renderer.setGestureSegmentDistance(intent.getIntExtra(EXTRA_GESTURE_SEGMENT_DISTANCE, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_MOVE_SHRINK)) {
			renderer.setGestureMoveShrink(intent.getBooleanExtra(EXTRA_GESTURE_MOVE_SHRINK, false));
		}
		if (intent.hasExtra(EXTRA_GESTURE_HEAD_AS_TOUCH)) {
			renderer.setGestureHeadAsTouch(intent.getBooleanExtra(EXTRA_GESTURE_HEAD_AS_TOUCH, false));
		}
		if (intent.hasExtra(EXTRA_GESTURE_FADE_MS)) {
			renderer.setGestureFadeMs(intent.getIntExtra(EXTRA_GESTURE_FADE_MS, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOP_STRIP_HEIGHT)) {
			renderer.setGestureTopStripHeight(intent.getIntExtra(EXTRA_GESTURE_TOP_STRIP_HEIGHT, 0));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_DOWN_FILL)) {
			renderer.setGestureTouchDownFill(intent.getBooleanExtra(EXTRA_GESTURE_TOUCH_DOWN_FILL, false));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_UP_FILL)) {
			renderer.setGestureTouchUpFill(intent.getBooleanExtra(EXTRA_GESTURE_TOUCH_UP_FILL, false));
		}
		if (intent.hasExtra(EXTRA_GESTURE_TOUCH_FADE)) {
			renderer.setGestureTouchFade(intent.getBooleanExtra(EXTRA_GESTURE_TOUCH_FADE, false));
		}
		if (intent.hasExtra(EXTRA_GESTURE_DENSITY_SCALE)) {
			renderer.setGestureDensityScale(intent.getBooleanExtra(EXTRA_GESTURE_DENSITY_SCALE, false));
		}
	}

	/**
	 * The colour is set first, so that if startPaintServ creates mPaintRenderer now, it is
	 * configured the next time setupGestureColour runs.
	 */
	protected void startCaptureRendering(Intent intent) {
		Log.w("Recorder", "startCaptureRendering");
		setupGestureColour(intent);
		startPaintServ();
	}

	protected void startScreenRendering(Intent intent) {
		Log.w("Recorder", "startScreenRendering: " + mRenderingOnScreen);
		// The overlay must exist before setupGestureColour, so its renderer receives the intent's
		// settings.
		setupScreenRenderer();
		setupGestureColour(intent);
		if (!mRenderingOnScreen) {
			mRenderingOnScreen = true;
			mEventReader.addListener(mScreenRenderer.getRenderer());
		}
	}

	protected void stopScreenRendering(Intent intent) {
		// If mScreenRenderer is null, the flag is false, so the listener removal is never reached
		// with a null renderer.
		if (mRenderingOnScreen) {
			mRenderingOnScreen = false;
			mEventReader.removeListener(mScreenRenderer.getRenderer());
		}
	}

	protected void setCount(int count) {
		// setCount, showOverlay and hideOverlay each create the overlay window if needed, so
		// calling them makes the overlay appear.
		setupScreenRenderer();
		mScreenRenderer.setCount(count);
	}

	protected void showOverlay(Bitmap overlay) {
		setupScreenRenderer();
		mScreenRenderer.setOverlay(overlay);
	}

	protected void hideOverlay() {
		setupScreenRenderer();
		mScreenRenderer.setOverlay(null);
	}

	protected boolean doStopRender(Intent intent) {
		stopScreenRendering(intent);
		if (mScreenRenderer != null) {
			mScreenRenderer.quit();
		}
		// Nulling the field makes the next setupScreenRenderer build a new overlay window instead
		// of reusing the one that has quit.
		mScreenRenderer = null;
		return true;
	}

	/**
	 * Start the audio server.  This watches incoming audio levels.
	 */

	private void startAudioServer() {

		if (mAudioServ == null) {
			try {
				// The helper is started from the app's private files directory. Its stdout carries
				// level lines, and its stderr carries error text.
				mAudioServ = Runtime.getRuntime().exec(getFilesDir() + "/audioserv");
				mAudioReader = new InputStreamReader(mAudioServ.getInputStream());
				mAudioErrors = new InputStreamReader(mAudioServ.getErrorStream());
			} catch (IOException e) {
				// Failing to start the helper is treated as an incomplete setup, and the service
				// stops.
				updateStatus(getString(R.string.status_not_setup), getString(R.string.status_run_setup), true);
			}
		}
	}

	/**
	 * Stop the audio monitor and the audio server.
	 */

	private void stopAudioServer() {

		// The monitor is told to quit before its process is destroyed, and the field is cleared so
		// startListen can create another.
		if (mAudioMonitor != null) {
			mAudioMonitor.quit();
		}
		mAudioMonitor = null;

		if (mAudioServ != null) {
			mAudioServ.destroy();
		}
		mAudioServ = null;
		mAudioReader = null;
		mAudioErrors = null;
	}

	/**
	 * Setup the connection to the native capture server.
	 */

	private void connectVideoServer() {
		try {
			if (mVideoFd == -1) {
				// A loopback connection on the port from resources. If openSocket returns -1,
				// nothing is sent and mVideoFd stays -1.
				mVideoFd = openSocket("127.0.0.1", getResources().getInteger(R.integer.video_port));
				if (mVideoFd != -1) {
					// These nested videoWrite calls re-enter connectVideoServer, which returns at
					// once because mVideoFd is no longer -1. Together the two writes form the line
					// "AUTH <key>\n".
					videoWrite("AUTH ");
					videoWrite(mKey + "\n");
				}
			}
		} catch (IOException e) {
			updateStatus(getString(R.string.status_not_setup), getString(R.string.status_run_setup), true);
		}
	}

	/**
	 * Disconnect from the video capture server.
	 */

	private void disconnectVideoServer() {
		if (mVideoFd != -1) {
			Log.w("Recorder", "Exiting video server");
			try {
				// EXIT is sent before closing. The socket is closed and the field reset even when
				// that write fails.
				videoWrite("EXIT\n");
			} catch (IOException e) {
				Log.w("Recorder", "Can't disconnect socket: " + e);
			}
			closeSocket(mVideoFd);
			mVideoFd = -1;
		}
	}

	/**
	 * When recording is done, we must disconnect from the recording subprocess.
	 */

	@Override
	public void onDestroy() {

		Log.w("Recorder", "RenderService: onDestroy");

		// The helper is destroyed and awaited so it has exited before the remaining teardown runs.
		if (mAudioServ != null) {
			try {
				mAudioServ.destroy();
				mAudioServ.waitFor();
			} catch (InterruptedException e) {
				Log.w("Recorder", "Can't destroy helper: " + e);
			}
		}

		// Removing the tick stops it from broadcasting after the service has gone.
		mHandler.removeCallbacks(mTick);
		disconnectVideoServer();
		stopAudioServer();

		if (mScreenRenderer != null) {
			mScreenRenderer.quit();
		}
		if (mPaintServ != null) {
			mPaintServ.quit();
			// The paint renderer is detached from the event reader before the reader itself quits.
			mEventReader.removeListener(mPaintRenderer);
		}
		if (mEventReader != null) {
			mEventReader.quit();
		}
		// This matches the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Read the authentication key from internal application storage.
	 */

	private void readKey() {

		FileInputStream f = null;
		try {
			// Up to 16 bytes are read, and the String is built from the whole buffer, so a shorter
			// file leaves the remaining bytes at zero.
			byte buf[] = new byte[16];
			f = new FileInputStream(getFilesDir() + "/.key");
			f.read(buf);
			mKey = new String(buf);
		} catch (IOException e) {
			updateStatus(getString(R.string.status_not_setup), getString(R.string.status_run_setup), true);
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
					Log.w("Recorder", "Can't close key file: " + e);
				}
			}
		}
	}

	/**
	 * Return the name of a location where we can write video to.
	 * For devices with external storage, we want to write video data
	 * to external storage.
	 */

	@SuppressLint("SdCardPath")
	protected String getVideoOutputDir() {

		String dir;

		// Internal storage is the default. A mounted external volume replaces it with its
		// canonical path, or with "/sdcard" when its directory is missing.
		dir = getFilesDir().getPath();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (Environment.getExternalStorageDirectory().exists()) {
				// simple, got a sdcard directory...
				try {
					dir = Environment.getExternalStorageDirectory().getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// fall back to the "/sdcard" symlink
				dir = "/sdcard";
			}
		}

		return dir;
	}

	// interface handling

	@Override
	public long now() {
		return System.currentTimeMillis();
	}

	@Override
	public void postStatus(String message, String detail, boolean f) {
		updateStatus(message, detail, f);
	}

	@Override
	public void logError(String s) {
		Log.e("Recorder", s);
	}

	/**
	 * We need to be notified when the orientation of the screen changes,
	 * and we need to tidy up if so.  Also for things like the case of
	 * the screen blanking on some systems.
	 */

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent myIntent) {

			// Orientation is checked only while recording with mStopOnOrient set. Any rotation
			// other than the starting one stops the recording.
			if (myIntent.getAction().equals(ACTION_CONFIG_CHANGED)) {

				// stop if the rotation differs from the one at the start of recording

				Log.d("Recorder", "RecordService: ConfigChanged");
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay();
				if (mStopOnOrient && mRecording) {
					if (mOrientation != d.getRotation()) {
						stopRecord();
					}
				}
			} else if (myIntent.getAction().equals(ACTION_SCREEN_OFF)) {
				Log.d("Recorder", "RecordService: ScreeenOff");
				// A screen-off event stops recording only when EXTRA_STOP_SCREEN was set for this
				// recording.
				if (mStopOnScreen && mRecording) {
					stopRecord();
				}
			}
		}
	};

	/**
	 * Set up the service: start the event reader, connect to the video
	 * server and register for orientation and screen off notifications.
	 */

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {

		super.onCreate();

		mHandler = new Handler();

		// A permissive thread policy lets the main thread do the socket and file work in
		// startRecord, runTest and connectVideoServer without StrictMode violations.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		InstallActivity.updateInstall(this);
		// The key must be read before the EventReader is built and before connecting, because both
		// use mKey.
		readKey();

		mPeakIntent.setAction(BROADCAST_PEAK);

		// start the event reader

		int port = getResources().getInteger(R.integer.input_port);

		Log.w("Recorder", "Input port: " + port);

		// The reader runs on its own thread, and listeners are added to it later by the renderers.
		mEventReader = new EventReader(this, mKey, port);
		Thread eventReaderThread = new Thread(mEventReader);
		eventReaderThread.start();

		// connect to the video capture server

		connectVideoServer();

		// create our orientation receiver

		IntentFilter f = new IntentFilter();
		// Registered at the end of onCreate and unregistered in onDestroy.
		f.addAction(ACTION_CONFIG_CHANGED);
		f.addAction(ACTION_SCREEN_OFF);
		registerReceiver(mBroadcastReceiver, f);
	}

	/**
	 * Polls the helper's stdout every 50 ms. Digits and '.' accumulate until CR or LF, and the
	 * value is then parsed, clamped to 0–1 and broadcast. For example, "0.75\n" gives 0.75 and
	 * "1.3\n" gives 1.0. Other characters are dropped, so "-0.2" reads as 0.2.
	 */
	class AudioMonitor implements Runnable {

		boolean mQuit;

		/**
		 * The buffer holds up to 256 characters. Reaching that limit resets the index, so the
		 * partial value is discarded.
		 */
		private char[] mLevelBuffer = new char[256];
		private int mLevelIndex;

		private char[] mErrorBuffer = new char[256];
		private int mErrorIndex;

		public void quit() {
			mQuit = true;
		}

		@Override
		public void run() {

			if (mAudioReader != null) {

				try {
					while (!mQuit) {

						// read the audio level data

						InputStreamReader reader = mAudioReader;
						while (reader != null && reader.ready()) {
							char c = (char) reader.read();
							if ((c >= '0' && c <= '9') || c == '.') {
								mLevelBuffer[mLevelIndex++] = c;
							}
							if ((c == '\n' || c == '\r') && mLevelIndex > 0) {
								mLevelBuffer[mLevelIndex] = (char) 0;
								float f = Float.parseFloat(new String(mLevelBuffer, 0, mLevelIndex));
								if (f > 1.0f) {
									f = 1.0f;
								}
								if (f < 0.0f) {
									f = 0.0f;
								}
								mPeakIntent.putExtra(EXTRA_PEAK, f);
								mPeakIntent.putExtra(EXTRA_RECORDING, mRecording);
								mPeakIntent.putExtra(EXTRA_COUNTING, mCounting);
								sendBroadcast(mPeakIntent);
								// The 200 ms pause after each broadcast limits peak broadcasts to
								// about five per second.
								Thread.sleep(200);
								mLevelIndex = 0;
							}
							if (mLevelIndex >= mLevelBuffer.length) {
								// too many characters...
								Log.w("Recorder", "Junk output from audio helper");
								mLevelIndex = 0;
							}
						}

						// log any errors we get

						reader = mAudioErrors;
						while (reader != null && reader.ready()) {
							mErrorBuffer[mErrorIndex] = (char) reader.read();
							// Characters accumulate until CR, LF or the last slot (index 255). The
							// reported text excludes the character at mErrorIndex, and each report
							// is non-fatal.
							if (mErrorBuffer[mErrorIndex] == '\n' || mErrorBuffer[mErrorIndex] == '\r' || mErrorIndex == mErrorBuffer.length - 1) {
								updateStatus("Error from audio server", new String(mErrorBuffer, 0, mErrorIndex), false);
								mErrorIndex = 0;
							} else {
								mErrorIndex++;
							}
						}

						Thread.sleep(50);
					}
				} catch (Exception e) {
					updateStatus("Error from audio server", e.toString(), true);
					throw new RuntimeException(e);
				}
			}
		}
	};

	/**
	 * This class is resposible for drawing to the screen while recording.
	 * We draw coloured spots as the user touches the screen.
	 */

	public class ScreenRenderer extends ViewGroup {

		/**
		 * A ViewGroup added as a full-screen window. It draws through its own GestureRenderer,
		 * which is separate from mPaintRenderer.
		 */
		private WindowManager mWindowManager;
		private GestureRenderer mRenderer;
		private PaintTicker mPaintTicker;
		private boolean mHidden;
		private boolean mQuit;

		private Timer mTimer = new Timer();

		/**
		 * Runs every 2 seconds on the Timer's thread. When the top task's package is one of the
		 * two listed, the overlay is removed. When it is not, re-adding is posted to the main
		 * thread.
		 */
		private TimerTask mCheck = new TimerTask() {

			@Override
			public void run() {

				boolean hide = false;

				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				ComponentName component = taskInfo.get(0).topActivity;

				// hide the overlay when we detect the the PackageInstaller

				if (component.getPackageName().equals("com.android.packageinstaller") || component.getPackageName().equals("com.amazon.cloud9")) {
					hide = true;
				}

				if (hide && !mHidden) {
					mWindowManager.removeView(ScreenRenderer.this);
					mHidden = true;
				} else if (!hide && mHidden) {
					// setup() must run on the main thread. It clears mHidden there, so the timer
					// stops requesting another re-add.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							ScreenRenderer.this.setup();
						}
					});
				}
			}
		};

		// constructor

		public ScreenRenderer(Context context) {
			super(context);
			// The PaintTicker is installed as listener, so the renderer can ask for repaints
			// through notifyNeedsPaint.
			mRenderer = new GestureRenderer(RecordService.this, mEventReader);
			mPaintTicker = new PaintTicker();
			mRenderer.setListener(mPaintTicker);
		}

		GestureRenderer getRenderer() {
			return mRenderer;
		}

		/**
		 * Open up our renderer on top of the application window.
		 */

		void setup() {

			// A full-size translucent system overlay that is neither focusable nor touch-modal, so
			// key input stays with the app underneath.
			WindowManager.LayoutParams params =
					new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
							PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.setTitle("Recorder Gesture Render Overlay");

			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.addView(this, params);

			if (!mHidden) {
				// The timer is scheduled only on the first setup. On a re-add after hiding,
				// mHidden is still true, and scheduling the same TimerTask twice would throw
				// IllegalStateException.
				mTimer.scheduleAtFixedRate(mCheck, 0, 2000);
			}

			mHidden = false;
		}

		/**
		 * Destroy the window.
		 */

		public void quit() {
			mEventReader.removeListener(mRenderer);
			// The view is removed only while attached, because removeView on a view that is not
			// attached throws.
			if (!mHidden) {
				mWindowManager.removeView(this);
			}
			mPaintTicker.quit();
			mTimer.cancel();
		}

		/**
		 * Draw the gestures over the screen.
		 */

		@SuppressWarnings("deprecation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The display is queried on every draw, so rotation and size changes take effect at
			// once. The colour is re-applied from the service's fields each time.
			Display d = mWindowManager.getDefaultDisplay();
			int width = d.getWidth();
			int height = d.getHeight();
			int rotation = d.getRotation();
			mRenderer.setColour(mColourAlpha, mColourRed, mColourGreen, mColourBlue);
			mRenderer.render(canvas, rotation, width, height);
		}

		/**
		 * Nothing to lay out; the onDraw() method provides all of the
		 * drawing.
		 */

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}

		public void setTopStrip(int t) {
			mRenderer.setTopStrip(t);
		}

		public void setCount(int count) {
			mRenderer.setCount(count);
		}

		public void setOverlay(Bitmap overlay) {
			mRenderer.setOverlay(overlay);
		}

		public void setTestPattern(boolean on) {
			mRenderer.setTestPattern(on);
		}

		/**
		 * notifyNeedsPaint posts run() on the view's thread. run() invalidates and reposts itself
		 * every 33 ms, about 30 frames per second, until the renderer no longer needs painting or
		 * mQuit is set.
		 */
		class PaintTicker implements Runnable, GestureRenderer.GestureRendererListener {

			public void quit() {
				// This sets ScreenRenderer's mQuit, so quitting the ticker also marks the
				// enclosing overlay as quit.
				mQuit = true;
			}

			@Override
			public void run() {
				if (mRenderer.needsPaint() && !mQuit) {
					postInvalidate();
					postDelayed(this, 33);
				}
			}

			@Override
			public void notifyNeedsPaint() {
				post(this);
			}
		};
	}
}
