/*
 * Runs a one-to-one chat screen with the user passed in the starting intent, where the local user
 * can send text, emoji, held-down voice recordings and gallery or camera photos, and see the
 * message history. Each outgoing message is first stored through the DAOs, then added to the list
 * adapter, and then handed to ChatService, which reports the delivery status back through a
 * broadcast that updateMessageStatus applies by message id. Incoming broadcasts either append a
 * message from the current partner or raise a system notification for other senders. Only one
 * input panel is shown at a time: the soft keyboard, the emoji view or the add grid, and the audio
 * button swaps the text field for a hold-to-speak bar. While in audio mode, recording is driven by
 * the activity's own onTouchEvent, with mStartRecordTimeMills greater than zero meaning a
 * recording is in progress, and a one-minute RecordCountDownTimer caps its length.
 */
package com.ixsaza.app.view.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.ChatAddGridAdapter;
import com.ixsaza.app.controller.ChatMessagesListAdapter;
import com.ixsaza.app.model.Audio;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.RecordHelper;
import com.ixsaza.app.util.SoftKeyboardStateHelper;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.fragment.MenuDialogFragment;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;
import com.umeng.analytics.MobclickAgent;

import io.renmefen.emoji.EmojiView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the listener for recorder amplitude, emoji picks, message list clicks and both dialog
 * fragments, so those callbacks all land in this activity and share its fields.
 */
public class ChatActivity extends CameraIntentHelperOutActivity implements RecordHelper.OnAmplitudeUpdateListener, EmojiView.EventListener, ChatMessagesListAdapter.OnMessageInteractionListener, SimpleDialogFragment.OnDialogButtonClickedListener, MenuDialogFragment.SelectionListener{
    private static final String TAG = "ChatActivity";
    /**
     * Upper limit of one recording, in minutes; RecordCountDownTimer is built from it as 1 * 60 *
     * 1000 = 60000 ms, and its warning window is derived from it too.
     */
    private static final int MAX_SPEAK_MINUTES = 1;

    private RelativeLayout mRootRl;
    private ImageView mAudioIv;
    private EditText mTextEt;
    private TextView mSpeakTv;
    private ImageView mEmotionIv;
    private ImageView mAddIv;
    private TextView mSendTv;
    private EmojiView mEmojiEv;
    private GridView mAddGv;
    private FrameLayout mSpeakFl;
    private TextView mSpeakDurationTv;
    private ImageView mSpeakIv;
    private ImageView mSpeakSoundIv;
    private PullToRefreshListView mMessagesPtrlv;
    private NotificationManager mNotificationManager;

    /**
     * The signed-in user read from Preference; its id is the owner id passed to every DAO call.
     */
    private User mUserMe;
    /**
     * The chat partner; set from the intent's "user" extra and replaced by the fresher copy from
     * getUserInfo.
     */
    private User mUserOther;

    /**
     * True while the hold-to-speak bar replaces the text field; onTouchEvent does nothing special
     * unless this is set.
     */
    private boolean mIsAudio;
    /**
     * Last reported soft keyboard height in pixels, or 0 when closed; the panel buttons only call
     * hideSoftKeyboard when it is above 0.
     */
    private int mKeyboardHeight;
    private RecordHelper mRecordHelper;
    /**
     * Start time of the current recording in epoch milliseconds, also used as the .amr file name;
     * 0 means no recording is in progress.
     */
    private long mStartRecordTimeMills;
    private RecordCountDownTimer mRecordCountDownTimer;
    private AudioManager mAudioManager;
    private NotificationCompat.Builder mNotificationBuilder;

    private ChatMessagesListAdapter mChatMessagesListAdapter;
    private ChatAddGridAdapter mChatAddGridAdapter;

    // 待重发的消息
    private ChatMessage mToResendMessage;
    // 长按中的消息
    private ChatMessage mSelectedMessage;

