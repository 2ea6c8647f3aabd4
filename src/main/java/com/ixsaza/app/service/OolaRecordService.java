/*
 * Runs as a started service that floats overlay windows over other apps and records the screen
 * through one of two back ends. The overlays are a full control panel, a small minimized button, a
 * transparent full-screen catcher and an optional front-camera preview. onCreate picks the back
 * end: with su on API 19+ outside MIUI it prepares the bundled screenrecordly binary and later
 * launches it through a root shell; otherwise it drives the kit's ControllerContext, set up lazily
 * in initKit. Intents carrying the ACTION_* strings show, hide, stop or tear down the overlays.
 * startRecord and stopRecord flip mIsRecording, the shared Preference flag, the countdown timer
 * and the foreground notification together, and SaveVideoTask then reads the file's metadata off
 * the main thread and inserts a Record through the DAO.
 */
package com.ixsaza.app.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.Resolution;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.IRecordDao;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.Resources;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.RecordActivity;
import com.ixsaza.app.view.activity.StartRecordActivity;
import com.ixsaza.app.view.custom.CameraPreview;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.org.cysavo.recorder.control.Client;
import uk.org.cysavo.recorder.control.ControllerContext;
import uk.org.cysavo.recorder.setup.SetupWelcomeActivity;

/**
 * Service fields are shared by the overlay touch listeners, the countdown timer and the two
 * AsyncTasks, whose onPreExecute and onPostExecute run on the main thread.
 */
public class OolaRecordService extends Service {
    private static final String TAG = "RecorderService";

    /**
     * Actions handled in onStartCommand; ACTION_STOP is also the action behind the stop button of
     * the recording notification.
     */
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_HIDE = "hide";
    public static final String ACTION_DESTROY = "destroy";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_TOGGLE_POINTER = "toggle_pointer";

    /**
     * Id of the ongoing recording notification; the done notification uses this id plus one, 1001,
     * so it is a separate entry.
     */
    private static final int SCREEN_RECORD_NOTIFICATION_ID = 1000;
    private static final int MIN_RECORD_SECONDS = 10;
    /**
     * One hour in seconds; startRecordCountDown runs the timer for 3,600,000 ms and its onFinish
     * calls stopRecord, which caps each recording at one hour.
     */
    private static final int MAX_RECORD_SECONDS = 60 * 60;

    //Floating View
    private LayoutInflater mLayoutInflater;
    private WindowManager mWindowManager;
    private NotificationManager mNotificationManager;
    private Camera mCamera;

    // 0: started from the app, 1: started locally
    private int mFrom = 1;

    /**
     * Gives sortable timestamp file names; two recordings started within the same second get the
     * same name.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Pixel width of the default display, read once in onCreate and used to snap overlays to the
     * left or right edge.
     */
    private int mScreenWidth;

    // start stop
    private WindowManager.LayoutParams mRecordLp;
    private LinearLayout mRecordLl;
    private LinearLayout mRecordBackLl;
    private LinearLayout mRecordHideLl;
    private LinearLayout mRecordAudioLl;
    private ImageView mRecordAudioIv;
    private LinearLayout mRecordCameraLl;
    private ImageView mRecordCameraIv;
    private LinearLayout mRecordStartStopLl;
    private ImageView mRecordStartStopIv;
    private TextView mRecordStartStopTv;
    private TextView mRecordDurationTv;
    private View mRecordTransV;
    /**
     * Raw screen coordinates of the latest panel touch; together with the offsets below they give
     * the panel's new window origin.
     */
    private float mRecordX;
    private float mRecordY;
    /**
     * Finger offset inside the panel captured on ACTION_DOWN and reset to 0 on ACTION_UP.
     */
    private float mRecordTouchX;
    private float mRecordTouchY;
    /**
     * Set when back is pressed during a recording, so that SaveVideoTask, once saving ends,
     * performs the same exit the back button does when idle.
     */
    private boolean mExit;
    /**
     * Set by startRecord and cleared by any drag of the panel; the delayed auto-minimize only
     * fires while it is still true.
     */
    private boolean mShouldAutoMinmizeRecord;
    /**
     * Toggled by the audio button before a recording; the root back end adds --audio when true,
     * while the kit path does not read it.
     */
    private boolean mRecordAudio = true;

    // minimize record
    private WindowManager.LayoutParams mRecordMinimizeLp;
    private FrameLayout mRecordMinimizeFl;
    private float mRecordMinimizeX;
    private float mRecordMinimizeY;
    private float mRecordMinimizeTouchX;
    private float mRecordMinimizeTouchY;

    // camera
    private WindowManager.LayoutParams mCameraLp;
    private RelativeLayout mCameraRl;
    /**
     * Raw screen coordinates of the latest touch on the camera preview overlay, used with
     * mCTouchStartX and mCTouchStartY to place it.
     */
    private float cx, cy;
    private float mCTouchStartX;
    private float mCTouchStartY;

    private String mRecordVideoPath;
    private String mRecordExecutablePath;
    private String mName;

    // gesture
    private float x1, x2;
    private float y1, y2;

    // recorder receiver
    private MyBroadCastReceiver mReceiver;

    // record time
    private RecordCountDownTimer mRecordCountDownTimer;
    /**
     * True from startRecord until stopRecord or a failed SuTask; it decides whether the start/stop
     * and back buttons stop or start.
     */
    private boolean mIsRecording;
    /**
     * Start time in epoch milliseconds, stored as the record's created time by saveRecord.
     */
    private long mVideoCreatedTime;

    private IRecordDao mRecordDao;

    // kit 启动相关

    private boolean mCanKitRecord = true;
    /**
     * Elapsed milliseconds written by the timer's onTick and shown in the duration text;
     * stopRecord resets it to 0.
     */
    private long mCurrentRecordMills = 0;

    /**
     * Fixed once in onCreate: false selects the root screenrecordly binary, true the kit
     * controller.
     */
    private boolean mUseKit;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.log(Log.DEBUG, TAG, "onCreate");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLayoutInflater = LayoutInflater.from(getApplication());
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        // The width reflects the orientation at the moment the service is created and is not read
        // again afterwards.
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
        mScreenWidth = localDisplayMetrics.widthPixels;

