/*
 * Plays one video and shows its stats, three info tabs and a comment box, building the shown Video
 * from either a custom-scheme URI that carries only an id or a parcelable "video" extra. onCreate
 * lays out the player, wires every listener, then calls setVideoInfo with what it already has and
 * getVideoInfo, whose successful reply replaces mVideo and runs setVideoInfo again. Playback
 * progress is drawn by mHandler's self-rescheduling MSG_SHOW_PROGRESS loop, which startPlay,
 * pausePlay, the seek bar and the controller toggle start or stop. Comments go showComment, then
 * comment, then addComment, sharing mReplyComment as the reply target, and onPause writes the
 * watch position to a history DAO.
 */
package com.ixsaza.app.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.VideoComment;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.NetWorkUtil;
import com.ixsaza.app.util.ShareUtil;
import com.ixsaza.app.util.SoftKeyboardStateHelper;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.fragment.ShareToDialogFragment;
import com.ixsaza.app.view.fragment.ShareVideoDialogFragment;
import com.ixsaza.app.view.fragment.VideoCommentFragment;
import com.ixsaza.app.view.fragment.VideoPlayFragment;
import com.ixsaza.app.view.fragment.VideoRecommendFragment;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Acts as the click listener for the player views and as the callback target of both share
 * dialogs, so the two onClick overloads are told apart by their parameters.
 */
public class Video1Activity extends BaseActivity implements View.OnClickListener, ShareToDialogFragment.OnItemClickListener, ShareVideoDialogFragment.OnShareVideoInteractionListener {

    private static final String TAG = "VideoActivity";

    /**
     * Message id for the progress loop; removeMessages with this id is how every path stops the
     * loop.
     */
    private static final int MSG_SHOW_PROGRESS = 1;

    /**
     * The order fixes the page positions: 0 is recommend, 1 is play and 2 is comment, which
     * onPageSelected, getItem and the getRegisteredFragment(0) and (2) calls rely on. The length
     * is also the pager count and the offscreen limit.
     */
    private static final int[] TAB_TITLES = {R.string.video_tab_recommend, R.string.video_tab_play, R.string.video_tab_comment};

    /**
     * Display width in pixels at creation, the base for every computed player height, so the
     * player box is always as wide as the screen.
     */
    private int mScreenWidth;

    private DisplayImageOptions mThumbOptions;

    private RelativeLayout mRootRl;

    private RelativeLayout mVideoRl;
    private VideoView mVideoVv;
    private ImageView mVideoThumbIv;
    private ProgressBar mVideoLoadingPb;

    private LinearLayout mVideoControllerLl;
    private ImageView mVideoPlayPauseIv;
    private TextView mVideoCurrentDurationTv;
    private SeekBar mVideoDurationSb;
    private TextView mVideoTotalDurationTv;
    private ImageView mVideoFullScreenWindowIv;

    private TextView mNotWifiTipTv;

    private LinearLayout mVideoCountsLl;
    private TextView mVideoPlaysCountTv;
    private TextView mVideoPraisesCountTv;
    private TextView mUserFollowersCountTv;
    private TextView mVideoPraiseTv;

    private PagerSlidingTabStrip mTabs;
    private ViewPager mViewPager;
    private VideoPagerAdapter mVideoPagerAdapter;

    /**
     * True while the player box fills the screen, either through rotation (landscape videos) or
     * through the in-place resize used for portrait videos.
     */
    private boolean mIsFullScreen = false;
    /**
     * Set once the video is known to be taller than wide; it then locks the screen to portrait and
     * makes fullscreen a layout change instead of a rotation.
     */
    private boolean mVideoIsPortrait = false;

    /**
     * Starts as the intent's video or an id-only stub and is replaced wholesale by the detail
     * response, so anything holding the old reference keeps the older object.
     */
    private Video mVideo;

    private LinearLayout mCommentLl;
    private TextView mCommentTv;
    private EditText mCommentEt;
    private TextView mCommentSendTv;
    private View mCommentTransV;

    /**
     * The comment being replied to; null means the next comment is top-level. Set by
     * setReplyComment, cleared by hideComment(true) or by addComment after a successful send.
     */
    private VideoComment mReplyComment = null;