    /**
     * Kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private MyBroadCastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_chat);

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.oola.app.oola_broadcast_action_new_message");
        myIntentFilter.addAction("com.oola.app.oola_broadcast_action_send_status");
        myIntentFilter.addAction("com.oola.app.oola_new_login");
        // 注册广播
        mReceiver=new MyBroadCastReceiver();
        // The permission argument limits delivery to senders holding
        // ChatService.BROADCAST_PERMISSION; the null handler means onReceive runs on the main
        // thread, so it can touch views directly.
        registerReceiver(mReceiver, myIntentFilter, ChatService.BROADCAST_PERMISSION, null);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mUserMe = Preference.getUser(this);

        Intent intent = getIntent();
        // The starting intent is expected to carry a User under "user"; the title line below reads
        // its nickname right away.
        if (intent.getExtras() != null) {
            mUserOther = intent.getExtras().getParcelable("user");
        }
        getSupportActionBar().setTitle(mUserOther.getNickname());

        mRootRl = (RelativeLayout) findViewById(R.id.chat_root_rl);
        mAudioIv = (ImageView) findViewById(R.id.chat_audio_iv);
        mTextEt = (EditText) findViewById(R.id.chat_text_et);
        mSpeakTv = (TextView) findViewById(R.id.chat_speak_tv);
        mEmotionIv = (ImageView) findViewById(R.id.chat_emotion_iv);
        mAddIv = (ImageView) findViewById(R.id.chat_add_iv);
        mSendTv = (TextView) findViewById(R.id.chat_send_tv);
        mEmojiEv = (EmojiView) findViewById(R.id.chat_emoji_ev);
        mAddGv = (GridView) findViewById(R.id.chat_add_gv);
        mSpeakFl = (FrameLayout) findViewById(R.id.chat_speak_fl);
        mSpeakDurationTv = (TextView) findViewById(R.id.chat_speak_duration_tv);
        mSpeakIv = (ImageView) findViewById(R.id.chat_speak_iv);
        mSpeakSoundIv = (ImageView) findViewById(R.id.chat_speak_sound_iv);
        mMessagesPtrlv = (PullToRefreshListView) findViewById(R.id.chat_messages_ptrlv);

        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(mRootRl);
        // When the keyboard opens, any open emoji or add panel is closed and its button icon
        // reset, so the keyboard and a panel are never shown together.
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                mKeyboardHeight = keyboardHeightInPx;

                if (mEmojiEv.getVisibility() == View.VISIBLE) {
                    mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
                    mEmojiEv.setVisibility(View.GONE);
                }
                if (mAddGv.getVisibility() == View.VISIBLE) {
                    mAddIv.setImageResource(R.drawable.ic_chat_add);
                    mAddGv.setVisibility(View.GONE);
                }
                // The keyboard shrinks the visible list, so the view is moved back to the newest
                // message.
                scrollToBottom();
            }

            @Override
            public void onSoftKeyboardClosed() {
                mKeyboardHeight = 0;
            }
        });

        mRecordHelper = new RecordHelper();
        mRecordHelper.setOnAmplitudeUpdateListener(this);

        // Toggles between text mode and hold-to-speak mode, closing whichever of the emoji view,
        // add grid or keyboard is open before the swap.
        mAudioIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTextEt.getVisibility() == View.VISIBLE) {
                    if (mEmojiEv.getVisibility() == View.VISIBLE) {
                        mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
                        mEmojiEv.setVisibility(View.GONE);

                        mAudioIv.setImageResource(R.drawable.ic_chat_keyboard);
                        mTextEt.setVisibility(View.GONE);
                        mSpeakTv.setVisibility(View.VISIBLE);
                    } else if (mAddGv.getVisibility() == View.VISIBLE) {
                        mAddIv.setImageResource(R.drawable.ic_chat_add);
                        mAddGv.setVisibility(View.GONE);

                        mAudioIv.setImageResource(R.drawable.ic_chat_keyboard);
                        mTextEt.setVisibility(View.GONE);
                        mSpeakTv.setVisibility(View.VISIBLE);
                    } else {
                        if (mKeyboardHeight > 0) {
                            hideSoftKeyboard();
                        }

                        mAudioIv.setImageResource(R.drawable.ic_chat_keyboard);
                        mTextEt.setVisibility(View.GONE);
                        mSpeakTv.setVisibility(View.VISIBLE);
                    }
                    // In audio mode the text is not sendable, so the send button gives way to the
                    // add button even if the field still holds text.
                    if (mSendTv.getVisibility() == View.VISIBLE) {
                        mAddIv.setVisibility(View.VISIBLE);
                        mSendTv.setVisibility(View.GONE);
                    }
                    mIsAudio = true;
                } else {
                    // Back to text mode: the field keeps its earlier text, so the add or send
                    // button is chosen from its length just as the text watcher does.
                    mAudioIv.setImageResource(R.drawable.ic_chat_audio);
                    mTextEt.setVisibility(View.VISIBLE);
                    mSpeakTv.setVisibility(View.GONE);

                    mTextEt.requestFocus();
                    showSoftKeyboard();
                    mAddIv.setVisibility(mTextEt.getText().length() > 0 ? View.GONE : View.VISIBLE);
                    mSendTv.setVisibility(mTextEt.getText().length() > 0 ? View.VISIBLE : View.GONE);
                    mIsAudio = false;
                }
            }
        });

        // Regaining focus re-applies the add or send choice, since the audio toggle may have
        // changed those buttons while the field was hidden.
        mTextEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mAddIv.setVisibility(mTextEt.getText().length() > 0 ? View.GONE : View.VISIBLE);
                    mSendTv.setVisibility(mTextEt.getText().length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
        mTextEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    mAddIv.setVisibility(View.GONE);
                    mSendTv.setVisibility(View.VISIBLE);
                } else {
                    mAddIv.setVisibility(View.VISIBLE);
                    mSendTv.setVisibility(View.GONE);
                }
            }
        });

        // Returns false so the touch is not consumed here; recording is started and stopped from
        // the activity's onTouchEvent, which checks the bar's bounds itself.
        mSpeakTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Four cases: from audio mode it restores the text field and opens emoji; with no panel
        // open it hides the keyboard and opens emoji; with the add grid open it swaps that for
        // emoji; with emoji open it closes it and brings the keyboard back.
        mEmotionIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSpeakTv.getVisibility() == View.VISIBLE) {
                    mAudioIv.setImageResource(R.drawable.ic_chat_audio);
                    mSpeakTv.setVisibility(View.GONE);
                    mTextEt.setVisibility(View.VISIBLE);

                    // Focus goes to the field so emoji inserted by onEmojiSelected land at its
                    // cursor.
                    mTextEt.requestFocus();

                    mEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mEmojiEv.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.GONE) {
                    if (mKeyboardHeight > 0) {
                        hideSoftKeyboard();
                    }
                    mEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mEmojiEv.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.VISIBLE) {
                    mAddIv.setImageResource(R.drawable.ic_chat_add);

                    mEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mEmojiEv.setVisibility(View.VISIBLE);

                    mAddGv.setVisibility(View.GONE);
                    scrollToBottom();
                } else {
                    mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
                    mEmojiEv.setVisibility(View.GONE);

                    mTextEt.requestFocus();
                    showSoftKeyboard();
                }
            }
        });

        // Set once at start-up to match any text already in the field; afterwards the text watcher
        // and focus listener keep it in step.
        mAddIv.setVisibility(mTextEt.getText().length() > 0 ? View.GONE : View.VISIBLE);
        // Mirrors the emotion button: it opens, swaps or closes the add grid, and closing it hands
        // input back to the keyboard.
        mAddIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSpeakTv.getVisibility() == View.VISIBLE) {
                    mAudioIv.setImageResource(R.drawable.ic_chat_audio);
                    mSpeakTv.setVisibility(View.GONE);
                    mTextEt.setVisibility(View.VISIBLE);

                    // Focus is cleared here, unlike the emoji case, since the grid offers no text
                    // input.
                    mTextEt.clearFocus();

                    mAddIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mAddGv.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.GONE) {
                    if (mKeyboardHeight > 0) {
                        hideSoftKeyboard();
                    }
                    mAddIv.setImageResource(R.drawable.ic_chat_keyboard);
                    mAddGv.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else if (mEmojiEv.getVisibility() == View.VISIBLE && mAddGv.getVisibility() == View.GONE) {
                    mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
                    mAddIv.setImageResource(R.drawable.ic_chat_keyboard);

                    mEmojiEv.setVisibility(View.GONE);
                    mAddGv.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.VISIBLE) {
                    mAddIv.setImageResource(R.drawable.ic_chat_add);

                    mAddGv.setVisibility(View.GONE);

                    mTextEt.requestFocus();
                    showSoftKeyboard();
                }
            }
        });

        mSendTv.setVisibility(mTextEt.getText().length() > 0 ? View.VISIBLE : View.GONE);
        mSendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(mTextEt.getText().toString());
            }
        });

        mEmojiEv.setEventListener(this);

        mChatAddGridAdapter = new ChatAddGridAdapter(this);
        mAddGv.setAdapter(mChatAddGridAdapter);
        // Grid position 0 opens the gallery and any other position opens the camera; either result
        // arrives later in onPhotoUriFound.
        mAddGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    startGalleryIntent();
                } else {
                    startCameraIntent();
                }
            }
        });

        mMessagesPtrlv.getLoadingLayoutProxy().setPullLabel("下拉加载以前的消息…");
        mMessagesPtrlv.getLoadingLayoutProxy().setReleaseLabel("放开以加载…");
        // Pulling the list down loads the next older page, with the adapter's current size as the
        // offset.
        mMessagesPtrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadMore();
            }
        });
        mChatMessagesListAdapter = new ChatMessagesListAdapter(this, this);
        mMessagesPtrlv.getRefreshableView().setAdapter(mChatMessagesListAdapter);

        // Load messages
        refresh();

        // Load user info
        getUserInfo();

        // Clears every notification this app has posted, not only those from this partner.
        mNotificationManager.cancelAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        // 设为已读
        DaoFactory.getMessageDao(this).updateUserMessagesAllRead(mUserOther.getId(), mUserMe.getId());
        DaoFactory.getChatMessageDao(this).updateUserMessagesToRead(mUserOther.getId(), mUserMe.getId());

        // A visible speak frame means a recording was in progress; it is stopped with a null path,
        // its UI reset and the timer cancelled, and mStartRecordTimeMills is zeroed so a later
        // release does not treat it as live.
        if (mSpeakFl.getVisibility() == View.VISIBLE) {
            mSpeakTv.setBackgroundResource(R.drawable.edittext_background_round);
            mSpeakTv.setText(R.string.press_to_speak);
            mSpeakDurationTv.setText("0:00");
            mSpeakIv.setImageResource(R.drawable.ic_audio_large);
            mSpeakSoundIv.setImageResource(R.drawable.ic_speak4);
            mSpeakFl.setVisibility(View.INVISIBLE);

            mRecordHelper.stop(null);
            mAudioManager.abandonAudioFocus(null);

            stopCountDown();
            mStartRecordTimeMills = 0;
        }

        // Stops any voice message the adapter is playing.
        mChatMessagesListAdapter.clearPlay();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji view or add grid; only when neither is open does it
        // finish the activity.
        if (mEmojiEv.getVisibility() == View.VISIBLE ||
                mAddGv.getVisibility() == View.VISIBLE) {
            if (mEmojiEv.getVisibility() == View.VISIBLE) {
                mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
                mEmojiEv.setVisibility(View.GONE);
            }
            if (mAddGv.getVisibility() == View.VISIBLE) {
                mAddIv.setImageResource(R.drawable.ic_chat_add);
                mAddGv.setVisibility(View.GONE);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.log(Log.DEBUG, TAG, "onDestroy");
        // Receiver was registered in onCreate; unregistering here stops broadcasts reaching a
        // destroyed activity.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem user = menu.findItem(R.id.action_user);
        // Shows the partner's nickname as the profile item title; supportInvalidateOptionsMenu in
        // getUserInfo re-runs this after the profile reloads.
        user.setTitle(mUserOther != null? mUserOther.getNickname() : getString(R.string.title_activity_user));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow simply finishes, returning to whatever started this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_user:
                intentToUser(mUserOther);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recording gestures are only handled in audio mode; all other events go straight to the
        // superclass.
        if (mIsAudio) {
            // Without external storage a toast is shown and the event is reported as unhandled, so
            // no recording starts.
            if (!Environment.getExternalStorageDirectory().exists()) {
                Toast.makeText(this, "找不到SD卡", Toast.LENGTH_LONG).show();
                return false;
            }
            // Window positions and sizes of the speak bar and speak frame are taken fresh on each
            // event and compared with the event's coordinates for hit tests.
            int[] speakTvLocation = new int[2];
            mSpeakTv.getLocationInWindow(speakTvLocation);
            int speakTvX = speakTvLocation[0];
            int speakTvY = speakTvLocation[1];
            int speakTvWidth = mSpeakTv.getWidth();
            int speakTvHeight = mSpeakTv.getHeight();

            int[] speakFlLocation = new int[2];
            mSpeakFl.getLocationInWindow(speakFlLocation);
            int speakFlX = speakFlLocation[0];
            int speakFlY = speakFlLocation[1];
            int speakFlWidth = mSpeakFl.getWidth();
            int speakFlHeight = mSpeakFl.getHeight();

            // Masked action ignores the pointer index bits, so multi-touch variants compare equal
            // to the plain constants.
            int action = MotionEventCompat.getActionMasked(event);

            // Release handling runs only if a recording is live; it is checked before the switch
            // so UP and CANCEL, including the synthetic CANCEL from RecordCountDownTimer.onFinish,
            // end the recording.
            if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && mStartRecordTimeMills > 0) {
                // 松开手时结束录音：在录音框内松开则取消，否则发送
                if (event.getX() > speakFlX && event.getX() < (speakFlX + speakFlWidth)
                        && event.getY() > speakFlY && event.getY() < (speakFlY + speakFlHeight)) {
                    // Releasing over the speak frame discards the recording: the UI resets and the
                    // recorder is stopped with the file path, as in the too-short case, instead of
                    // null as in the sending case.
                    mSpeakTv.setBackgroundResource(R.drawable.edittext_background_round);
                    mSpeakTv.setText(R.string.press_to_speak);
                    mSpeakDurationTv.setText("0:00");
                    mSpeakIv.setImageResource(R.drawable.ic_audio_large);
                    mSpeakSoundIv.setImageResource(R.drawable.ic_speak4);
                    mSpeakFl.setVisibility(View.INVISIBLE);

                    stopCountDown();
                    mRecordHelper.stop(getFilesDir().getAbsolutePath() + "/" + mStartRecordTimeMills + ".amr");
                    mAudioManager.abandonAudioFocus(null);
                } else {
                    mSpeakTv.setBackgroundResource(R.drawable.edittext_background_round);
                    mSpeakTv.setText(R.string.press_to_speak);
                    mSpeakDurationTv.setText("0:00");
                    mSpeakIv.setImageResource(R.drawable.ic_audio_large);
                    mSpeakSoundIv.setImageResource(R.drawable.ic_speak4);
                    mSpeakFl.setVisibility(View.INVISIBLE);

                    stopCountDown();
                    // Example: started at 10000 and released at 13500 gives 3500 ms, over the 1000
                    // ms minimum, so the message is sent with (13500 - 10000) / 1000 = 3 seconds
                    // after integer division.
                    long duration = System.currentTimeMillis() - mStartRecordTimeMills;
                    String path = getFilesDir().getAbsolutePath() + "/" + mStartRecordTimeMills + ".amr";

                    if (duration > 1000) {
                        mRecordHelper.stop(null);
                        mAudioManager.abandonAudioFocus(null);
                        // The duration is recomputed from the clock here rather than reusing the
                        // value above, and truncates to whole seconds, so a 1.9 second clip is
                        // sent as 1.
                        sendAudio((int) ((System.currentTimeMillis() - mStartRecordTimeMills) / 1000), path);
                    } else {
                        mRecordHelper.stop(path);
                        mAudioManager.abandonAudioFocus(null);
                        Toast.makeText(ChatActivity.this, "录音时间太短", Toast.LENGTH_SHORT).show();
                    }
                }
                // Zeroing marks the recording as finished, so further MOVE or release events no
                // longer affect it.
                mStartRecordTimeMills = 0;
            }
            switch (action) {
                case (MotionEvent.ACTION_DOWN):
                    LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_DOWN");
                    LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_DOWN_X" + event.getX());
                    LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_DOWN_Y" + event.getY());
                    // A press only starts recording when it lands inside the speak bar's bounds;
                    // presses elsewhere in audio mode are ignored.
                    if (event.getX() > speakTvX && event.getX() < (speakTvX + speakTvWidth)
                            && event.getY() > speakTvY && event.getY() < (speakTvY + speakTvHeight)) {
                        LogUtil.log(Log.DEBUG, TAG, "按住说话");
                        mSpeakTv.setBackgroundResource(R.drawable.bg_round_corner_6_border_gray);
                        mSpeakTv.setText(R.string.release_to_stop);
                        mSpeakFl.setVisibility(View.VISIBLE);

                        // Timer starts before the recorder; startRecord sets
                        // mStartRecordTimeMills, which the MOVE and release branches need.
                        startCountDown();
                        startRecord();
                    }
                    break;
                case (MotionEvent.ACTION_MOVE):
                    LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_MOVE");
                    LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_MOVE_X" + event.getX());
                    LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_MOVE_Y" + event.getY());
                    // While recording, dragging over the speak frame switches its icon to a trash
                    // can to show that releasing there discards the clip.
                    if (mStartRecordTimeMills > 0) {
                        if (event.getX() > speakFlX && event.getX() < (speakFlX + speakFlWidth)
                                && event.getY() > speakFlY && event.getY() < (speakFlY + speakFlHeight)) {
                            mSpeakIv.setImageResource(R.drawable.ic_trash_large);
                        } else {
                            mSpeakIv.setImageResource(R.drawable.ic_audio_large);
                        }
                    }
                    break;
                default:
                    break;
            }

        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onAmplitudeUpdate(double amp) {
        // Amplitude is truncated to an int and mapped to four levels: 0 to 2, 3 to 5, 6 to 8, and
        // 9 or more; for example 4.7 becomes 4 and shows ic_speak2. Negative values fall to the
        // default and show the loudest image.
        switch ((int) amp) {
            case 0:
            case 1:
            case 2:
                mSpeakSoundIv.setImageResource(R.drawable.ic_speak1);
                break;
            case 3:
            case 4:
            case 5:
                mSpeakSoundIv.setImageResource(R.drawable.ic_speak2);
                break;
            case 6:
            case 7:
            case 8:
                mSpeakSoundIv.setImageResource(R.drawable.ic_speak3);
                break;
            case 9:
            case 10:
            case 11:
                mSpeakSoundIv.setImageResource(R.drawable.ic_speak4);
                break;
            default:
                mSpeakSoundIv.setImageResource(R.drawable.ic_speak4);
                break;
        }
    }

    @Override
    public void onBackspace() {
        // A synthetic DEL key press lets the field delete the character or selection before the
        // cursor, as the keyboard's own backspace would.
        mTextEt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String res) {
        // res is parsed as hex with a "0x" prefix; Character.toChars gives one char, or a
        // surrogate pair for code points above 0xFFFF, so the result may be two chars long. A
        // non-hex res makes Integer.decode throw.
        String result = String.valueOf(Character.toChars(Integer.decode("0x" + res)));
        int start = mTextEt.getSelectionStart();
        int end = mTextEt.getSelectionEnd();
        // With no selection the emoji is inserted at the cursor; with a selection it replaces the
        // selected text.
        if (start == end) {
            mTextEt.getText().insert(start, result);
        } else {
            mTextEt.getText().replace(start, end, result);
        }
    }

    @Override
    public void onResendClicked(ChatMessage chatMessage) {
        // Kept until the user answers the resend dialog; onClicked reads it on the positive button
        // and then clears it.
        mToResendMessage = chatMessage;
        showResendDialog();
    }

    @Override
    public void onLongClicked(ChatMessage chatMessage) {
        // Kept for the menu answer; copy and deleteMessage act on it.
        mSelectedMessage = chatMessage;
        showMessageMenuDialog();
    }

    @Override
    public void onClicked(SimpleDialogFragment dialogFragment, DialogInterface dialog, int which, int position) {
        // The tag matches the one set in showResendDialog.
        if (dialogFragment.getTag().equals("ResendDialog")) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The position is read before any change so the adapter's own copy of the
                    // message can be reset to pending as well.
                    int messagePosition = mChatMessagesListAdapter.getPosition(mToResendMessage);
                    // Status 0 is the pending state: both tables and the list item are reset to it
                    // before the service is asked to send again, and getMessages later shows it as
                    // failed if it stays pending for five minutes.
                    DaoFactory.getChatMessageDao(this).updateMessageStatus(mToResendMessage, 0);
                    DaoFactory.getMessageDao(this).updateChatMessageStatus(mToResendMessage, 0);

                    mToResendMessage.setStatus(0);
                    mChatMessagesListAdapter.getItem(messagePosition).setStatus(0);
                    mChatMessagesListAdapter.notifyDataSetChanged();
                    sendMessage(mToResendMessage);

                    mToResendMessage = null;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void selectItem(MenuDialogFragment dialogFragment, int position) {
        // Tags and positions match the item arrays built in showMessageMenuDialog: text messages
        // offer copy then delete, other types offer only delete.
        if (dialogFragment.getTag().equals("TextMessageMenuDialog")) {
            switch (position) {
                case 0:
                    copy();
                    break;
                case 1:
                    deleteMessage();
                    break;
                default:
                    break;
            }
        } else if (dialogFragment.getTag().equals("MessageMenuDialog")) {
            switch (position) {
                case 0:
                    deleteMessage();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPhotoUriFound() {
        // photoUri is filled in by the camera and gallery helper superclass; it is resolved to a
        // file path, and the photo is sent only if that file exists.
        String path = FileUtils.getPath(this, photoUri);
        if (path != null) {
            LogUtil.log(Log.DEBUG, TAG, path);
            File file = new File(path);
            if (file.exists()) {
                sendPhoto(path);
            } else {
                Toast.makeText(this, "找不到该图片文件", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "好像找不到这张图片哦", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPhotoUriNotFound() {
        super.onPhotoUriNotFound();
    }

    private void scrollToBottom() {
        // The 100 ms delay lets a just-added item or a panel change be laid out before the list
        // jumps to its last row.
        mMessagesPtrlv.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMessagesPtrlv.getRefreshableView().setSelection(mChatMessagesListAdapter.getCount() - 1);
            }
        }, 100);
    }

    private void startCountDown() {
        // Any earlier timer is cancelled first so only one countdown drives the duration label and
        // the auto-stop.
        stopCountDown();
        // 1 minute as 60000 ms, ticking once a second.
        mRecordCountDownTimer = new RecordCountDownTimer(MAX_SPEAK_MINUTES * 60 * 1000, 1000);
        mRecordCountDownTimer.start();
    }

    private void stopCountDown() {
        if (mRecordCountDownTimer != null) {
            mRecordCountDownTimer.cancel();
            mRecordCountDownTimer = null;
        }
    }

    private void startRecord() {
        // Requests transient audio focus on the music stream while recording; every path that ends
        // a recording calls abandonAudioFocus.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The start time is both the in-progress flag and the file name, e.g. 1700000000000.amr in
        // the app's private files directory; the release branches rebuild the same path from it.
        mStartRecordTimeMills = System.currentTimeMillis();
        mRecordHelper.start(getFilesDir().getAbsolutePath() + "/" + String.valueOf(mStartRecordTimeMills) + ".amr");
    }

    private void getUserInfo() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Code 1 means success with a User body, which is upserted and copied into stored
        // messages, the adapter and the menu title; code 301 shows a toast and closes the chat;
        // any other code shows the server's message.
        api.getUserInfo("uid", String.valueOf(mUserOther.getId()), String.valueOf(mUserMe.getId()), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Any exception in handling the result is caught and printed rather than thrown
                // back to the caller of callBack.
                try {
                    if (result.getCode() == 1) {
                        mUserOther = (User) result.getBody();
                        if (DaoFactory.getUserDao(ChatActivity.this).isUserExist(mUserOther)) {
                            DaoFactory.getUserDao(ChatActivity.this).updateUser(mUserOther);
                        } else {
                            DaoFactory.getUserDao(ChatActivity.this).insertUser(mUserOther);
                        }
                        // 更新这个人的用户信息
                        DaoFactory.getChatMessageDao(ChatActivity.this).updateMessageUserInfo(mUserOther);
                        DaoFactory.getMessageDao(ChatActivity.this).updateMessageUserInfo(mUserOther);
                        mChatMessagesListAdapter.updateUserInfo(mUserOther);
                        supportInvalidateOptionsMenu();
                    } else if (result.getCode() == 301) {
                        Toast.makeText(ChatActivity.this, "此用户不存在", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ChatActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void exception(Exception e) {
                try {
                    Toast.makeText(ChatActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void sendText(String text) {
        ChatMessage message = new ChatMessage();
        message.setFromUser(mUserMe);
        message.setToUser(mUserOther);
        message.setText(text);
        // Created time is stored in seconds, which getMessages compares against its five-minute
        // cut-off.
        message.setCreatedTime(System.currentTimeMillis() / 1000);
        // Type 0 marks text, 1 audio and 2 photo, as the notification text and the menu choice
        // rely on; an own message starts read and in the pending status 0.
        message.setRead(1);
        message.setType(0);
        message.setStatus(0);
        // Saved before being shown or sent so it already carries its database id, which
        // updateMessageStatus later uses to find it.
        saveMessage(message);
        LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + message.getId());

        // Clearing the field also fires the text watcher, which swaps the send button back to the
        // add button.
        mTextEt.setText("");
        mChatMessagesListAdapter.add(message);
        scrollToBottom();
        sendMessage(message);
    }

    private void sendAudio(int duration, String path) {
        ChatMessage message = new ChatMessage();
        message.setFromUser(mUserMe);
        message.setToUser(mUserOther);
        Audio audio = new Audio();
        // Duration is in whole seconds and the path points at the .amr file in the app's files
        // directory built in onTouchEvent.
        audio.setDuration(duration);
        audio.setPath(path);
        message.setAudio(audio);
        message.setCreatedTime(System.currentTimeMillis() / 1000);
        message.setRead(1);
        message.setType(1);
        message.setStatus(0);
        saveMessage(message);
        LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + message.getId());

        mChatMessagesListAdapter.add(message);
        scrollToBottom();
        sendMessage(message);
    }

    private void sendPhoto(String originalPath) {
        ChatMessage message = new ChatMessage();
        message.setFromUser(mUserMe);
        message.setToUser(mUserOther);
        Photo photo = new Photo();
        photo.setOriginalPath(originalPath);
        try {
            // inJustDecodeBounds reads only the image size, without loading the pixels; if
            // decoding fails, BitmapFactory sets outWidth and outHeight to -1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originalPath, options);
            photo.setWidth(options.outWidth);
            photo.setHeight(options.outHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.setPhoto(photo);
        message.setCreatedTime(System.currentTimeMillis() / 1000);
        message.setRead(1);
        message.setType(2);
        message.setStatus(0);
        saveMessage(message);
        LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + message.getId());

        mChatMessagesListAdapter.add(message);
        scrollToBottom();
        sendMessage(message);
    }

    private void sendMessage(ChatMessage message) {
        // Logs only whether the partner has a push token, printing "***" in place of its value.
        LogUtil.log(Log.DEBUG, TAG, "对方的Token:" + (message.getToUser().getXgToken() != null ? "***" : null));
        // Sending is delegated to ChatService; the result comes back as a send-status broadcast
        // handled by MyBroadCastReceiver.
        Intent intent = new Intent(this, ChatService.class);
        intent.setAction("com.oola.app.oola_chat_send_message");
        intent.putExtra("chat_message", message);
        startService(intent);
    }

    private long saveMessage(ChatMessage message) {
        // The chat message table assigns the id; it is set on the message before the second
        // insert, so the summary table and later status updates see the same id.
        long id = DaoFactory.getChatMessageDao(this).insertMessage(message, mUserMe.getId());
        message.setId(id);
        DaoFactory.getMessageDao(this).insertChatMessage(message, mUserMe.getId());
        return id;
    }

    private void refresh() {
        // Mirrors onPause: opening the chat marks the partner's messages read in both tables.
        DaoFactory.getMessageDao(this).updateUserMessagesAllRead(mUserOther.getId(), mUserMe.getId());
        DaoFactory.getChatMessageDao(this).updateUserMessagesToRead(mUserOther.getId(), mUserMe.getId());
        getMessages(0);
    }

    private void getMessages(final int offset) {
        new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {
            @Override
            protected ArrayList<ChatMessage> doInBackground(Void... params) {
                // Runs on a background thread and reads one page of the conversation, starting at
                // offset, between the partner and the local user.
                return DaoFactory.getChatMessageDao(ChatActivity.this).getMessagesForUser(offset, mUserOther.getId(), mUserMe.getId());
            }

            @Override
            protected void onPostExecute(ArrayList<ChatMessage> chatMessages) {
                super.onPostExecute(chatMessages);
                // Ends the pull-to-refresh spinner whether or not any rows came back.
                mMessagesPtrlv.onRefreshComplete();
                // Pending cut-off of five minutes: with now at 1000000 seconds, failTime is
                // 999700, so a message created at 999650 that is still at status 0 is shown as -1.
                // The change is made only to the loaded copy, not to the database.
                long failTime = System.currentTimeMillis() / 1000 - 60 * 5; // 5分钟为限
                for (ChatMessage message : chatMessages) {
                    if (failTime >= message.getCreatedTime() && message.getStatus() == 0) {
                        message.setStatus(-1);
                    }
                    // Each row is inserted at position 0, so the loop reverses the returned order
                    // and the page ends up above the messages already in the list.
                    mChatMessagesListAdapter.insert(message, 0);
                }
                // Only the first page jumps to the newest message; older pages keep the current
                // scroll position.
                if (offset == 0) {
                    mMessagesPtrlv.getRefreshableView().setSelection(mChatMessagesListAdapter.getCount() - 1);
                }
                // A page shorter than 20 rows is taken as the end of the history, so pulling is
                // switched off and no further loads are triggered.
                if (chatMessages.size() < 20) {
                    mMessagesPtrlv.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }
        }.execute();
    }

    private void loadMore() {
        // The adapter count is the number already shown, including messages sent or received in
        // this session, and is used as the offset of the next older page.
        getMessages(mChatMessagesListAdapter.getCount());
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTextEt.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mTextEt, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateMessageStatus(ChatMessage message, int status) {
        // The broadcast carries its own parcelled copy, so the list item is found by database id;
        // an id not in the list, returned as -1, leaves the list unchanged.
        int position = mChatMessagesListAdapter.getPositionForId(message.getId());
        if (position != -1 && position < mChatMessagesListAdapter.getCount()) {
            ChatMessage chatMessage = mChatMessagesListAdapter.getItem(position);
            // For photo messages the service may return a thumbnail path, which is copied onto the
            // shown item so it can display the thumbnail.
            if (message.getType() == 2 && message.getPhoto().getThumbPath() != null) {
                chatMessage.getPhoto().setThumbPath(message.getPhoto().getThumbPath());
            }
            chatMessage.setStatus(status);
            mChatMessagesListAdapter.notifyDataSetChanged();
        }
    }

    private void showNotificationMessage(ChatMessage message) {
        LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra("user", message.getFromUser());
        // The sender id is the request code, so each sender gets a separate PendingIntent;
        // FLAG_UPDATE_CURRENT replaces its extras with the latest message's user.
        PendingIntent chatPendIntent = PendingIntent.getActivity(this, message.getFromUser().getId(),
                chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String messageText = "";
        // Text messages show their text; audio and photo messages show a fixed string; any other
        // type shows an empty text.
        switch (message.getType()) {
            case 0:
                messageText = message.getText();
                break;
            case 1:
                messageText = getString(R.string.message_audio);
                break;
            case 2:
                messageText = getString(R.string.message_photo);
                break;
            default:
                break;
        }
        String notifyMessage;
        int unreadCount = DaoFactory.getMessageDao(this).getUnreadCountForUser(mUserMe.getId(), message.getFromUser().getId());
        // With more than one unread message the count is prefixed, e.g. 3 unread from Amy gives
        // "[3条]Amy:" plus the text; with 0 or 1 only the name and text are shown.
        if (unreadCount > 1) {
            notifyMessage = "[" + unreadCount + "条]" + message.getFromUser().getNickname() + ":" + messageText;
        } else {
            notifyMessage = message.getFromUser().getNickname() + ":" + messageText;
        }
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(message.getFromUser().getNickname()).setContentText(notifyMessage)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(chatPendIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true);
        Notification notification = mNotificationBuilder.build();
        // The notification id is also the sender id, so a newer message from the same sender
        // replaces the earlier notification instead of adding one.
        mNotificationManager.notify(message.getFromUser().getId(), notification);
    }

    private void showResendDialog() {
        FragmentManager manager = getSupportFragmentManager();
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.tip));
        bundle.putString("message", getString(R.string.resend_message));
        bundle.putString("positive", getString(R.string.resend));
        bundle.putString("negative", getString(android.R.string.cancel));
        dialog.setArguments(bundle);
        // The "ResendDialog" tag is what onClicked checks to recognise this dialog's answer.
        dialog.show(manager, "ResendDialog");
    }

    private void showMessageMenuDialog() {
        FragmentManager manager = getSupportFragmentManager();
        MenuDialogFragment dialog = new MenuDialogFragment();
        Bundle bundle = new Bundle();
        // Text messages get copy and delete, in that order; audio and photo messages get only
        // delete. The tag tells selectItem which list of positions applies.
        if (mSelectedMessage.getType() == 0) {
            String[] menus = {getString(R.string.copy), getString(R.string.delete)};
            bundle.putString("title", mSelectedMessage.getFromUser().getNickname());
            bundle.putStringArray("items", menus);
            dialog.setArguments(bundle);
            dialog.show(manager, "TextMessageMenuDialog");
        } else {
            String[] menus = {getString(R.string.delete)};
            bundle.putString("title", mSelectedMessage.getFromUser().getNickname());
            bundle.putStringArray("items", menus);
            dialog.setArguments(bundle);
            dialog.show(manager, "MessageMenuDialog");
        }
    }

    private void intentToUser(User user) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    private void copy() {
        // Only the text is copied, which is why this option is offered only for type 0 messages.
        if (TextUtil.copyToClipboard(this, mSelectedMessage.getText())) {
            Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
        }
        mSelectedMessage = null;
    }

    private void deleteMessage() {
        // If the last message in the list is being deleted and another remains, the one before it
        // is passed to the same summary insert used for new messages before the delete.
        if (mChatMessagesListAdapter.isLastMessage(mSelectedMessage) && mChatMessagesListAdapter.getCount() > 1) {
            ChatMessage message = mChatMessagesListAdapter.getItem(mChatMessagesListAdapter.getCount() - 2);
            DaoFactory.getMessageDao(this).insertChatMessage(message, mUserMe.getId());
        }
        DaoFactory.getChatMessageDao(this).deleteMessage(mSelectedMessage);
        mChatMessagesListAdapter.remove(mSelectedMessage);
    }

    private void onLogout() {
        LogUtil.log(Log.DEBUG, TAG, "==========Log Out");
        // The sign-out steps run only if a user is still signed in; the jump to the main screen
        // happens either way.
        if (Preference.isSignedIn(this)) {
            User user = Preference.getUser(this);
            SettingsActivity.loginOut(user.getId());
            Preference.signOut(this);
        }
        intentToMain();
    }

    private void intentToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("cao", true);
        // CLEAR_TOP brings an existing main screen to the front and removes the activities above
        // it, and finish closes this chat as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.oola.app.oola_broadcast_action_new_message")) {
                //接收到消息
                ChatMessage chatMessage = intent.getExtras().getParcelable("chat_message");
                // Only messages from the current partner join this list, with the sender swapped
                // for mUserOther so the profile matches; messages from anyone else become a
                // notification.
                if (chatMessage.getFromUser().getId() == mUserOther.getId()) {
                    chatMessage.setFromUser(mUserOther);
                    mChatMessagesListAdapter.add(chatMessage);
                    DaoFactory.getChatMessageDao(ChatActivity.this).updateMessageUserInfo(mUserOther);
                    DaoFactory.getMessageDao(ChatActivity.this).updateMessageUserInfo(mUserOther);
                    scrollToBottom();
                } else {
                    showNotificationMessage(chatMessage);
                }
            } else if (action.equals("com.oola.app.oola_broadcast_action_send_status")) {
                ChatMessage chatMessage = intent.getExtras().getParcelable("chat_message");
                int status = intent.getExtras().getInt("status");
                LogUtil.log(Log.DEBUG, TAG, "status" + status);
                // Status is applied to the list item with the same id; the sent message may be a
                // photo carrying a new thumbnail path.
                updateMessageStatus(chatMessage, status);
            } else if (action.equals("com.oola.app.oola_new_login")) {
                // A login-elsewhere broadcast signs this user out and leaves the chat.
                onLogout();
            }
        }
    }

    /**
     * Counts down from the maximum recording length; it updates the duration label each second,
     * vibrates once near the end and ends the recording when time runs out.
     */
    private class RecordCountDownTimer extends CountDownTimer {