        //初始化关键Dao
        mRecordDao = DaoFactory.getRecordDao(this);

        // Configuration changes such as rotation reach MyBroadCastReceiver, which rebuilds the
        // camera preview; clear unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mReceiver = new MyBroadCastReceiver();
        registerReceiver(mReceiver, filter);

        // A fresh service instance is never recording, so a stale flag left by an earlier instance
        // is cleared.
        Preference.setIsRecording(this, false);
        // Without a video directory there is nowhere to save, so the service stops itself. The
        // root path needs su, API 19 or higher and a non-MIUI device; every other device uses the
        // kit.
        if (createVideoDirectory()) {
            if (Shell.SU.available() && isKitKat() && !AppUtil.isMIUI()) {
                mUseKit = false;
                createRecordExecutable();
            } else {
                mUseKit = true;
            }
        } else {
            Toast.makeText(this, R.string.create_record_dir_failed, Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(Log.DEBUG, TAG, "onStartCommand");
        // A null intent or an intent without an action is ignored and handled only by super.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                LogUtil.log(Log.DEBUG, TAG, "onStartCommand:" + action);
                if (action.equals(ACTION_SHOW)) {
                    LogUtil.log(Log.DEBUG, TAG, "show");
                    // to show record floating view
                    if (intent.getExtras() != null) {
                        // Bundle.getInt returns 0 for a missing key, so any ACTION_SHOW with
                        // extras but no "from" entry also switches mFrom to 0.
                        int from = intent.getExtras().getInt("from");
                        if (from == 0) {
                            mFrom = from;
                        }
                    }

                    // During a recording the current overlays are left alone; otherwise
                    // createRecordView(true) shows the panel, which collapses to the minimized
                    // button after one second.
                    if (!mIsRecording) {
                        createRecordView(true);
                    }
                    // initKit does work only on its first call, while mController is still null.
                    if (mUseKit) {
                        initKit();
                    }
                    // An in-app start after activation has already been reported goes to the setup
                    // screen at once; a report arriving later is handled in notifyNeedsActivation.
                    if (mFrom == 0 && mUseKit) {
                        if (!mCanKitRecord) {
                            // jump to open kit page
                            Intent i = new Intent(OolaRecordService.this, SetupWelcomeActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                        }
                    }
                } else if (action.equals(ACTION_STOP)) {
                    // to stop recording
                    stopRecord();
                } else if (action.equals(ACTION_TOGGLE_POINTER)) {
                    try {
                        // getInt throws when the setting is absent and putInt can throw without
                        // settings permission; any exception is swallowed and the setting stays as
                        // it was. 1 - status turns 0 into 1 and 1 into 0.
                        int currentStatus = Settings.System.getInt(getContentResolver(), "show_touches");
                        Settings.System.putInt(getContentResolver(), "show_touches", 1 - currentStatus);
                    } catch (Exception e) {

                    }
                } else if (action.equals(ACTION_HIDE)) {
                    // Ignored while recording or after an in-app start; clear removes the
                    // receiver, controller, timer and every overlay but leaves the service
                    // running.
                    if (!mIsRecording && mFrom == 1) {
                        clear();
                    }
                } else if (action.equals(ACTION_DESTROY)) {
                    // Same guard as ACTION_HIDE; stopSelf leads to onDestroy, which calls clear.
                    if (!mIsRecording && mFrom == 1) {
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        LogUtil.log(Log.ERROR, TAG, "onDestroy");
        // Removes overlays, receiver and controller before the service goes away.
        clear();
        super.onDestroy();
    }

    private ControllerContext mController;
    private Client mClient;

    /**
     * Builds the kit controller once and starts its audio listening, with Resources.copy run
     * before the controller is built. Only notifyNeedsActivation has a body; the ready, tick,
     * audio peak, progress, complete and error callbacks do nothing, so recording state is tracked
     * by this service alone.
     */
    private void initKit() {
        if (mController == null) {
            Resources.copy();
            mClient = new Client() {
                @Override
                public void notifyNeedsActivation() {
                    // Blocks later kit starts: the start button and ACTION_SHOW from the app
                    // redirect to activation while this is false.
                    mCanKitRecord = false;
                    if (mFrom == 0) {
                        // jump to open kit page
                        Intent i = new Intent(OolaRecordService.this, SetupWelcomeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    }
                }

                @Override
                public void notifyReady() {

                }

                @Override
                public void notifyTick(String elapsed) {

                }

                @Override
                public void notifyAudioPeak(float db) {

                }

                @Override
                public void notifyInProgress() {

                }

                @Override
                public void notifyComplete() {

                }

                @Override
                public void notifyError(String message) {

                }
            };
            // KitService.class is passed to the controller as its service class.
            mController = new ControllerContext(this, mClient, KitService.class);
            // Frame rate, video mode, half scale, audio bitrate 64 and gesture mode are fixed
            // here; only the video bitrate and the output file are set per recording in
            // startRecord.
            mController.setFrameRate(0);
            mController.setVideoMode(ControllerContext.VideoMode.VIDEO_MODE_HW_AUTO);
            mController.setVideoScale(ControllerContext.VideoScale.SCALE_HALF);
            mController.setAudioBitrate(64);
            mController.setGestureMode(ControllerContext.GestureMode.GESTURE_MODE_NONE);
            mController.startAudioListen();
        }
    }

    /**
     * 清除在此之前加入的观察者.
     */

    private void clear() {
        // Tears down everything the service added. Every step checks for null or catches its own
        // exception, so calling clear twice, as ACTION_HIDE followed by onDestroy does, is
        // harmless.
        Preference.setIsRecording(this, false);
        try {
            // Turns touch indicators off in case a recording left them on.
            Settings.System.putInt(getContentResolver(), "show_touches", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mController != null) {
            mController.abort();
            mController = null;
        }
        stopRecordCountDown();
        removeCameraFloatView();
        removeRecordTransView();
        removeRecordView();
        removeRecordMinimizeView();
    }

    private boolean isKitKat() {
        // API level 19 or higher.
        if (Build.VERSION.SDK_INT >= 19) {
            return true;
        }
        return false;
    }

    private boolean createVideoDirectory() {
        // Returns true when external storage is mounted and the Oola/Video folder exists or was
        // created; the path keeps its trailing slash so file names append directly. When storage
        // is not mounted the path stays null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mRecordVideoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Oola/Video/";
            File videoFolder = new File(mRecordVideoPath);
            if (!videoFolder.exists()) {
                return videoFolder.mkdirs();
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void createRecordView(boolean fromStart) {
        // Builds the panel only when none is shown. With fromStart true it appears at the right
        // side and minimizes itself after one second; with false it was opened from the minimized
        // button, takes that button's side and height, and shows the current record and camera
        // state.
        if (mRecordLl == null) {
            if (fromStart) {
                removeRecordMinimizeView();
            }
            mRecordLp = new WindowManager.LayoutParams();
            // TYPE_PHONE places the panel above other apps; FLAG_NOT_FOCUSABLE lets key input go
            // to the app underneath.
            mRecordLp.type = WindowManager.LayoutParams.TYPE_PHONE;
            mRecordLp.format = 1;
            mRecordLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mRecordLp.gravity = Gravity.TOP | Gravity.LEFT;
            // set position
            mRecordLp.x = 0;
            mRecordLp.y = 0;
            // size with content
            mRecordLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mRecordLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mRecordLp.gravity = Gravity.LEFT | Gravity.TOP;

            mRecordLl = (LinearLayout) mLayoutInflater.inflate(R.layout.layout_record, null);
            // The panel is added before its position is computed because the position reads the
            // view's layout params.
            mWindowManager.addView(mRecordLl, mRecordLp);

            // set location , position as same as minimize record view

            if (fromStart) {
                try {
                    // After addView, getLayoutParams returns the window params just passed, whose
                    // width is WRAP_CONTENT (-2), so x becomes mScreenWidth + 2, e.g. 1082 on a
                    // 1080 px display, placing the panel at the right side.
                    mRecordLp.x = mScreenWidth - mRecordLl.getLayoutParams().width;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Snap rule: a minimized button with x in [0, (width - its width) / 2) puts the
                // panel at the left edge, anything else at the right. With width 1080 and
                // WRAP_CONTENT (-2) the split is 541, so x 300 goes left and x 700 goes right.
                if (mRecordMinimizeLp.x >= 0 && mRecordMinimizeLp.x < (mScreenWidth - mRecordMinimizeLp.width) / 2) {
                    mRecordLp.x = 0;
                } else {
                    mRecordLp.x = mScreenWidth - mRecordLl.getLayoutParams().width;
                }

                // Keeps the panel at the same height as the button it replaces.
                mRecordLp.y = mRecordMinimizeLp.y;

            }
            mWindowManager.updateViewLayout(mRecordLl, mRecordLp);

            mRecordLl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            mRecordBackLl = (LinearLayout) mRecordLl.findViewById(R.id.layout_record_back_ll);
            mRecordHideLl = (LinearLayout) mRecordLl.findViewById(R.id.layout_record_hide_ll);
            mRecordAudioLl = (LinearLayout) mRecordLl.findViewById(R.id.layout_record_audio_ll);
            mRecordAudioIv = (ImageView) mRecordLl.findViewById(R.id.layout_record_audio_iv);
            mRecordCameraLl = (LinearLayout) mRecordLl.findViewById(R.id.layout_record_camera_ll);
            mRecordCameraIv = (ImageView) mRecordLl.findViewById(R.id.layout_record_camera_iv);
            mRecordStartStopLl = (LinearLayout) mRecordLl.findViewById(R.id.layout_record_start_stop_ll);
            mRecordStartStopIv = (ImageView) mRecordLl.findViewById(R.id.layout_record_start_stop_iv);
            mRecordStartStopTv = (TextView) mRecordLl.findViewById(R.id.layout_record_start_stop_tv);
            mRecordDurationTv = (TextView) mRecordLl.findViewById(R.id.layout_record_duration_tv);

            // Touches reaching the panel background drag it, and any move cancels the pending
            // auto-minimize; returning true consumes them all.
            mRecordLl.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // get relative value
                    mRecordX = event.getRawX();
                    mRecordY = event.getRawY();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mRecordTouchX = event.getX();
                            mRecordTouchY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mShouldAutoMinmizeRecord = false;
                            updateRecordViewPosition(v);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Clears the offset so a stray move without a fresh down starts from
                            // the raw position.
                            mRecordTouchX = mRecordTouchY = 0;
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            if (fromStart) {
                // One second after a start-up show, the panel collapses to the minimized button if
                // it is still on screen; createRecordMinimizeView then reads the panel's position
                // from mRecordLp.
                mRecordLl.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mRecordLl != null) {
                            removeRecordView();
                            createRecordMinimizeView();
                        }
                    }
                }, 1000);
            }
            mRecordBackLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While recording, back stops the recording and leaves the exit to
                    // SaveVideoTask through mExit. When idle it opens StartRecordActivity with
                    // exit=true and either stops the service or, if the show-on-home preference is
                    // on, keeps only the minimized button.
                    if (mIsRecording) {
                        mExit = true;
                        stopRecord();
                    } else {
                        Intent intent = new Intent(OolaRecordService.this, StartRecordActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("exit", true);
                        startActivity(intent);
                        if (!Preference.isRecordShowOnHome(OolaRecordService.this)) {
                            removeRecordTransView();
                            removeRecordView();
                            removeRecordMinimizeView();
                            removeCameraFloatView();
                            stopSelf();
                        } else {
                            removeRecordTransView();
                            removeRecordView();
                            createRecordMinimizeView();
                        }
                    }
                }
            });
            // Collapses the panel without changing recording state.
            mRecordHideLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeRecordTransView();
                    removeRecordView();
                    createRecordMinimizeView();
                }
            });

            // The audio toggle is hidden during a recording because audio is chosen when the
            // recording starts.
            mRecordAudioLl.setVisibility(mIsRecording ? View.GONE : View.VISIBLE);

            mRecordAudioLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mRecordAudio = !mRecordAudio;
                    mRecordAudioIv.setImageResource(mRecordAudio ? R.drawable.ic_record_audio_on : R.drawable.ic_record_audio_off);
                }
            });
            // Restores the icon for the audio choice kept from earlier panels.
            mRecordAudioIv.setImageResource(mRecordAudio ? R.drawable.ic_record_audio_on : R.drawable.ic_record_audio_off);

            mRecordCameraLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the camera preview overlay, using the existence of mCameraRl as its
                    // state.
                    if (mCameraRl != null) {
                        // remove
                        mRecordCameraIv.setImageResource(R.drawable.ic_record_camera_off);
                        removeCameraFloatView();
                    } else {
                        mRecordCameraIv.setImageResource(R.drawable.ic_record_camera_on);
                        createCameraFloatView();
                    }
                }
            });
            // Reopened from the minimized button, the icon shows whether a preview exists; on a
            // start-up show the layout's default icon stays.
            if (!fromStart) {
                mRecordCameraIv.setImageResource(mCameraRl != null ? R.drawable.ic_record_camera_on : R.drawable.ic_record_camera_off);
            }

            // Stops a running recording; otherwise a kit back end that still needs activation
            // opens SetupWelcomeActivity instead of starting.
            mRecordStartStopLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsRecording) {
                        stopRecord();
                    } else {
                        if (mUseKit && !mCanKitRecord) {
                            // jump to open kit page
                            Intent i = new Intent(OolaRecordService.this, SetupWelcomeActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                        } else {
                            startRecord();
                        }
                    }
                }
            });

            // Restores the start/stop icon and label for a panel rebuilt during or after a
            // recording.
            if (!fromStart) {
                // update record state
                mRecordStartStopIv.setImageResource(mIsRecording ? R.drawable.ic_record_stop : R.drawable.ic_record_start);
                mRecordStartStopTv.setText(mIsRecording ? R.string.record_stop : R.string.record_start);
            }
            // Shows the elapsed time of a running recording, or zero once stopRecord has reset it.
            mRecordDurationTv.setText(TextUtil.getReadableDuration(mCurrentRecordMills));
        }

    }

    private void updateRecordViewPosition(View v) {
        // Window origin is the raw finger position minus the finger's offset inside the panel; a
        // finger 20 px into the panel at raw x 500 gives x 480, so the panel follows without
        // jumping.
        mRecordLp.x = (int) (mRecordX - mRecordTouchX);
        mRecordLp.y = (int) (mRecordY - mRecordTouchY);

        mWindowManager.updateViewLayout(v, mRecordLp);

    }

    private void removeRecordView() {
        // Nulling the field is what allows createRecordView to build a fresh panel later.
        if (mRecordLl != null) {
            mWindowManager.removeView(mRecordLl);
            mRecordLl = null;
        }
    }

    private void createRecordTransView() {
        // Adds a full-screen window meant to sit under the expanded panel, so a tap anywhere
        // outside the panel collapses it. It overwrites mRecordLp, and createRecordView(false),
        // called right after it, replaces mRecordLp again, so the field ends up describing the
        // panel.
        if (mRecordTransV == null) {
            mRecordLp = new WindowManager.LayoutParams();
            mRecordLp.type = WindowManager.LayoutParams.TYPE_PHONE;
            mRecordLp.format = 1;
            mRecordLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mRecordLp.gravity = Gravity.TOP | Gravity.LEFT;
            // set position
            mRecordLp.x = 0;
            mRecordLp.y = 0;
            // fill the screen
            mRecordLp.width = WindowManager.LayoutParams.MATCH_PARENT;
            mRecordLp.height = WindowManager.LayoutParams.MATCH_PARENT;
            mRecordLp.gravity = Gravity.LEFT | Gravity.TOP;

            mRecordTransV = mLayoutInflater.inflate(R.layout.layout_record_transparent, null);
            mWindowManager.addView(mRecordTransV, mRecordLp);
            mRecordTransV.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the lift acts; ACTION_DOWN is consumed so that the matching ACTION_UP
                    // is delivered here.
                    final int action = MotionEventCompat.getActionMasked(event);
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            removeRecordTransView();
                            removeRecordView();
                            createRecordMinimizeView();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    private void removeRecordTransView() {
        if (mRecordTransV != null) {
            mWindowManager.removeView(mRecordTransV);
            mRecordTransV = null;
        }
    }

    private void createRecordMinimizeView() {
        // Builds the floating button and snaps it to the side of the panel's last position, at the
        // panel's height. It reads mRecordLp, so a panel must have been created earlier in the
        // service's life.
        if (mRecordMinimizeFl == null) {
            mRecordMinimizeLp = new WindowManager.LayoutParams();
            mRecordMinimizeLp.type = WindowManager.LayoutParams.TYPE_PHONE;
            mRecordMinimizeLp.format = 1;
            mRecordMinimizeLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mRecordMinimizeLp.gravity = Gravity.TOP | Gravity.LEFT;
            // set position
            mRecordMinimizeLp.x = 0;
            mRecordMinimizeLp.y = 0;
            // size with content
            mRecordMinimizeLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mRecordMinimizeLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mRecordMinimizeLp.gravity = Gravity.LEFT | Gravity.TOP;

            mRecordMinimizeFl = (FrameLayout) mLayoutInflater.inflate(R.layout.layout_record_minimize, null);
            mWindowManager.addView(mRecordMinimizeFl, mRecordMinimizeLp);
            // This right-edge value is replaced by the snap rule just below.
            mRecordMinimizeLp.x = mScreenWidth - mRecordMinimizeFl.getLayoutParams().width;// 在屏幕的右侧站位置

            // Same half-screen split as createRecordView, applied to the panel's x: a panel
            // dragged to x 200 yields a button at the left edge, one at x 900 a button at the
            // right.
            if (mRecordLp.x >= 0 && mRecordLp.x < (mScreenWidth - mRecordLp.width) / 2) {
                mRecordMinimizeLp.x = 0;
            } else {
                mRecordMinimizeLp.x = mScreenWidth - mRecordMinimizeFl.getLayoutParams().width;// 在屏幕的右侧站位置
            }

            mRecordMinimizeLp.y = mRecordLp.y;

            mWindowManager.updateViewLayout(mRecordMinimizeFl, mRecordMinimizeLp);

            mRecordMinimizeFl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Drags the button on move and treats a short down-to-up travel as a tap that reopens
            // the panel.
            mRecordMinimizeFl.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // get relative value
                    mRecordMinimizeX = event.getRawX();
                    mRecordMinimizeY = event.getRawY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mRecordMinimizeTouchX = event.getX();
                            mRecordMinimizeTouchY = event.getY();
                            // The down position is kept so the lift can measure total travel.
                            x1 = event.getRawX();
                            y1 = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            updateRecordMinimizeViewPosition(v);
                            break;
                        case MotionEvent.ACTION_UP:
                            mRecordMinimizeTouchX = mRecordMinimizeTouchY = 0;
                            x2 = event.getRawX();
                            y2 = event.getRawY();

                            // Straight-line distance between down and up; under 80 px counts as a
                            // tap. A move of 30 by 40 is 50 px and expands the panel, one of 60 by
                            // 60 is about 84.9 px and does not; a drag that ends near its start
                            // also counts as a tap.
                            float sqrt = (float) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
                            if (sqrt < 80) {
                                removeRecordMinimizeView();
                                // The transparent catcher is added before the panel so the panel
                                // lies above it.
                                createRecordTransView();
                                createRecordView(false);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

        }

    }

    private void updateRecordMinimizeViewPosition(View v) {
        try {
            // Same origin formula as the panel; any update failure is printed and ignored.
            mRecordMinimizeLp.x = (int) (mRecordMinimizeX - mRecordMinimizeTouchX);
            mRecordMinimizeLp.y = (int) (mRecordMinimizeY - mRecordMinimizeTouchY);

            mWindowManager.updateViewLayout(v, mRecordMinimizeLp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeRecordMinimizeView() {
        // Nulling the field lets createRecordMinimizeView build the button again.
        if (mRecordMinimizeFl != null) {
            mWindowManager.removeView(mRecordMinimizeFl);
            mRecordMinimizeFl = null;
        }
    }

    private void createCameraFloatView() {
        // Opens a camera through CameraPreview.getCameraInstance(true) and, when none is shown
        // yet, puts its preview into a draggable overlay at the top left, sized from dimension
        // resources. A null camera or any exception shows the front camera failure toast instead.
        try {
            // prefer the front camera
            mCamera = CameraPreview.getCameraInstance(true);

            if (mCamera != null) {
                if (mCameraRl == null) {
                    mCameraLp = new WindowManager.LayoutParams();
                    mCameraLp.type = WindowManager.LayoutParams.TYPE_PHONE;
                    // TRANSLUCENT format for the preview window, unlike the format value used by
                    // the other overlays.
                    mCameraLp.format = PixelFormat.TRANSLUCENT;
                    mCameraLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    mCameraLp.gravity = Gravity.TOP | Gravity.LEFT;
                    // set position
                    mCameraLp.x = 0;
                    mCameraLp.y = 0;
                    mCameraLp.width = getResources().getDimensionPixelSize(R.dimen.camera_preview_width);
                    mCameraLp.height = getResources().getDimensionPixelSize(R.dimen.camera_preview_height);
                    mCameraLp.gravity = Gravity.LEFT | Gravity.TOP;

                    mCameraRl = (RelativeLayout) mLayoutInflater.inflate(R.layout.layout_camera, null);

                    CameraPreview cameraPreview = new CameraPreview(this, mCamera,
                            CameraPreview.LayoutMode.FitToParent);
                    RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The preview goes in at index 0 so the views from layout_camera are drawn
                    // above it.
                    mCameraRl.addView(cameraPreview, 0, previewLayoutParams);

                    mWindowManager.addView(mCameraRl, mCameraLp);

                    mCameraRl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    // Same drag scheme as the panel: raw position minus the offset recorded on
                    // ACTION_DOWN.
                    mCameraRl.setOnTouchListener(new View.OnTouchListener() {

                        public boolean onTouch(View v, MotionEvent event) {
                            // 获取相对屏幕的坐标，即以屏幕左上角为原点
                            cx = event.getRawX();
                            cy = event.getRawY();
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mCTouchStartX = event.getX();
                                    mCTouchStartY = event.getY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    updateCameraViewPosition(v);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    mCTouchStartX = mCTouchStartY = 0;
                                    break;
                            }
                            return true;
                        }
                    });

                }
            } else {
                Toast.makeText(OolaRecordService.this, R.string.open_front_camera_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Toast.makeText(OolaRecordService.this, R.string.open_front_camera_failed, Toast.LENGTH_SHORT).show();
            } catch (Exception e1) {
                e.printStackTrace();
            }

        }

    }

    private void updateCameraViewPosition(View view) {
        // A finger 30 px into the preview at raw 400 gives x 370.
        mCameraLp.x = (int) (cx - mCTouchStartX);
        mCameraLp.y = (int) (cy - mCTouchStartY);

        mWindowManager.updateViewLayout(view, mCameraLp);
    }

    private void removeCameraFloatView() {
        // A removeView failure is caught so the field is still cleared and the toggle state stays
        // consistent.
        if (mCameraRl != null) {
            try {

                mWindowManager.removeView(mCameraRl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCameraRl = null;
        }
    }

    private void createRecordExecutable() {
        // Puts the screenrecordly binary in the app's data directory, copying it from assets in 1
        // KB chunks when absent. It then writes TextUtil.open1() followed by the binary's path to
        // a root shell's stdin and waits for the shell. Any failure shows a system alert whose
        // button stops the service. It runs on the main thread from onCreate.
        mRecordExecutablePath = getApplicationInfo().dataDir + "/" + "screenrecordly";

        File file = new File(mRecordExecutablePath);
        if (!file.exists()) {
            AssetManager assetManager = this.getAssets();

            InputStream in = null;
            OutputStream out = null;

            try {
                mRecordExecutablePath = getApplicationInfo().dataDir + "/" + "screenrecordly";
                in = assetManager.open("screenrecordly");

                out = new FileOutputStream(mRecordExecutablePath);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Streams are closed and nulled on success so the closeQuietly calls in finally
                // only act after an exception.
                in.close();
                in = null;

                out.flush();
                out.close();
                out = null;

                String command = TextUtil.open1() + mRecordExecutablePath;
                // The command goes to su's stdin rather than its arguments; closing the stream
                // ends the input so waitFor can return.
                Process sh = Runtime.getRuntime().exec("su", null, null);
                OutputStream os = sh.getOutputStream();
                os.write(command.getBytes("ASCII"));
                os.flush();
                os.close();
                sh.waitFor();
            } catch (Exception e) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.tip);
                alertDialog.setMessage(R.string.tip_not_recordable);
                alertDialog.setNeutralButton(R.string.i_know, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopForeground(true);
                        stopSelf();// to stop service
                    }
                });

                AlertDialog dialog = alertDialog.create();
                // A service has no activity window, so the dialog is raised as a TYPE_SYSTEM_ALERT
                // window.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            } finally {
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(out);
            }
        } else {
            // When the binary already exists only the root command is run again, with the same
            // failure dialog.
            try {
                String command = TextUtil.open1() + mRecordExecutablePath;
                Process sh = Runtime.getRuntime().exec("su", null, null);
                OutputStream os = sh.getOutputStream();
                os.write(command.getBytes("ASCII"));
                os.flush();
                os.close();
                sh.waitFor();
            } catch (Exception e) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.tip);
                alertDialog.setMessage(R.string.tip_not_recordable);
                alertDialog.setNeutralButton(R.string.i_know, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // to stop service
                        stopForeground(true);
                        stopSelf();
                    }
                });

                AlertDialog dialog = alertDialog.create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        }

    }

    private void showSUDialog() {
        // Shown by stopRecord when su is no longer available; its button only dismisses the
        // dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.tip);
        alertDialog.setMessage(R.string.tip_su);
        alertDialog.setNeutralButton(R.string.i_know, null);

        AlertDialog dialog = alertDialog.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void startRecord() {
        // Root path: ends any running screenrecordly, then launches a new one through SuTask off
        // the main thread. Both paths then set mIsRecording, the Preference flag, the start time,
        // the stop icon, the countdown and the foreground notification.
        if (!mUseKit) {
            // Lists processes as root and treats any line mentioning screenrecordly as a running
            // instance. The PID is read from characters 10 to 14 of that line, and kill -2 sends
            // it SIGINT.
            List<String> runs = Shell.SU.run(new String[]{"ps"});

            for (String string : runs) {
                int indexOf = string.indexOf("screenrecordly");
                if (indexOf != -1) {
                    int pid = Integer.valueOf(string.substring(10, 15).trim());
                    LogUtil.log(Log.ERROR, TAG, "Stop record" + pid);
                    Shell.SU.run(new String[]{"kill -2 " + pid});
                }
            }

            // The panel auto-minimizes after two seconds unless it is dragged first.
            mShouldAutoMinmizeRecord = true;
            if (mRecordLl != null) {
                mRecordLl.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mShouldAutoMinmizeRecord) {
                            // auto minimize
                            removeRecordTransView();
                            removeRecordView();
                            removeRecordMinimizeView();
                            createRecordMinimizeView();
                        }
                    }
                }, 2000);
            }

            mRecordAudioLl.setVisibility(View.GONE);

            String currentDate = mSimpleDateFormat.format(new Date());

            // The name comes from the start time, as in yyyyMMdd_HHmmss.mp4.
            mName = currentDate + ".mp4";
            try {
                File f = new File(mRecordVideoPath, mName);
                String command;

                // If the bit rate preference were 4000000, the command would be the binary path,
                // then --audio --bit-rate 4000000, then the full output path; without audio the
                // --audio flag is left out.
                if (mRecordAudio) {
                    command = mRecordExecutablePath + " --audio --bit-rate " + Preference.getRecordBitRate(this) + " " + f.getAbsolutePath();
                } else {
                    command = mRecordExecutablePath + " --bit-rate " + Preference.getRecordBitRate(this) + " " + f.getAbsolutePath();
                }

                LogUtil.log(Log.ERROR, TAG, command);
                // SuTask blocks in waitFor until the recorder exits, so any failure is only seen
                // in its onPostExecute after that.
                new SuTask(command.getBytes("ASCII")).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Touch indicators are turned on only when the preference asks for them.
            if (Preference.isRecordShowTouches(this)) {
                try {
                    Settings.System.putInt(getContentResolver(), "show_touches", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // State is set at once even though the recorder may still fail; SuTask resets it in
            // that case.
            mIsRecording = true;
            Preference.setIsRecording(this, true);
            mVideoCreatedTime = System.currentTimeMillis();

            mRecordStartStopIv.setImageResource(R.drawable.ic_record_stop);
            mRecordStartStopTv.setText(R.string.record_stop);

            startRecordCountDown();

            // startForeground with the stop notification keeps the service in the foreground for
            // the length of the recording.
            showNotificationStop();
        } else {
            // Kit path; it uses mController, which initKit creates when ACTION_SHOW reaches the
            // kit back end.
            if (mCanKitRecord) {
                mShouldAutoMinmizeRecord = true;
                if (mRecordLl != null) {
                    mRecordLl.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mShouldAutoMinmizeRecord) {
                                // auto minimize
                                removeRecordTransView();
                                removeRecordView();
                                removeRecordMinimizeView();
                                createRecordMinimizeView();
                            }
                        }
                    }, 2000);
                }

                mRecordAudioLl.setVisibility(View.GONE);

                if (Preference.isRecordShowTouches(this)) {
                    try {
                        Settings.System.putInt(getContentResolver(), "show_touches", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The preference is divided by 1000 here, so a value of 4000000 becomes 4000.
                mController.setVideoBitrate(Preference.getRecordBitRate(this) / 1000);

                String currentDate = mSimpleDateFormat.format(new Date());
                // The Kit prefix sets these files apart from those written by the root binary.
                mName = "Kit" + currentDate + ".mp4";

                // saveRecord and the done notification use mRecordVideoPath + mName, so the kit
                // writes to that same file.
                mController.setVideoOutput(mRecordVideoPath + mName);
                mController.startCapture();

                mIsRecording = true;
                Preference.setIsRecording(this, true);
                mVideoCreatedTime = System.currentTimeMillis();

                mRecordStartStopIv.setImageResource(R.drawable.ic_record_stop);
                mRecordStartStopTv.setText(R.string.record_stop);

                startRecordCountDown();

                showNotificationStop();

            } else {
                // Shows a toast asking for activation before recording.
                Toast.makeText(this, "还没激活，请先按提示激活软件后再开始录制", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void startRecordCountDown() {
        // Any earlier timer is cancelled first so that two timers never update the duration at
        // once.
        stopRecordCountDown();
        // Ticks every second for up to one hour.
        mRecordCountDownTimer = new RecordCountDownTimer(MAX_RECORD_SECONDS * 1000, 1000);
        mRecordCountDownTimer.start();
    }

    private void stopRecordCountDown() {
        if (mRecordCountDownTimer != null) {
            mRecordCountDownTimer.cancel();
            mRecordCountDownTimer = null;
        }
    }

    private void showNotificationStop() {
        // The stop action sends ACTION_STOP back to onStartCommand through a service
        // PendingIntent; FLAG_UPDATE_CURRENT reuses one PendingIntent across recordings.
        Intent stopIntent = new Intent(this, OolaRecordService.class).setAction(ACTION_STOP);
        PendingIntent stopPendIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing notification whose chronometer counts from the time it was built.
        Notification notification = new NotificationCompat.Builder(this).setTicker(getString(R.string.record_started))
                .setContentTitle(getString(R.string.record_ing)).setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis()).setUsesChronometer(true).setOngoing(true)
                // Also sets FLAG_ONGOING_EVENT
                .addAction(R.drawable.ic_launcher, getString(R.string.stop_record), stopPendIntent).build();

        startForeground(SCREEN_RECORD_NOTIFICATION_ID, notification);

    }

    private void stopRecord() {
        // Stops the active back end, turns touch indicators off, resets the recording state and
        // the timer, then starts SaveVideoTask to store the file. On the root path without su,
        // only the su dialog is shown and the recording state is left as it was.
        if (!mUseKit) {
            if (Shell.SU.available()) {
                try {
                    // The panel may not be on screen, so showing the audio toggle is guarded.
                    mRecordAudioLl.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same ps scan as startRecord; SIGINT asks screenrecordly to end.
                List<String> runs = Shell.SU.run(new String[]{"ps"});

                for (String string : runs) {
                    int indexOf = string.indexOf("screenrecordly");
                    if (indexOf != -1) {
                        int pid = Integer.valueOf(string.substring(10, 15).trim());
                        LogUtil.log(Log.ERROR, TAG, "Stop record" + pid);
                        Shell.SU.run(new String[]{"kill -2 " + pid});
                    }
                }

                try {
                    Settings.System.putInt(getContentResolver(), "show_touches", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mIsRecording = false;
                mCurrentRecordMills = 0;
                Preference.setIsRecording(this, false);
                stopRecordCountDown();

                new SaveVideoTask().execute();
            } else {
                try {
                    showSUDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mRecordAudioLl != null) {
                mRecordAudioLl.setVisibility(View.VISIBLE);
            }
            // Ends the kit capture; SaveVideoTask then reads the file named in setVideoOutput.
            mController.stopCapture();

            try {
                Settings.System.putInt(getContentResolver(), "show_touches", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mIsRecording = false;
            mCurrentRecordMills = 0;
            Preference.setIsRecording(this, false);
            stopRecordCountDown();
            new SaveVideoTask().execute();
        }
    }

    private void showNotificationDone(Record record) {
        // Tapping opens RecordActivity with the record as an extra; FLAG_ONE_SHOT lets the
        // PendingIntent fire once.
        Intent viewIntent = new Intent(this, RecordActivity.class);
        viewIntent.putExtra("record", record);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0, viewIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setTicker(getString(R.string.stop_record_screen)).setContentTitle(getString(R.string.record_screen_stopped))
                .setContentText(mRecordVideoPath + mName).setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentIntent(viewPendingIntent);

        Notification notification = builder.build();
        // cancelAll first removes every notification of this app, including the recording one,
        // before posting the done notification with id 1001.
        mNotificationManager.cancelAll();
        mNotificationManager.notify(SCREEN_RECORD_NOTIFICATION_ID + 1, notification);
    }

    private Record saveRecord() {
        // Runs on SaveVideoTask's worker thread. It builds a Record from the file at
        // mRecordVideoPath + mName with size, an MD5 from FileUtils, start time, and resolution
        // and duration in ms read from the video's metadata. Metadata failures are printed and
        // leave those fields unset, but the record is still inserted.
        String path = mRecordVideoPath + mName;
        File file = new File(path);
        Record record = new Record();
        record.setPath(path);
        record.setName(FileUtils.getNameWithoutExtension(mName));
        record.setMd5(FileUtils.fileToMD5(path));
        record.setSize(file.length());
        record.setCreatedTime(mVideoCreatedTime);

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            mediaMetadataRetriever.setDataSource(path);
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Width and height are joined as WxH, e.g. 720x1280, for Resolution to parse; missing
            // metadata gives the text nullxnull.
            Resolution resolution = Resolution.getResolutionFromString(String.format("%sx%s", width, height));
            record.setWidth(resolution.width);
            record.setHeight(resolution.height);

            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // Long.parseLong throws NumberFormatException on null or non-numeric text, caught
                // here so only the duration is skipped.
                record.setDuration(Long.parseLong(durationStr));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed even when setDataSource throws.
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Remote ID fields start at fixed values, -1 and the empty string.
        record.setOolaId(-1);

        record.setYoukuId("");
        record.setYoukuOolaId(-1);

        // db
        mRecordDao.insertRecord(record);
        return record;
    }

    /**
     * Saves the recording off the main thread. onPreExecute shows the idle panel state and
     * disables the start/stop and back buttons until onPostExecute enables them again.
     */
    private class SaveVideoTask extends AsyncTask<Void, Void, Record> {

        @Override
        protected void onPreExecute() {
            mRecordStartStopIv.setImageResource(R.drawable.ic_record_start);
            mRecordStartStopTv.setText(R.string.record_start);
            mRecordStartStopLl.setEnabled(false);
            mRecordDurationTv.setText("0:00:00");
            mRecordBackLl.setEnabled(false);
        }

        @Override
        protected Record doInBackground(Void... params) {
            return saveRecord();
        }

        @Override
        protected void onPostExecute(Record result) {
            // Asks FileUtils to scan the file into the media store so gallery apps list it.
            FileUtils.galleryScanMedia(OolaRecordService.this, result.getPath());

            mRecordStartStopLl.setEnabled(true);
            mRecordBackLl.setEnabled(true);

            // A saved record gets the done notification and a toast pointing to it; otherwise a
            // toast shows the file path.
            if (result != null) {
                showNotificationDone(result);
                Toast.makeText(OolaRecordService.this, R.string.record_done_see_in_notification, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OolaRecordService.this, getString(R.string.recorded_video_saved) + mRecordVideoPath + mName, Toast.LENGTH_SHORT).show();
            }

            // to stop foreground
            stopForeground(true);

            // Completes a back press made during the recording, with the same branches as the idle
            // back handler.
            if (mExit) {
                Intent intent = new Intent(OolaRecordService.this, StartRecordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                if (!Preference.isRecordShowOnHome(OolaRecordService.this)) {
                    removeRecordTransView();
                    removeRecordView();
                    removeRecordMinimizeView();
                    removeCameraFloatView();
                    stopSelf();
                } else {
                    removeRecordTransView();
                    removeRecordView();
                    createRecordMinimizeView();
                }
            }
        }

    }

    /**
     * Elapsed time is total minus remaining: with 3,600,000 total and 3,595,000 remaining it shows
     * 5,000 ms. Each tick also checks free space, toasting every tick while it is low but
     * vibrating only once per timer; onFinish stops the recording at the one-hour cap.
     */
    private class RecordCountDownTimer extends CountDownTimer {

        private long mMillisInFuture;
        private boolean mHasVibrated = false;

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mMillisInFuture = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mCurrentRecordMills = mMillisInFuture - millisUntilFinished;
            mRecordDurationTv.setText(TextUtil.getReadableDuration(mCurrentRecordMills));

            if (!FileUtils.enoughSizeToRecord()) {
                Toast.makeText(OolaRecordService.this, "存储空间不足，请尽快停止录制", Toast.LENGTH_SHORT).show();
                if (!mHasVibrated) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        // A pattern starts with a delay, so this waits 100 ms, vibrates 200 ms,
                        // waits 100 ms and vibrates 200 ms; repeat index -1 plays it once.
                        long[] pattern = {100, 200, 100, 200};   // 停止 开启 停止 开启

                        vibrator.vibrate(pattern, -1);           // -1 则不重复
                    }
                    mHasVibrated = true;
                }
            }
        }

        @Override
        public void onFinish() {
            stopRecord();
        }
    }

    /**
     * Writes one command to a root shell's stdin and waits for it to finish. If the shell fails
     * while still recording, the recording state is reset, as no video will be saved.
     */
    private class SuTask extends AsyncTask<Void, Void, Void> {

        /**
         * Bytes written to the root shell's stdin.
         */
        private final byte[] mCommand;
        /**
         * Written in doInBackground and read in onPostExecute on the main thread.
         */
        private boolean mFailed;

        public SuTask(byte[] command) {
            mCommand = command;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Process sh = Runtime.getRuntime().exec("su", null, null);
                OutputStream os = sh.getOutputStream();
                os.write(mCommand);
                os.flush();
                os.close();
                // A non-zero exit code from su counts as a failure, as does any exception.
                mFailed = sh.waitFor() != 0;
            } catch (Exception e) {
                e.printStackTrace();
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The root shell failed while still recording, so there is no video to save.
            if (mFailed && mIsRecording) {
                // If stopRecord ran first, mIsRecording is already false and this block is
                // skipped, so a normal stop is never undone.
                mIsRecording = false;
                mCurrentRecordMills = 0;
                Preference.setIsRecording(OolaRecordService.this, false);
                stopRecordCountDown();
                try {
                    Settings.System.putInt(getContentResolver(), "show_touches", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mRecordAudioLl.setVisibility(View.VISIBLE);
                mRecordStartStopIv.setImageResource(R.drawable.ic_record_start);
                mRecordStartStopTv.setText(R.string.record_start);
                mRecordDurationTv.setText("0:00:00");
                stopForeground(true);
                Toast.makeText(OolaRecordService.this, R.string.tip_not_recordable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_CONFIGURATION_CHANGED was registered in onCreate, so this check matches
            // every delivered intent.
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // to do when screen rotate
                if (mCameraRl != null) {
                    removeCameraFloatView();

                    if (mRecordLl != null) {
                        mRecordLl.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                createCameraFloatView();
                            }
                        }, 500);
                    }

                    if (mRecordMinimizeFl != null) {
                        mRecordMinimizeFl.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                createCameraFloatView();
                            }
                        }, 500);
                    }
                }
            }
        }

    }
}
