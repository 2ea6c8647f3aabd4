/*
 * Displays one recorded video, taken from the intent's "record" extra: it plays the file in a
 * VideoView with its own controller, shows the file's details, and lets the user rename, delete,
 * share or upload it. Playback progress is driven by mHandler. While the video plays and the seek
 * bar is not being dragged, the handler reposts MSG_SHOW_PROGRESS about once per playback second;
 * startPlay, pausePlay and the controller toggle add or remove those messages. Uploading goes
 * through UploadVideoInfoActivity for metadata and then UploadToOolaService, whose broadcasts
 * MyBroadCastReceiver turns into progress updates. The MD5 stored in Preference as the currently
 * uploading video decides whether this record counts as uploading, which blocks deleting it and
 * starting a second upload. Rename runs on a background RenameTask, while delete and the back
 * button report back to the caller through setResult.
 */
package com.ixsaza.app.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.UploadVideoInfo;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.IRecordDao;
import com.ixsaza.app.service.UploadToOolaService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.ShareUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.fragment.ProgressDialogFragment;
import com.ixsaza.app.view.fragment.RenameDialogFragment;
import com.ixsaza.app.view.fragment.ShareToDialogFragment;
import com.ixsaza.app.view.fragment.ShareVideoDialogFragment;
import com.ixsaza.app.view.fragment.SimpleDialogFragment;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.File;