    /**
     * Kept in a field because the Weibo SSO flow finishes in onActivityResult, which must hand the
     * result back to this same handler.
     */
    private SsoHandler mSsoHandler;

    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;
    /**
     * Updates the seek bar and time text, then reschedules itself so the next tick lands on a
     * whole second of playback: at position 3400 ms the delay is 1000 - 400 = 600 ms, landing on
     * 4000.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    int pos = setProgress();
                    // The loop ends here when the user is dragging or playback stopped; startPlay,
                    // onStopTrackingTouch, onPrepared and showing the controller restart it.
                    if (!mDragging && mVideoVv.isPlaying()) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * True while the seek bar thumb is held, so setProgress leaves the bar alone and the loop does
     * not reschedule.
     */
    private boolean mDragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_video1);
        // Metrics come from the application's window manager, so mScreenWidth is the width in the
        // orientation current at creation.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getApplication().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        Intent intent = getIntent();
        final String schema = intent.getScheme();
        // Deep-link path: only the numeric id is filled in here, and user, game and size arrive
        // later through getVideoInfo.
        if (schema != null && schema.equals("com.ixsaza")) {
            final Uri videoUri = intent.getData();
            if (videoUri != null) {
                // A missing or non-numeric vid closes the screen. Only the id is known
                // until the detail request fills in the rest.
                final String vid = videoUri.getQueryParameter("vid");
                mVideo = new Video();
                try {
                    mVideo.setId(Integer.parseInt(vid));
                } catch (NumberFormatException e) {
                    finish();
                    return;
                }
            }
        } else {
            // In-app path: the parcelled video carries user and game data as flat fields, so they
            // are folded into User and Game objects for the tabs; a video that already has a User
            // keeps it.
            if (intent.getExtras() != null) {
                mVideo = (Video) intent.getExtras().getParcelable("video");
                if (mVideo.getUser() == null) {
                    User user = new User();
                    user.setId(mVideo.getUserId());
                    user.setAvatar(mVideo.getUserAvatarUrl());
                    user.setNickname(mVideo.getUserNickname());
                    mVideo.setUser(user);
                }
                Game game = new Game();
                game.setId(mVideo.getGameId());
                game.setLogo(mVideo.getGameLogo());
                game.setName(mVideo.getGameName());
                game.setPlaysCount(mVideo.getGamePlayersCount());
                mVideo.setVideoGame(game);
            }
        }
        mThumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.black)
                .showImageForEmptyUri(android.R.color.black)
                .showImageOnFail(android.R.color.black)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // A video whose width does not exceed its height is locked to portrait before layout, so
        // the player box is sized against the portrait width.
        if (mVideo.getWidth() <= mVideo.getHeight()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mVideoIsPortrait = true;
        }
        getSupportActionBar().setTitle(mVideo.getTitle());

        mRootRl = (RelativeLayout) findViewById(R.id.video_root_rl);

        mVideoRl = (RelativeLayout) findViewById(R.id.video_rl);
        mVideoVv = (VideoView) findViewById(R.id.video_vv);
        mVideoThumbIv = (ImageView) findViewById(R.id.video_thumb_iv);
        mVideoLoadingPb = (ProgressBar) findViewById(R.id.video_loading_pb);
        mVideoControllerLl = (LinearLayout) findViewById(R.id.video_controller_ll);
        mVideoPlayPauseIv = (ImageView) findViewById(R.id.video_play_pause_iv);
        mVideoCurrentDurationTv = (TextView) findViewById(R.id.video_current_duration_tv);
        mVideoDurationSb = (SeekBar) findViewById(R.id.video_duration_sb);
        mVideoTotalDurationTv = (TextView) findViewById(R.id.video_total_duration_tv);
        mVideoFullScreenWindowIv = (ImageView) findViewById(R.id.video_fullscreen_window_iv);
        mNotWifiTipTv = (TextView) findViewById(R.id.video_not_wifi_tip_tv);
        mVideoCountsLl = (LinearLayout) findViewById(R.id.video_counts_ll);
        mVideoPlaysCountTv = (TextView) findViewById(R.id.video_plays_count_tv);
        mVideoPraisesCountTv = (TextView) findViewById(R.id.video_praises_count_tv);
        mUserFollowersCountTv = (TextView) findViewById(R.id.video_user_followers_count_tv);
        mVideoPraiseTv = (TextView) findViewById(R.id.video_praise_tv);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.video_tabs);
        mViewPager = (ViewPager) findViewById(R.id.video_info_vp);
        mCommentLl = (LinearLayout) findViewById(R.id.video_comment_ll);
        mCommentTv = (TextView) findViewById(R.id.video_comment_tv);
        mCommentEt = (EditText) findViewById(R.id.video_comment_et);
        mCommentSendTv = (TextView) findViewById(R.id.video_comment_send_tv);
        mCommentTransV = findViewById(R.id.video_comment_trans_v);

        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(mRootRl);
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                mCommentTransV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSoftKeyboardClosed() {
                mCommentTransV.setVisibility(View.GONE);
                mCommentTv.setText(mReplyComment == null ? getString(R.string.write_comment) : getString(R.string.reply) + mReplyComment.getUserNickname());
                mCommentTv.setVisibility(View.VISIBLE);
                mCommentEt.setVisibility(View.GONE);
                mCommentEt.clearFocus();
            }
        });

        // Fits the box to the screen width at the video's aspect ratio: a 1280x720 video on a 1080
        // px wide screen gets 1080*720/1280 = 607 px. A width of 0 leaves the layout height as is,
        // and portrait videos get a fixed 16:9 box (1080*9/16 = 607) instead.
        ViewGroup.LayoutParams layoutParams = mVideoRl.getLayoutParams();
        if (mVideo.getWidth() > 0) {
            layoutParams.height = mScreenWidth * mVideo.getHeight() / mVideo.getWidth();
        }
        if (mVideoIsPortrait) {
            layoutParams.height = mScreenWidth * 9 / 16;
        }
        mVideoRl.setLayoutParams(layoutParams);
        mVideoRl.setOnClickListener(this);
        // Once the stream is ready, the loop starts, the thumbnail and spinner are hidden and the
        // total time is shown; durations over 3600000 ms (one hour) get an hours field in the
        // zeroed clock.
        mVideoVv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                mVideoThumbIv.setVisibility(View.GONE);
                mVideoLoadingPb.setVisibility(View.GONE);
                mVideoCurrentDurationTv.setText(mVideoVv.getDuration() > 3600000 ? "0:00:00" : "00:00");
                mVideoTotalDurationTv.setText(TextUtil.getReadableDuration(mVideoVv.getDuration()));
            }
        });
        // At the end of the stream the loop stops and the bar, clock and button return to their
        // starting state, so a later tap on play restarts from the current player position.
        mVideoVv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
                mVideoDurationSb.setProgress(0);
                mVideoCurrentDurationTv.setText(mVideoVv.getDuration() > 3600000 ? "0:00:00" : "00:00");
                mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_play);
            }
        });
        mVideoPlayPauseIv.setOnClickListener(this);
        // The seek bar works on a 0..1000 scale, matching setProgress: with a 200000 ms duration,
        // progress 250 seeks to 200000*250/1000 = 50000 ms. Only user moves seek, so the loop's
        // own setProgress calls do not trigger seeks.
        mVideoDurationSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    long duration = mVideoVv.getDuration();
                    long newposition = duration * progress / 1000L;
                    mVideoVv.seekTo((int) newposition);
                    if (mVideoCurrentDurationTv != null) {
                        mVideoCurrentDurationTv.setText(TextUtil.getReadableDuration(newposition));
                    }
                }
            }

            // The loop is stopped while dragging so its updates cannot move the thumb under the
            // user's finger.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // mDragging must be cleared before setProgress, which returns early while it is
                // set.
                mDragging = false;
                setProgress();
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            }
        });
        mVideoFullScreenWindowIv.setOnClickListener(this);
        mNotWifiTipTv.setOnClickListener(this);
        mVideoPraiseTv.setOnClickListener(this);
        mVideoPagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mVideoPagerAdapter);
        mTabs.setViewPager(mViewPager);
        // Only the comment tab shows the comment bar; selecting the recommend tab also hands it
        // mVideo if setVideoInfo found it unregistered earlier.
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mCommentLl.setVisibility(View.GONE);
                        // The isSetInfo flag makes this a one-time hand-off shared with
                        // setVideoInfo, so whichever runs first after the fragment is registered
                        // fills it and the other skips.
                        VideoRecommendFragment recommendFragment = (VideoRecommendFragment) mVideoPagerAdapter.getRegisteredFragment(0);
                        if (recommendFragment != null && !recommendFragment.isSetInfo()) {
                            recommendFragment.setVideoInfo(mVideo);
                            recommendFragment.setSetInfo(true);
                        }
                        break;
                    case 1:
                        mCommentLl.setVisibility(View.GONE);
                        break;
                    case 2:
                        mCommentLl.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With the limit at the page count, all three fragments stay created, so
        // getRegisteredFragment finds the recommend and comment pages while they are off screen.
        mViewPager.setOffscreenPageLimit(TAB_TITLES.length);
        // Both the write-comment label and the send button require sign-in; a signed-out tap only
        // shows a toast and opens SignInUpActivity.
        mCommentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preference.isSignedIn(Video1Activity.this)) {
                    showComment();
                } else {
                    intentToSignInUp();
                }
            }
        });
        mCommentSendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preference.isSignedIn(Video1Activity.this)) {
                    comment();
                } else {
                    intentToSignInUp();
                }
            }
        });
        // This overlay is only visible while the keyboard is open; touching it discards the draft
        // and reply target, and the touch is consumed so it does not reach views beneath.
        mCommentTransV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideComment(true);
                return true;
            }
        });
        // setVideoInfo runs first so the screen shows known data at once; getVideoInfo's response
        // then calls it again with the full record.
        setVideoInfo();
        getVideoInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoVv.isPlaying()) {
            pausePlay();
        }
        // VideoView positions are in milliseconds, so 125400 ms is stored as 125.
        mVideo.setLastWatchDuration(mVideoVv.getCurrentPosition() / 1000);
        mVideo.setLastWatchTime(System.currentTimeMillis());
        DaoFactory.getWatchHistoryVideoDao(this).insertVideo(mVideo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoVv != null && mVideoVv.isPlaying()) {
            // Playback is stopped only if it is running at destroy time.
            mVideoVv.stopPlayback();
        }
    }

    /**
     * Resizes the player after a rotation. For landscape videos, three seconds after any change
     * the orientation goes back to sensor control, releasing the orientation forced by the
     * fullscreen button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!mVideoIsPortrait) {
            mVideoRl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 3000);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The cast requires the player box to sit in a LinearLayout; MATCH_PARENT with the
            // stats and tabs hidden lets the video take the whole screen.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoRl.getLayoutParams();
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mVideoRl.setLayoutParams(layoutParams);
            mVideoCountsLl.setVisibility(View.GONE);
            mTabs.setVisibility(View.GONE);
            mVideoFullScreenWindowIv.setImageResource(R.drawable.ic_video_window);
            mIsFullScreen = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Same sizing rule as onCreate, restoring the aspect-ratio or 16:9 height and the
            // stats, tabs and fullscreen icon.
            ViewGroup.LayoutParams layoutParams = mVideoRl.getLayoutParams();
            if (mVideo.getWidth() > 0) {
                layoutParams.height = mScreenWidth * mVideo.getHeight() / mVideo.getWidth();
            }
            if (mVideoIsPortrait) {
                layoutParams.height = mScreenWidth * 9 / 16;
            }
            mVideoRl.setLayoutParams(layoutParams);
            mVideoCountsLl.setVisibility(View.VISIBLE);
            mTabs.setVisibility(View.VISIBLE);
            mVideoFullScreenWindowIv.setImageResource(R.drawable.ic_video_full_screen);
            mIsFullScreen = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the filled collect icon only when signed in and the video is marked collected;
     * supportInvalidateOptionsMenu after loading or collecting reruns this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_collect);
        if (Preference.isSignedIn(this) && mVideo.getIsCollect() == 1) {
            menuItem.setIcon(R.drawable.ic_action_collection_on);
        } else {
            menuItem.setIcon(R.drawable.ic_action_collection_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                ShareUtil.showShareToDialog(getSupportFragmentManager(), mVideo);
                break;
            case R.id.action_comments:
                Intent intent = new Intent(this, VideoCommentsActivity.class);
                intent.putExtra("video", mVideo);
                startActivity(intent);
                break;
            case R.id.action_collect:
                if (!Preference.isSignedIn(this)) {
                    intentToSignInUp();
                } else {
                    // The request toggles: an uncollected video (0) is collected, any other value
                    // is cancelled.
                    String type = mVideo.getIsCollect() == 0 ? "collect" : "cancel";
                    collectVideo(mVideo.getId(), type);
                }
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the video toggles the action bar and controller together; the progress loop
            // is stopped while hidden and started again when shown.
            case R.id.video_rl:
                if (getSupportActionBar().isShowing()) {
                    getSupportActionBar().hide();
                    mVideoControllerLl.setVisibility(View.GONE);
                    mHandler.removeMessages(MSG_SHOW_PROGRESS);
                } else {
                    getSupportActionBar().show();
                    mVideoControllerLl.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                }
                break;
            case R.id.video_play_pause_iv:
                if (mVideoVv.isPlaying()) {
                    pausePlay();
                } else {
                    startPlay();
                }
                break;
            // Landscape videos only request an orientation here and leave the layout to
            // onConfigurationChanged; portrait videos stay in portrait and switch between the
            // sized box and a full-height box in place.
            case R.id.video_fullscreen_window_iv:
                if (mIsFullScreen) {
                    if (!mVideoIsPortrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                    ViewGroup.LayoutParams layoutParams = mVideoRl.getLayoutParams();
                    if (mVideo.getWidth() > 0) {
                        layoutParams.height = mScreenWidth * mVideo.getHeight() / mVideo.getWidth();
                    }
                    if (mVideoIsPortrait) {
                        layoutParams.height = mScreenWidth * 9 / 16;
                    }
                    mVideoRl.setLayoutParams(layoutParams);
                    mVideoCountsLl.setVisibility(View.VISIBLE);
                    mTabs.setVisibility(View.VISIBLE);
                    mVideoFullScreenWindowIv.setImageResource(R.drawable.ic_video_full_screen);
                    mIsFullScreen = false;
                } else {
                    if (!mVideoIsPortrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    }
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoRl.getLayoutParams();
                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    mVideoRl.setLayoutParams(layoutParams);
                    mVideoCountsLl.setVisibility(View.GONE);
                    mTabs.setVisibility(View.GONE);
                    mVideoFullScreenWindowIv.setImageResource(R.drawable.ic_video_window);
                    mIsFullScreen = true;
                }
                break;
            // Dismissing the mobile-data notice starts playback, the only play path when
            // setVideoInfo held back autoplay.
            case R.id.video_not_wifi_tip_tv:
                mNotWifiTipTv.setVisibility(View.GONE);
                startPlay();
                break;
            case R.id.video_praise_tv:
                if (!Preference.isSignedIn(this)) {
                    intentToSignInUp();
                } else {
                    sendFlower();
                }
                break;
        }
    }

    /**
     * Share-dialog item callback; the chosen platform and position are passed straight to
     * ShareUtil.
     */
    @Override
    public void onClick(int position, SocialPlatform socialPlatform, Video video) {
        LogUtil.log(Log.DEBUG, TAG, socialPlatform.getName());
        ShareUtil.shareTo(this, position, socialPlatform, video);
    }

    /**
     * Sign-in request from the share dialog; only the platform whose name matches the sinaweibo
     * string starts a login, other names are ignored.
     */
    @Override
    public void signIn(SocialPlatform socialPlatform) {
        if (socialPlatform.getName().equals(getString(R.string.sinaweibo))) {
            signInWithSinaWeibo();
        }
    }

    @Override
    public void shareVideo(SocialPlatform socialPlatform, Video video, String text) {
        ShareUtil.shareVideoToPlatform(this, socialPlatform, video, text);
    }

    /**
     * SSO login results arrive here; mSsoHandler is non-null only after signInWithSinaWeibo ran.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Pushes mVideo onto the screen and is called twice: once from onCreate and again after the
     * detail request. Unlike onCreate, the portrait lock here needs a non-zero width that is
     * strictly less than the height.
     */
    private void setVideoInfo() {
        if (mVideo.getWidth() != 0 && mVideo.getWidth() < mVideo.getHeight()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mVideoIsPortrait = true;
        }
        ViewGroup.LayoutParams layoutParams = mVideoRl.getLayoutParams();
        if (mVideo.getWidth() > 0) {
            layoutParams.height = mScreenWidth * mVideo.getHeight() / mVideo.getWidth();
        }
        if (mVideoIsPortrait) {
            layoutParams.height = mScreenWidth * 9 / 16;
        }
        mVideoRl.setLayoutParams(layoutParams);
        if (mVideo.getTitle() != null) {
            getSupportActionBar().setTitle(mVideo.getTitle());
        }
        // The video path is relative and joined to the site host; a parse failure is printed and
        // leaves the player without a source.
        if (mVideo.getUrl() != null) {
            try {
                mVideoVv.setVideoURI(Uri.parse("http://www.videosite.example" + mVideo.getUrl()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Autoplays unless the mobile-data notice preference is set and the device is not on
        // Wi-Fi; then the notice is shown and waits for a tap.
        if (!Preference.isNetworkPlayNoWifiTip(this) || NetWorkUtil.IsWifiConnection(this)) {
            mNotWifiTipTv.setVisibility(View.GONE);
            startPlay();
        } else {
            mNotWifiTipTv.setVisibility(View.VISIBLE);
        }
        if (mVideo.getThumbUrl() != null) {
            ImageLoader.getInstance().displayImage("http://www.videosite.example" + mVideo.getThumbUrl(), mVideoThumbIv, mThumbOptions);
        }
        // mVideo's duration is in seconds, hence the hour test against 3600 and the *1000 when
        // formatting, unlike the millisecond VideoView values.
        if (mVideo.getDuration() > 3600) {
            mVideoCurrentDurationTv.setText("0:00:00");
        }
        mVideoTotalDurationTv.setText(TextUtil.getReadableDuration(mVideo.getDuration() * 1000));
        mVideoPlaysCountTv.setText(getString(R.string.popularity) + ":" + mVideo.getViewsCount());
        mVideoPraisesCountTv.setText(getString(R.string.flower) + ":" + mVideo.getPraisesCount());
        if (mVideo.getUser() != null) {
            mUserFollowersCountTv.setText(getString(R.string.follower) + ":" + mVideo.getUser().getFollowersCount());
        }
        // Hands the data to the recommend tab once, if its fragment is already registered;
        // otherwise onPageSelected does it later.
        VideoRecommendFragment recommendFragment = (VideoRecommendFragment) mVideoPagerAdapter.getRegisteredFragment(0);
        if (recommendFragment != null && !recommendFragment.isSetInfo()) {
            recommendFragment.setVideoInfo(mVideo);
            recommendFragment.setSetInfo(true);
        }
        // Rebuilds the menu so onPrepareOptionsMenu reflects the loaded collect state.
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Lets callers outside this activity update the followers label without reloading the video.
     */
    public void setUserFollowersCount(long count) {
        mUserFollowersCountTv.setText(getString(R.string.follower) + ":" + count);
    }

    private void intentToSignInUp() {
        Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, SignInUpActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the playback position in ms and draws it on the 0..1000 bar: position 30000 of
     * 120000 gives 250. Buffer percentage 40 becomes secondary progress 400. While dragging it
     * returns 0 and changes nothing, and a zero duration skips the main bar.
     */
    private int setProgress() {
        if (mVideoVv == null || mDragging) {
            return 0;
        } else {
            int position = mVideoVv.getCurrentPosition();
            int duration = mVideoVv.getDuration();
            if (mVideoDurationSb != null) {
                if (duration > 0) {
                    long pos = 1000L * position / duration;
                    mVideoDurationSb.setProgress((int) pos);
                }
                int percent = mVideoVv.getBufferPercentage();
                mVideoDurationSb.setSecondaryProgress(percent * 10);
            }
            if (mVideoCurrentDurationTv != null) {
                mVideoCurrentDurationTv.setText(TextUtil.getReadableDuration(position));
            }
            return position;
        }
    }

    /**
     * The icon and loop are set before start; if start throws, both are rolled back so the
     * controls match the stopped player.
     */
    private void startPlay() {
        try {
            mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_pause);
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            mVideoVv.start();
        } catch (Exception e) {
            e.printStackTrace();
            mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_play);
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }
    }

    /**
     * Mirror of startPlay: the icon and loop change first and are restored if pause throws.
     */
    private void pausePlay() {
        try {
            mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_play);
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
            mVideoVv.pause();
        } catch (Exception e) {
            e.printStackTrace();
            mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_pause);
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
    }

    /**
     * Fetches the full record for the current id and user. On code 1 the body is taken as a Video,
     * its nested user is copied to the flat fields that history and sharing read, the Game is
     * rebuilt and setVideoInfo redraws; other codes show the server message.
     */
    private void getVideoInfo() {
        final IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        ixsazaAPI.getVideoDetail(Preference.getUserId(this), mVideo.getId(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                if (ixsazaResult.getCode() == 1) {
                    mVideo = (Video) ixsazaResult.getBody();
                    mVideo.setUserId(mVideo.getUser().getId());
                    mVideo.setUserAvatarUrl(mVideo.getUser().getAvatar());
                    mVideo.setUserNickname(mVideo.getUser().getNickname());
                    Game game = new Game();
                    game.setId(mVideo.getGameId());
                    game.setLogo(mVideo.getGameLogo());
                    game.setName(mVideo.getGameName());
                    game.setPlaysCount(mVideo.getGamePlayersCount());
                    mVideo.setVideoGame(game);
                    setVideoInfo();
                } else {
                    Toast.makeText(Video1Activity.this, ixsazaResult.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(Video1Activity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Collects or cancels for the given id; on success mVideo's flag is updated and the menu
     * refreshed. The toast is placed from the top, half the player's height down, so it appears
     * over the video.
     */
    private void collectVideo(int vid, final String type) {
        final IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        ixsazaAPI.collectOrCancelCollectVideo(Preference.getUserId(this), vid, type, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                String msg = (type == "collect") ? "收藏" : "取消收藏";
                Toast toast = null;
                if (ixsazaResult.getCode() == 1) {
                    toast = Toast.makeText(Video1Activity.this, msg + "成功", Toast.LENGTH_SHORT);
                    int flag = (type == "collect") ? 1 : 0;
                    mVideo.setIsCollect(flag);
                } else {
                    toast = Toast.makeText(Video1Activity.this, ixsazaResult.getMessage(), Toast.LENGTH_SHORT);
                }
                toast.setGravity(48, 0, mVideoRl.getHeight() / 2);
                toast.show();
                supportInvalidateOptionsMenu();
            }

            @Override
            public void exception(Exception e) {
                Toast.makeText(Video1Activity.this, "收藏异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a flower for the current video; on success the count rises by one locally without
     * reloading. The toast is placed from the top at the button's screen position, just below it.
     */
    private void sendFlower() {
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        ixsazaAPI.sendFollowerVideo(Preference.getUserId(this), mVideo.getId(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                Toast toast = null;
                if (ixsazaResult.getCode() == 1) {
                    mVideo.setPraisesCount(mVideo.getPraisesCount() + 1);
                    mVideoPraisesCountTv.setText(getString(R.string.flower) + ":" + mVideo.getPraisesCount());
                    toast = Toast.makeText(Video1Activity.this, "送花+1", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(Video1Activity.this, ixsazaResult.getMessage(), Toast.LENGTH_SHORT);
                }
                int[] location = new int[2];
                mVideoPraiseTv.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                toast.setGravity(48, x, y + mVideoPraiseTv.getHeight());
                toast.show();
            }

            @Override
            public void exception(Exception e) {
                e.printStackTrace();
                Toast.makeText(Video1Activity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the reply target and opens the comment box; if the keyboard is already open only the
     * target changes, and the label text is updated when the keyboard closes.
     */
    public void setReplyComment(VideoComment comment) {
        mReplyComment = comment;
        if (!mSoftKeyboardStateHelper.isSoftKeyboardOpened()) {
            showComment();
        }
    }

    /**
     * Swaps the label for the edit field, shows whom the reply goes to in the hint, and focuses
     * the field before asking for the keyboard.
     */
    private void showComment() {
        mCommentTv.setVisibility(View.GONE);
        mCommentEt.setVisibility(View.VISIBLE);
        mCommentEt.setHint(mReplyComment == null ? getString(R.string.write_comment) : getString(R.string.reply) + mReplyComment.getUserNickname());
        mCommentEt.requestFocus();
        showSoftKeyboard();
    }

    /**
     * Closes the keyboard; with clearupData the draft text, hint and reply target are reset too.
     * The keyboard listener then swaps the field back to the label.
     */
    private void hideComment(boolean clearupData) {
        if (clearupData) {
            mCommentTv.setText(R.string.write_comment);
            mCommentEt.setText("");
            mCommentEt.setHint(R.string.write_comment);
            mReplyComment = null;
        }
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentEt, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Sends the trimmed text; blank input only shows a toast. A reply passes the target's user id
     * and replyFrom 2, a top-level comment passes 0 and 1.
     */
    private void comment() {
        final String comment = mCommentEt.getText().toString().trim();
        if (comment.length() > 0) {
            final User user = Preference.getUser(this);
            int replyUserId;
            if (mReplyComment != null) {
                replyUserId = mReplyComment.getUserId();
            } else {
                replyUserId = 0;
            }
            int replyFrom;
            replyFrom = mReplyComment != null ? 2 : 1;
            // The draft is hidden but not cleared, and the reply target is kept so the callback can
            // attach the reply user. addComment clears both after success unless another target
            // was chosen meanwhile; on failure the draft remains.
            final VideoComment replyComment = mReplyComment;
            hideComment(false);
            IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
            ixsazaAPI.comment(user.getId(), mVideo.getId(), 1, replyUserId, comment, replyFrom, new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> ixsazaResult) {
                    LogUtil.log(Log.DEBUG, TAG, ixsazaResult.toString());
                    if (ixsazaResult.getCode() == 1) {
                        // A success body is expected to be a JSON object with an int "id" and a
                        // long "ctime", which together with the signed-in user build the local
                        // comment without a reload.
                        JsonObject body = (JsonObject) ixsazaResult.getBody();
                        VideoComment newComment = new VideoComment();
                        newComment.setId(body.get("id").getAsInt());
                        newComment.setUserId(user.getId());
                        newComment.setUserAvatar(user.getAvatar());
                        newComment.setUserNickname(user.getNickname());
                        newComment.setText(comment);
                        newComment.setCreatedTime(body.get("ctime").getAsLong());
                        if (replyComment != null) {
                            newComment.setReplyUserId(replyComment.getUserId());
                            newComment.setReplyUserNickname(replyComment.getUserNickname());
                        }
                        addComment(newComment, replyComment);
                    } else {
                        Toast.makeText(Video1Activity.this, ixsazaResult.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void exception(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Video1Activity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, R.string.comment_blank, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the new comment to the comment tab if its fragment is registered. The draft and reply
     * target are reset only if mReplyComment is still the same object that was sent, so a target
     * chosen while the request was pending survives.
     */
    private void addComment(VideoComment comment, VideoComment replyComment) {
        VideoCommentFragment fragment = (VideoCommentFragment) mVideoPagerAdapter.getRegisteredFragment(2);
        if (fragment != null) {
            fragment.addComment(comment);
        }
        if (mReplyComment != replyComment) return;
        mCommentTv.setText(R.string.write_comment);
        mCommentEt.setText("");
        mCommentEt.setHint(R.string.write_comment);
        mReplyComment = null;
    }

    /**
     * Runs Weibo SSO login; the result comes back through onActivityResult. On success the uid,
     * token and an absolute expiry are saved: expires_in 7200 seconds gives now + 7200000 ms.
     */
    private void signInWithSinaWeibo() {
        WeiboAuth weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://www.videosite.example", "all");
        mSsoHandler = new SsoHandler(this, weiboAuth);
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                if (bundle.getString("uid") != null) {
                    String uid = bundle.getString("uid");
                    String token = bundle.getString("access_token");
                    String expiresIn = bundle.getString("expires_in");
                    long time = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
                    Preference.saveSinaWeibo(Video1Activity.this, uid, token, time);
                } else {
                    Toast.makeText(Video1Activity.this, getString(R.string.bind_failed) + getString(R.string.comma) + getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Toast.makeText(Video1Activity.this, getString(R.string.bind_failed) + getString(R.string.comma) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(Video1Activity.this, R.string.cancel_bind, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pager adapter that also records each created fragment by position, so the activity can reach
     * the live recommend and comment pages.
     */
    private class VideoPagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        /**
         * Each page gets a new fragment built from mVideo as it is at creation time; positions
         * outside 0..2 fall back to the recommend page.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = VideoRecommendFragment.newInstance(mVideo);
                    break;
                case 1:
                    fragment = VideoPlayFragment.newInstance(mVideo);
                    break;
                case 2:
                    fragment = VideoCommentFragment.newInstance(mVideo);
                    break;
                default:
                    fragment = VideoRecommendFragment.newInstance(mVideo);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }

        /**
         * Records the fragment whether it is newly made or restored by the state adapter, so
         * lookups see what the pager actually shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Dropped from the map before the base class destroys it, so getRegisteredFragment returns
         * null instead of a destroyed page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