        /**
         * Ensures the warning vibration fires only once per recording, since onTick keeps running
         * through the final ten seconds.
         */
        private boolean mHasVibrated = false;
        /**
         * Kept so elapsed time can be computed as the total minus millisUntilFinished.
         */
        private long mMillisInFuture;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mMillisInFuture = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Threshold is 60000 - 50000 = 10000 ms, so only the last ten seconds show the seconds
            // left, e.g. 7400 ms shows 7; earlier ticks show elapsed time, e.g. 60000 - 45000 =
            // 15000 ms.
            if (millisUntilFinished < (MAX_SPEAK_MINUTES * 1000 * 60 - MAX_SPEAK_MINUTES * 1000 * 50)) {
                mSpeakDurationTv.setText(getString(R.string.chat_can_speak_prefix) + (millisUntilFinished / 1000) + getString(R.string.second));
                if (!mHasVibrated) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        // Off 100 ms, on 200 ms, off 100 ms, on 200 ms; -1 plays it once without
                        // repeating.
                        long[] pattern = {100, 200, 100, 200}; // 停止 开启 停止 开启
                        vibrator.vibrate(pattern, -1);           // -1 表示不重复
                    }
                    mHasVibrated = true;
                }
            } else {
                mSpeakDurationTv.setText(TextUtil.getReadableSpeakDuration(mMillisInFuture - millisUntilFinished));
            }
        }

        @Override
        public void onFinish() {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;
            // A synthetic ACTION_CANCEL at 0,0 is sent through the activity's touch dispatch so
            // onTouchEvent ends the recording as on release; that point falls in the send branch
            // unless the speak frame starts at the window's origin.
            ChatActivity.this.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }
    }
}