public class RecordActivity extends BaseActivity implements
        SimpleDialogFragment.OnDialogButtonClickedListener,
        RenameDialogFragment.OnRenameClickedListener,
        ShareToDialogFragment.OnItemClickListener, ShareVideoDialogFragment.OnShareVideoInteractionListener{
	/**
	 * Log tag used when the video-detail response is logged in getVideoInfo.
	 */
	private static final String TAG = "RecordActivity";

	/**
	 * Used only for the thumbnail that covers the video until the player is prepared: black is
	 * shown while loading, for an empty URI and on failure, and images are cached in memory and on
	 * disk.
	 */
	private DisplayImageOptions mThumbOptions;

	/**
	 * Created only by signInWithSinaWeibo; onActivityResult forwards every request code other than
	 * 0 to it while it is set.
	 */
	private SsoHandler mSsoHandler;
	private IRecordDao mRecordDao;
	private RelativeLayout mVideoRl;
	private VideoView mVideoVv;
	private ImageView mVideoThumbIv;
	private ProgressBar mVideoLoadingPb;
	private LinearLayout mVideoControllerLl;
	private ImageView mVideoPlayPauseIv;
	private TextView mVideoCurrentTimeTv;
	private SeekBar mVideoTimeSb;
	private TextView mVideoTotalTimeTv;
	private ImageView mVideoFullScreenIv;
	private ScrollView mVideoInfoSv;
	private TextView mVideoNameTv;
	private TextView mVideoFilePathTimeTv;
	private TextView mVideoFileSizeTv;
	private TextView mVideoResolutionTv;
	private HorizontalScrollView mUploadedHsv;
    private ImageView mUploadedToOolaIv;
	private LinearLayout mUploadLl;
	private RelativeLayout mUploadProgressRl;
	private TextView mUploadSizeTv;
	private TextView mUploadSpeedTv;
	private ProgressBar mUploadPb;
	private TextView mUploadOrCancelTv;

	/**
	 * Read from the intent extras in onCreate, then changed by rename, by the upload metadata
	 * result and by the done broadcast, and handed back to the caller in onBackPressed.
	 */
	private Record mRecord;
	/**
	 * True while the video area fills the screen and the info and upload panels are hidden; set by
	 * the full-screen button for portrait videos and by onConfigurationChanged.
	 */
	private boolean mIsFullScreen = false;

	private ProgressDialogFragment mProgressDialogFragment;

	private MyBroadCastReceiver mReceiver;
	/**
	 * Set once in onCreate when the record is taller than it is wide. Such videos stay locked to
	 * portrait and go full screen by growing the layout instead of rotating.
	 */
	private boolean mVideoIsPortrait = false;

	/**
	 * Compared against a duration in milliseconds as 30 * 1000 = 30000, and the check is strictly
	 * greater, so a video of exactly 30 s is refused.
	 */
	private static final int MIN_UPLOAD_VIDEO_SECONDS = 30;
	/**
	 * Captured once at creation; every height for the video area is derived from it.
	 */
	private int mScreenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_record);

		// Reads the pixel width of the default display; the aspect-ratio heights below are
		// computed from it.
		final DisplayMetrics metrics = new DisplayMetrics();
		//noinspection ConstantConditions
		final WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;

		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			this.mRecord = intent.getExtras().getParcelable("record");
		}

		// Example: a 720x1280 record has width < height, so the activity is locked to portrait and
		// treated as a portrait video from here on.
		if (mRecord.getWidth() < mRecord.getHeight()) {
			//noinspection ResourceType
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mVideoIsPortrait = true;
		}

		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		// Registered here and unregistered in onDestroy; the receiver listens for the four upload
		// actions the service broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.oola.app.oola_broadcast_action_upload");
		filter.addAction("com.oola.app.oola_broadcast_action_done");
		filter.addAction("com.oola.app.oola_broadcast_action_canceled");
		filter.addAction("com.oola.app.oola_broadcast_action_error");
		mReceiver = new MyBroadCastReceiver();
		registerReceiver(mReceiver, filter);

		mVideoRl = (RelativeLayout) findViewById(R.id.record_rl);
		mVideoVv = (VideoView) findViewById(R.id.record_vv);
		mVideoThumbIv = (ImageView) findViewById(R.id.record_thumb_iv);
		mVideoLoadingPb = (ProgressBar) findViewById(R.id.record_loading_pb);
		mVideoControllerLl = (LinearLayout) findViewById(R.id.record_controller_ll);
		mVideoPlayPauseIv = (ImageView) findViewById(R.id.record_play_pause_iv);
		mVideoCurrentTimeTv = (TextView) findViewById(R.id.record_current_duration_tv);
		mVideoTimeSb = (SeekBar) findViewById(R.id.record_duration_sb);
		mVideoTotalTimeTv = (TextView) findViewById(R.id.record_total_duration_tv);
		mVideoFullScreenIv = (ImageView) findViewById(R.id.record_fullscreen_window_iv);
		mVideoInfoSv = (ScrollView) findViewById(R.id.record_info_sv);
		mVideoNameTv = (TextView) findViewById(R.id.record_name_tv);
		mVideoFilePathTimeTv = (TextView) findViewById(R.id.record_path_created_time_tv);
		mVideoFileSizeTv = (TextView) findViewById(R.id.record_size_tv);
		mVideoResolutionTv = (TextView) findViewById(R.id.record_resolution_tv);
		mUploadedHsv = (HorizontalScrollView) findViewById(R.id.record_uploaded_hsv);
        mUploadedToOolaIv = (ImageView) findViewById(R.id.record_uploaded_to_oola_iv);
        mUploadLl = (LinearLayout) findViewById(R.id.record_upload_ll);
		mUploadProgressRl = (RelativeLayout) findViewById(R.id.record_upload_progress_rl);
		mUploadSizeTv = (TextView) findViewById(R.id.record_upload_size_tv);
		mUploadSpeedTv = (TextView) findViewById(R.id.record_upload_speed_tv);
		mUploadPb = (ProgressBar) findViewById(R.id.record_upload_pb);
		mUploadOrCancelTv = (TextView) findViewById(R.id.record_upload_cancel_tv);
		// An uploaded record shows its mark; tapping it plays the video in Video1Activity.
		mUploadedToOolaIv.setVisibility(mRecord.getOolaId() > 0 ? View.VISIBLE : View.GONE);
		mUploadedToOolaIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intentToVideo();
			}
		});

		// Keeps the video's aspect ratio at screen width: with a width of 1080 px and a 1920x1080
		// record the height is 1080*1080/1920 = 607. A zero record width leaves the layout height
		// untouched, which avoids dividing by zero, and portrait videos get a square area instead.
		ViewGroup.LayoutParams lp = mVideoRl.getLayoutParams();

		if (mRecord.getWidth() > 0) {
			lp.height = mScreenWidth * mRecord.getHeight() / mRecord.getWidth();
		}

		if (mVideoIsPortrait) {
			lp.height = mScreenWidth;
		}

		mVideoRl.setLayoutParams(lp);

		// Tapping the video shows or hides the action bar and the controller together; progress
		// messages are stopped while the controller is hidden and restarted when it is shown.
		mVideoRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSupportActionBar().isShowing()) {
					getSupportActionBar().hide();
					mVideoControllerLl.setVisibility(View.GONE);
					mHandler.removeMessages(MSG_SHOW_PROGRESS);
				} else {
					getSupportActionBar().show();
					mVideoControllerLl.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				}
			}
		});

		// The thumbnail and loading spinner are hidden only once the player is prepared, so the
		// black placeholder covers the view until then.
		mVideoVv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				mVideoThumbIv.setVisibility(View.GONE);
				mVideoLoadingPb.setVisibility(View.GONE);
			}
		});

		// Resets the controller at the end of playback. The zero text uses the hour format when
		// the record is at least 3,600,000 ms long, matching the total-time label.
		mVideoVv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeMessages(MSG_SHOW_PROGRESS);
				mVideoTimeSb.setProgress(0);
				mVideoCurrentTimeTv
						.setText(mRecord.getDuration() >= 3600 * 1000 ? "0:00:00"
								: "00:00");
				mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_play);
			}
		});

		// The thumbnail comes from the media store: the file's media id is appended to the
		// external video content URI. If the file is not indexed (id -1), a gallery scan is
		// requested instead and the placeholder stays.
		Uri baseUri = Uri.parse("content://media/external/video/media");
		long id = FileUtils.getMediaIdForMedia(mRecord.getPath(),
				getContentResolver());
		if (id != -1) {
			String uriString = Uri.withAppendedPath(baseUri, "" + id)
					.toString();
			ImageLoader.getInstance().displayImage(uriString, mVideoThumbIv,
					mThumbOptions);
		} else {
			FileUtils.galleryScanMedia(this, mRecord.getPath());
		}

		mVideoPlayPauseIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mVideoVv.isPlaying()) {
					pausePlay();
				} else {
					startPlay();
				}
			}
		});

		mVideoCurrentTimeTv
				.setText(mRecord.getDuration() >= 3600 * 1000 ? "0:00:00"
						: "00:00");

		// Seek-bar progress is treated as thousandths of the duration, the same scale setProgress
		// writes: with a duration of 120000 ms, progress 250 seeks to 30000 ms.
		mVideoTimeSb
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar bar, int progress,
												  boolean fromuser) {
						if (!fromuser) {
							// We're not interested in programmatically generated
							// changes to
							// the progress bar's position.
							return;
						}

						long duration = mVideoVv.getDuration();
						long newposition = (duration * progress) / 1000L;
						mVideoVv.seekTo((int) newposition);
						if (mVideoCurrentTimeTv != null)
							mVideoCurrentTimeTv
									.setText(TextUtil
											.getReadableDuration(newposition));
					}

					// Stopping the periodic updates while dragging keeps them from moving the
					// thumb under the finger; setProgress also returns early while mDragging is
					// set.
					public void onStartTrackingTouch(SeekBar bar) {
						mDragging = true;
						mHandler.removeMessages(MSG_SHOW_PROGRESS);
					}

					// After release the position is refreshed once, and the update loop is
					// restarted.
					public void onStopTrackingTouch(SeekBar bar) {
						mDragging = false;
						setProgress();
						mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
					}
				});

		mVideoTotalTimeTv.setText(TextUtil.getReadableDuration(mRecord
				.getDuration()));
		// Landscape videos switch full screen by forcing a rotation and let onConfigurationChanged
		// redo the layout. Portrait videos are locked to portrait, so they resize the video area
		// in place and flip mIsFullScreen here.
		mVideoFullScreenIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsFullScreen) {
					if (!mVideoIsPortrait) {
						//noinspection ResourceType
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						// Restores the same aspect-ratio height that onCreate computed.
						ViewGroup.LayoutParams lp = mVideoRl.getLayoutParams();
						if (mRecord.getWidth() > 0) {
							lp.height = mScreenWidth * mRecord.getHeight()
									/ mRecord.getWidth();
						}

						if (mVideoIsPortrait) {
							lp.height = mScreenWidth;
						}

						mVideoRl.setLayoutParams(lp);
						mVideoInfoSv.setVisibility(View.VISIBLE);
                        mUploadLl.setVisibility(View.VISIBLE);
						mVideoFullScreenIv
								.setImageResource(R.drawable.ic_video_full_screen);
						mIsFullScreen = false;
					}
				} else {
					if (!mVideoIsPortrait) {
						//noinspection ResourceType
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						// The cast requires the video area's parent to be a LinearLayout;
						// MATCH_PARENT then lets the video fill it.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVideoRl
								.getLayoutParams();
						lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
						mVideoRl.setLayoutParams(lp);
						mVideoInfoSv.setVisibility(View.GONE);
                        mUploadLl.setVisibility(View.GONE);
						mVideoFullScreenIv
								.setImageResource(R.drawable.ic_video_window);
						mIsFullScreen = true;
					}
				}
			}
		});
		mVideoNameTv.setText(mRecord.getName());
		mVideoFilePathTimeTv.setText(mRecord.getPath()
				+ " - "
				+ DateUtil.getReadableDateTime(mRecord.getCreatedTime()));
		mVideoFileSizeTv.setText(FileUtils.getReadableFileSize(mRecord
				.getSize()));
		mVideoResolutionTv.setText(mRecord.getWidth() + "x"
				+ mRecord.getHeight());

		// If the stored uploading MD5 equals this record's MD5, this record is the one uploading.
		// The progress panel is shown and the button becomes cancel, and that visible panel is
		// what lets MyBroadCastReceiver apply updates.
		String currentUploadingVideoMd5 = Preference
				.getCurrentUploadingVideoMd5(this);
		if (currentUploadingVideoMd5 != null
                && currentUploadingVideoMd5.equals(mRecord.getMd5())) {
			mUploadProgressRl.setVisibility(View.VISIBLE);
			mUploadOrCancelTv.setText(R.string.cancel_upload);
		}

        // A long press on the upload button opens the upload_platform context menu.
        registerForContextMenu(mUploadOrCancelTv);
		// A tap runs the checks in order: another upload in progress (only this record's own
		// upload can be cancelled), sign-in, file exists, duration over 30000 ms, enough storage
		// for the split chunks. Only when all pass does it pause playback and open
		// UploadVideoInfoActivity with type 1. Each failed check shows a toast, and a missing
		// sign-in also opens the sign-in screen.
		mUploadOrCancelTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read again on every tap because the upload state can change after onCreate.
				String currentUploadingVideoMd5 = Preference
						.getCurrentUploadingVideoMd5(RecordActivity.this);

				if (currentUploadingVideoMd5 != null) {
					if (currentUploadingVideoMd5.equals(mRecord.getMd5())) {
						showCancelUploadDialog();
					} else {
						Toast.makeText(RecordActivity.this,
								"当前有视频正在上传，一次只能上传一个视频", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					if (Preference.isSignedIn(RecordActivity.this)) {
                        if (mRecord.getPath() != null && new File(mRecord.getPath()).exists()) {
                            if (mRecord.getDuration() > MIN_UPLOAD_VIDEO_SECONDS * 1000) {
                                if (FileUtils.isStorageEnoughToSplitFile(mRecord.getPath())) {
                                    if (mVideoVv.isPlaying()) {
                                        pausePlay();
                                    }
                                    intentToUploadVideoInfo(1);
                                } else {
                                    // The toast includes the estimated free space needed for the
                                    // upload chunks, formatted for reading.
                                    String enoughSize = FileUtils.getReadableFileSize(FileUtils.enoughSizeToSplitFile(mRecord.getPath()));
                                    Toast.makeText(RecordActivity.this, "没有足够的空间进行上传操作，请留出大概" + enoughSize + "的空间给上传分片使用", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(RecordActivity.this, "好像视频时间太短了点哦，请上传30秒以上的视频", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(RecordActivity.this, "视频文件不存在", Toast.LENGTH_LONG).show();
                        }
					} else {
						Toast.makeText(RecordActivity.this,
								R.string.no_sign_in_no_operate,
								Toast.LENGTH_SHORT).show();
						intentToSignIn();
					}
				}
			}
		});


		// Used by RenameTask and onActivityResult to persist changes to mRecord.
		mRecordDao = DaoFactory.getRecordDao(this);

		// Playback starts at once when the file exists. Otherwise only a toast is shown, and the
		// VideoView is left without a URI.
		if (mRecord.getPath() != null) {
			File f = new File(mRecord.getPath());
			if (f.exists()) {
				Uri videoUri = Uri.fromFile(new File(mRecord.getPath()));
				mVideoVv.setVideoURI(videoUri);
				startPlay();
			} else {
				Toast.makeText(this, R.string.record_file_not_exist,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.record_file_not_exist,
					Toast.LENGTH_SHORT).show();
		}

		// When the upload service is not running, any stored uploading video is cleared, so later
		// upload taps are not blocked by it.
		if (!AppUtil.isServiceRunning(this, UploadToOolaService.class)) {
			Preference.clearCurrentUploadingVideo(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// pausePlay also removes the pending progress messages, so nothing keeps polling while the
		// activity is paused.
		if (mVideoVv.isPlaying()) {
			pausePlay();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs with the registration in onCreate.
		if (mVideoVv.isPlaying()) {
			mVideoVv.stopPlayback();
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.record, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home finishes without setting a result, unlike the back button. Delete is refused while this
	 * record is uploading. Share on an uploaded record (oola id > 0) first fetches its server
	 * details; otherwise a dialog says it must be uploaded first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		String currentUploadingVideoMd5;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.action_delete:
				currentUploadingVideoMd5 = Preference
						.getCurrentUploadingVideoMd5(this);

				if (currentUploadingVideoMd5 != null
						&& currentUploadingVideoMd5.equals(mRecord.getMd5())) {
					Toast.makeText(this, R.string.uploading_no_operate,
							Toast.LENGTH_SHORT).show();
				} else {
					if (mVideoVv.isPlaying()) {
						pausePlay();
					}
					showDeleteDialog();
				}
				break;

			case R.id.action_share:

				if (mRecord.getOolaId() > 0) {
					getVideoInfo(mRecord.getOolaId());
				} else {
					if (mVideoVv.isPlaying()) {
						pausePlay();
					}
					showShareDialog();
				}
				break;

			case R.id.action_rename:
				if (mVideoVv.isPlaying()) {
					pausePlay();
				}
				showRenameDialog();
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        menu.setHeaderTitle(R.string.title_upload_to);
        inflater.inflate(R.menu.upload_platform, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()){
            // A long press on the upload button goes through the same checks as a tap.
            case R.id.action_upload_to_oola:
                mUploadOrCancelTv.performClick();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	@Override
	public void onBackPressed() {
		// Returns the record, which may carry a new name, path or oola id, under "record" with
		// RESULT_OK so the caller can refresh its copy.
		Intent intent = new Intent();
		intent.putExtra("record", mRecord);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// For landscape-capable videos, the orientation forced by the full-screen button is
		// released back to the sensor 3 s after the change, so the user can rotate freely again.
		if (!mVideoIsPortrait) {
			mVideoRl.postDelayed(new Runnable() {
				@Override
				public void run() {
					//noinspection ResourceType
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 3000);
		}

		// Landscape fills the parent and hides the info and upload panels; portrait restores the
		// aspect-ratio height from onCreate.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVideoRl
					.getLayoutParams();
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			mVideoRl.setLayoutParams(lp);
			mVideoInfoSv.setVisibility(View.GONE);
            mUploadLl.setVisibility(View.GONE);
			mVideoFullScreenIv.setImageResource(R.drawable.ic_video_window);
			mIsFullScreen = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams lp = mVideoRl.getLayoutParams();
			if (mRecord.getWidth() > 0) {
				lp.height = mScreenWidth * mRecord.getHeight()
						/ mRecord.getWidth();
			}

			if (mVideoIsPortrait) {
				lp.height = mScreenWidth;
			}

			mVideoRl.setLayoutParams(lp);
			mVideoInfoSv.setVisibility(View.VISIBLE);
            mUploadLl.setVisibility(View.VISIBLE);
			mVideoFullScreenIv
					.setImageResource(R.drawable.ic_video_full_screen);
			mIsFullScreen = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 0 is the UploadVideoInfoActivity started by intentToUploadVideoInfo.
			// The returned title becomes the record name and is saved before the upload starts
			// with the returned type.
			case 0:
				if (resultCode == Activity.RESULT_OK && data != null) {
					int type = data.getExtras().getInt("type");
					UploadVideoInfo info = data.getExtras().getParcelable("upload_video_info");
					mRecord.setName(info.getTitle());
					mRecordDao.updateRecord(mRecord);
					mVideoNameTv.setText(mRecord.getName());
					uploadVideo(type, info);
				}
				break;
			default:
				/**
				 * 使用SSO授权必须添加如下代码 该代码通过SsoHandler获取Access Token
				 */
				if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
				break;
		}
	}

	@Override
	public void onClicked(SimpleDialogFragment dialogFragment,
						  DialogInterface dialog, int which, int position) {

		// The three dialogs are told apart by the tag they were shown with. Positive on the share
		// dialog opens the share-to dialog with no video. Positive on the delete dialog only
		// returns action "delete" with RESULT_OK, leaving the deletion itself to the caller.
		if (dialogFragment.getTag().equals("ShareDialog")) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ShareUtil.showShareToDialog(getSupportFragmentManager(), null);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		} else if (dialogFragment.getTag().equals("DeleteDialog")) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent();
					intent.setAction("delete");
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		} else if (dialogFragment.getTag().equals("CancelUploadDialog")) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					cancel();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		}
	}

	@Override
	public void rename(long id, String name) {
		// Called by RenameDialogFragment; the file work runs in RenameTask off the main thread.
		new RenameTask(id, name).execute();
	}

	/**
	 * Not cancelable, so the user waits for the rename; onPostExecute dismisses it.
	 */
	private void showRenameProgressDialog() {
		mProgressDialogFragment = new ProgressDialogFragment();
		mProgressDialogFragment.setCancelable(false);
		Bundle bundle = new Bundle();
		bundle.putString("message", getString(R.string.rename_ing));
		mProgressDialogFragment.setArguments(bundle);
		mProgressDialogFragment.show(getSupportFragmentManager(),
				"RenameProgressDialog");
	}

	/**
	 * Renames the video file on disk and returns null on success or an error message. The message
	 * is shown by onPostExecute on the main thread.
	 */
	private class RenameTask extends AsyncTask<Void, Void, String> {
		private long mId;
		private String mName;

		public RenameTask(long id, String name) {
			mId = id;
			mName = name;
		}

		@Override
		protected void onPreExecute() {
			showRenameProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {

			String error = null;
			String videoPath = mRecord.getPath();

			if (videoPath != null) {
				File videoFile = new File(videoPath);
				String newVideoPath = FileUtils.replacePathWithName(videoPath, mName);
				File newVideoFile = new File(newVideoPath);

				if (videoFile.exists()) {
					try {
						// On success the record's name, path and MD5 are updated, and the MD5 is
						// recomputed because the stored uploading MD5 is compared against it. Both
						// the old and new paths are scanned so the media store drops the old entry
						// and indexes the new one. A false result from renameTo gives a generic
						// error.
						if (videoFile.renameTo(newVideoFile)) {
							mRecord.setName(mName);
							mRecord.setPath(newVideoPath);
							mRecord.setMd5(FileUtils.fileToMD5(newVideoPath));
							mRecordDao.updateRecord(mRecord);
							mRecordDao.updateRecord(mRecord);
							FileUtils.galleryScanMedia(RecordActivity.this, videoPath);
							FileUtils.galleryScanMedia(RecordActivity.this, newVideoPath);
						} else {
							error = "重命名失败，未知错误";
						}
					} catch (Exception e) {
						e.printStackTrace();
						error = "重命名失败，" + e.getMessage();
					}
				} else {
					error = "重命名失败，文件不存在";
				}
			} else {
				error = "重命名失败，文件不存在";
			}

			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			// Allowing state loss lets the dialog close even if the task finishes after the
			// activity has saved its state.
			mProgressDialogFragment.dismissAllowingStateLoss();
			if (error != null) {
				Toast.makeText(RecordActivity.this, error, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(RecordActivity.this, "重命名成功",
						Toast.LENGTH_SHORT).show();
				mVideoNameTv.setText(mRecord.getName());
				mVideoFilePathTimeTv.setText(mRecord.getPath() + " - "
						+ DateUtil.getReadableDateTime(mRecord.getCreatedTime()));
			}
		}
	}

	/**
	 * The only message type: refresh the controller and, while playing and not dragging, schedule
	 * the next refresh.
	 */
	private static final int MSG_SHOW_PROGRESS = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int pos;
			switch (msg.what) {
				case MSG_SHOW_PROGRESS:
					pos = setProgress();
					if (!mDragging && mVideoVv.isPlaying()) {
						msg = obtainMessage(MSG_SHOW_PROGRESS);
						// The delay lines up the next refresh with the next whole playback second:
						// at position 12340 ms it waits 1000 - 340 = 660 ms. The loop ends once
						// playback pauses or completes or a drag begins.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
			}
		}
	};

	/**
	 * Shows the progress panel and cancel text before dispatching, so broadcasts from the service
	 * are accepted. Only type 1 starts a service here.
	 */
	private void uploadVideo(int type, UploadVideoInfo info) {
		mUploadProgressRl.setVisibility(View.VISIBLE);
		mUploadOrCancelTv.setText(R.string.cancel_upload);
		switch (type) {
			case 1:
				uploadToOola(info);
				break;
			case 2:
				uploadToYouku(info);
				break;
			case 3:
				uploadToIqiyi(info);
				break;
		}
	}

	@Override
	public void onClick(int requestCode, SocialPlatform platform, Video video) {
		ShareUtil.shareTo(this, requestCode, platform, video);
	}

	@Override
	public void signIn(SocialPlatform platform) {
		if (platform.getName().equals(getString(R.string.sinaweibo))) {
			signInWithSinaWeibo();
		}
	}

	@Override
	public void shareVideo(SocialPlatform platform, Video video, String note) {
		ShareUtil.shareVideoToPlatform(this, platform, video, note);
	}

	private void showShareDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.tip));
		bundle.putString("message", getString(R.string.no_uploaded_no_share));
		bundle.putString("positive", getString(android.R.string.ok));
		bundle.putString("negative", getString(android.R.string.cancel));
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, "ShareDialog");
	}

	private void showRenameDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		RenameDialogFragment dialogFragment = new RenameDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("path", mRecord.getPath());
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, "RenameDialog");
	}

	private void showDeleteDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.tip));
		bundle.putString("message", getString(R.string.tip_delete_my_video));
		bundle.putString("positive", getString(android.R.string.ok));
		bundle.putString("negative", getString(android.R.string.cancel));
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, "DeleteDialog");
	}

	/**
	 * Request code 0 is what onActivityResult matches to read the upload metadata.
	 */
	private void intentToUploadVideoInfo(int type) {
		Intent intent = new Intent(this, UploadVideoInfoActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("record", mRecord);
		startActivityForResult(intent, 0);
	}

	private void showCancelUploadDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.tip));
		bundle.putString("message", getString(R.string.tip_cancel_upload));
		bundle.putString("positive", getString(R.string.yes));
		bundle.putString("negative", getString(R.string.no));
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, "CancelUploadDialog");
	}

	private void intentToSignIn() {
		Intent intent = new Intent(this, SignInUpActivity.class);
		startActivity(intent);
	}

	private void intentToOauth(int type) {
	}

	/**
	 * Opens the uploaded copy in Video1Activity, identified by the record's oola id, with source 1
	 * and the record's dimensions.
	 */
	private void intentToVideo() {
		Video video = new Video();
		video.setId(mRecord.getOolaId());
		video.setWidth(mRecord.getWidth());
		video.setHeight(mRecord.getHeight());
		video.setSource(1);
		Intent intent = new Intent(this, Video1Activity.class);
		intent.putExtra("video", video);
		startActivity(intent);
	}

	private void intentToYoukuVideo() {
		Video video = new Video();
		video.setId(mRecord.getYoukuOolaId());
		video.setWidth(mRecord.getWidth());
		video.setHeight(mRecord.getHeight());
		video.setSource(1);
		video.setUrl("http://v.youku.com/v_show/id_" + mRecord.getYoukuId() + ".html");
		Intent intent = new Intent(this, Video1Activity.class);
		intent.putExtra("video", video);
		startActivity(intent);
	}

	/**
	 * Clears any stored uploading video before starting the service with the "start" action. The
	 * split text stays until the first progress broadcast replaces it.
	 */
	private void uploadToOola(UploadVideoInfo info) {
		mUploadSizeTv.setText(R.string.split_ing);
		mUploadSpeedTv.setText("");
		Preference.clearCurrentUploadingVideo(this);
		Intent intent = new Intent(this, UploadToOolaService.class);
		intent.setAction("start");
		intent.putExtra("user_id", Preference.getUserId(this));
		intent.putExtra("record", mRecord);
		intent.putExtra("upload_video_info", info);
		startService(intent);
	}

	private void uploadToIqiyi(UploadVideoInfo info){

	}

	private void uploadToYouku(UploadVideoInfo info){

	}

	/**
	 * Uses the stored upload type; only type 1 sends "cancel" to the service. The panel is reset
	 * later by the canceled broadcast, not here.
	 */
	private void cancel() {
		int type = Preference.getCurrentUploadingVideoType(this);
		switch (type) {
			case 1:
				Intent intent = new Intent(this, UploadToOolaService.class);
				intent.setAction("cancel");
				intent.putExtra("record", mRecord);
				startService(intent);
				break;
		}
	}

	/**
	 * Fetches the server record for the user and video id. On code 1 the body is parsed into a
	 * Video and the share-to dialog opens; any other code shows the server's message. A request
	 * failure is rethrown into the same catch, and so is a response without the expected fields;
	 * both show a network-error toast.
	 */
	private void getVideoInfo(int videoId) {
		String url = String
				.format("http://www.videoshare.example/index.php?s=API/Video/getVideoDetailAPI&uid=%d&vid=%d",
						Preference.getUserId(this), videoId);
		Ion.with(this).load(url).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						try {
							if (e != null) {
								throw e;
							}
							Log.d(TAG, result.toString());
							int code = result.get("code").getAsInt();

							if (code == 1) {
								JsonObject bodyJsonObject = result
										.get("body").getAsJsonObject();
								Gson gson = new Gson();
								Video video = gson
										.fromJson(bodyJsonObject, Video.class);
								ShareUtil.showShareToDialog(getSupportFragmentManager(), video);
							} else {
								Toast.makeText(RecordActivity.this, result
										.get("message").getAsString(),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Toast.makeText(RecordActivity.this,
									R.string.network_error, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	/**
	 * Returns the current position in ms, or 0 while dragging. The bar is set to thousandths of
	 * the duration: 45000 of 180000 ms gives 250. A non-positive duration leaves the bar where it
	 * is.
	 */
	private int setProgress() {
		if (mVideoVv == null || mDragging) {
			return 0;
		}
		int position = mVideoVv.getCurrentPosition();
		int duration = mVideoVv.getDuration();
		if (mVideoTimeSb != null) {
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				mVideoTimeSb.setProgress((int) pos);
			}
		}

		if (mVideoCurrentTimeTv != null)
			mVideoCurrentTimeTv.setText(TextUtil.getReadableDuration(position));

		return position;
	}

	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; both setProgress and the handler
	 * loop check it.
	 */
	private boolean mDragging;

	/**
	 * Sending the message starts the progress loop, which keeps itself going only while the video
	 * is playing.
	 */
	private void startPlay() {
		mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_pause);
		mVideoVv.start();
		mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
	}

	/**
	 * Removing pending messages stops the loop at once instead of waiting for its playing check.
	 */
	private void pausePlay() {
		mVideoPlayPauseIv.setImageResource(R.drawable.ic_video_play);
		mVideoVv.pause();
		mHandler.removeMessages(MSG_SHOW_PROGRESS);
	}

	/**
	 * Applies the service's upload broadcasts to the progress panel; the panel's visibility stands
	 * for "this record is uploading".
	 */
	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The progress panel is shown only while this record is the one uploading.
			if (mUploadProgressRl.getVisibility() != View.VISIBLE) {
				return;
			}

			if (action.equals("com.oola.app.oola_broadcast_action_upload")) {
				// Progress is a fraction, clamped to 1. The size label is the record size times
				// the fraction, and the bar is driven in ten-thousandths: 0.375 sets 3750.
				double progress = intent.getExtras().getDouble("progress");

				if (progress > 1) {
					progress = 1;
				}

				long size = (long) (mRecord.getSize() * progress);
				String progessString = FileUtils.getReadableFileSize(size)
						+ "/" + FileUtils.getReadableFileSize(mRecord.getSize());
				mUploadSizeTv.setText(progessString);
				mUploadSpeedTv.setText("");
				mUploadPb.setProgress((int) (10000 * progress));
				mUploadPb.setVisibility(View.VISIBLE);
			} else if (action.equals("com.oola.app.oola_broadcast_action_done")) {
				mUploadPb.setProgress(0);
				mUploadSizeTv.setText("");
				mUploadSpeedTv.setText("");
				mUploadProgressRl.setVisibility(View.GONE);
                mUploadedToOolaIv.setVisibility(View.VISIBLE);
				mUploadOrCancelTv.setText(R.string.upload);
				mRecord.setOolaId(intent.getExtras().getInt("oola_video_id"));
			} else if (action
					.equals("com.oola.app.oola_broadcast_action_canceled")) {
				mUploadPb.setProgress(0);
				mUploadSizeTv.setText("");
				mUploadSpeedTv.setText("");
				mUploadProgressRl.setVisibility(View.GONE);
				mUploadOrCancelTv.setText(R.string.upload);
			} else if (action
					.equals("com.oola.app.oola_broadcast_action_error")) {
				mUploadPb.setProgress(0);
				mUploadSizeTv.setText("");
				mUploadSpeedTv.setText("");
				mUploadProgressRl.setVisibility(View.GONE);
				mUploadOrCancelTv.setText(R.string.upload);
			}
		}
	}

	/**
	 * Starts the SSO flow; its result comes back through onActivityResult to mSsoHandler.
	 */
	private void signInWithSinaWeibo() {
		WeiboAuth weiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"http://www.videoshare.example", "all");

		mSsoHandler = new SsoHandler(this, weiboAuth);
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {

				// On success, the uid, token and an absolute expiry are saved: expires_in "86400"
				// gives now + 86,400,000 ms.
				if (values.getString("uid") != null) {
					String id = values.getString("uid");
					String token = values.getString("access_token");
					String expiresIn = values.getString("expires_in");
					long expiresTime = System.currentTimeMillis()
							+ Long.parseLong(expiresIn) * 1000;

					Preference.saveSinaWeibo(RecordActivity.this, id, token,
							expiresTime);
				} else {
					Toast.makeText(RecordActivity.this,
							getString(R.string.bind_failed)
									+ getString(R.string.comma)
									+ getString(R.string.unknown_error),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Toast.makeText(RecordActivity.this,
						getString(R.string.bind_failed)
								+ getString(R.string.comma)
								+ e.getLocalizedMessage(), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(RecordActivity.this, R.string.cancel_bind,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
