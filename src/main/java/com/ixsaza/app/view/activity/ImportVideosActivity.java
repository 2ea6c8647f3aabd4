/*
 * Lists local .mp4 videos from the media store, lets the user mark the ones not yet imported, and
 * inserts the marked ones as Record rows through the record DAO. A CursorLoader queries external
 * video media. onLoadFinished keeps only files with a nonzero length and flags a video as imported
 * when the DAO already has its path. Row taps, selectAll and reserveSelect change the toImport
 * flag only on rows not yet imported. The import menu action runs an AsyncTask that shows a
 * progress dialog and imports each video in order. mImported then makes back and up return
 * RESULT_OK.
 */
package com.ixsaza.app.view.activity;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.LocalVideosListAdapter;
import com.ixsaza.app.model.LocalVideo;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.Resolution;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.fragment.ImportingVideosDialogFragment;
import com.ixsaza.app.view.fragment.ImportingVideosDialogFragment.OnCancelClickedListener;

import java.io.File;
import java.util.ArrayList;

public class ImportVideosActivity extends BaseActivity implements LoaderCallbacks<Cursor>,
		OnCancelClickedListener {

	private static final String TAG = "ImportVideosActivity";

	private ListView mLocalVideosLv;
	private Button mSelectAllBtn;
	private Button mReserveSelectBtn;

	private LocalVideosListAdapter mLocalVideosListAdapter;
	private ImportingVideosDialogFragment mImportingVideosDialogFragment;

	private AsyncImportVideos mAsyncImportVideos;

	/**
	 * Set after any video has been inserted; myFinish turns it into RESULT_OK so the caller can
	 * tell that records were added.
	 */
	private boolean mImported;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_import_videos);

		mLocalVideosLv = (ListView) findViewById(R.id.import_videos_lv);
		mSelectAllBtn = (Button) findViewById(R.id.import_videos_select_all_btn);
		mReserveSelectBtn = (Button) findViewById(R.id.import_videos_reserve_select_btn);

		mLocalVideosLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on rows already imported are ignored. notifyDataSetChanged redraws the row
				// with its new mark.
				LocalVideo localVideo = mLocalVideosListAdapter.getItem(position);
				if (!localVideo.isImported()) {
					localVideo.setToImport(!localVideo.isToImport());
					mLocalVideosListAdapter.notifyDataSetChanged();
				}
			}
		});
		mLocalVideosListAdapter = new LocalVideosListAdapter(this);
		mLocalVideosLv.setAdapter(mLocalVideosListAdapter);
		mSelectAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAll();
			}
		});
		mReserveSelectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reserveSelect();
			}
		});
		// Starts loader id 1 with this activity as the callbacks. The query is built in
		// onCreateLoader and the rows arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.import_local_videos, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_import:
			importVideos();
			break;
		case android.R.id.home:
			// Both up and back go through myFinish, so the result code is set before the activity
			// finishes.
			myFinish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		myFinish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { Video.Media._ID, Video.Media.DATA, Video.Media.DURATION,
				Video.Media.DATE_TAKEN };
		// The pattern "%mp4" matches any path ending in mp4, and the rows come newest first by
		// date taken.
		String selection = Video.Media.DATA + " LIKE?";
		String[] selectionArgs = { "%mp4" };
		return new CursorLoader(this, Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
				selectionArgs, Video.Media.DATE_TAKEN + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data != null && data.getCount() > 0) {
			ArrayList<LocalVideo> localVideos = new ArrayList<LocalVideo>();
			// Moves before the first row so the while loop visits every row, even if the cursor
			// was read before.
			data.moveToPosition(-1);
			while (data.moveToNext()) {
				long id = data.getLong(data.getColumnIndex(Video.Media._ID));
				String path = data.getString(data.getColumnIndex(Video.Media.DATA));
				long duration = data.getLong(data.getColumnIndex(Video.Media.DURATION));
				long dateTaken = data.getLong(data.getColumnIndex(Video.Media.DATE_TAKEN));
				LogUtil.log(3, TAG, path);
				// check the file exists and is not empty.
				File f = new File(path);
				// File.length() returns 0 for a missing file as well, so this drops both missing
				// and empty files.
				if (f.length() > 0) {
					LocalVideo localVideo = new LocalVideo();
					localVideo.setId(id);
					localVideo.setPath(path);
					localVideo.setDuration(duration);
					localVideo.setDateTaken(dateTaken);
					// One DAO lookup by path for each kept row, made on the thread that delivers
					// onLoadFinished.
					localVideo.setImported(DaoFactory.getRecordDao(this).isRecordExist(path));
					localVideos.add(localVideo);
				}
			}
			// Each load replaces the whole list instead of appending to it.
			mLocalVideosListAdapter.clear();
			mLocalVideosListAdapter.addAll(localVideos);
		} else if (!isFinishing()) {
			Toast.makeText(this, "没有本地视频", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void cancel() {
		if (mAsyncImportVideos != null) {
			mAsyncImportVideos.cancel(true);
		}
	}

	private void selectAll() {
		int count = mLocalVideosListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			LocalVideo localVideo = mLocalVideosListAdapter.getItem(i);
			if (!localVideo.isImported()) {
				localVideo.setToImport(true);
			}
		}
		mLocalVideosListAdapter.notifyDataSetChanged();
	}

	/**
	 * Inverts the mark on each row not yet imported; rows already imported keep their state.
	 */
	private void reserveSelect() {
		int count = mLocalVideosListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			LocalVideo localVideo = mLocalVideosListAdapter.getItem(i);
			if (!localVideo.isImported()) {
				localVideo.setToImport(!localVideo.isToImport());
			}
		}
		mLocalVideosListAdapter.notifyDataSetChanged();
	}

	/**
	 * Collects the marked rows in list order. If none are marked it shows a toast and starts no
	 * task.
	 */
	private void importVideos() {
		ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
		int count = mLocalVideosListAdapter.getCount();
		for (int i = 0; i < count; i++) {
			LocalVideo localVideo = mLocalVideosListAdapter.getItem(i);
			if (localVideo.isToImport()) {
				videos.add(localVideo);
			}
		}
		if (videos.size() > 0) {
			mAsyncImportVideos = new AsyncImportVideos(videos);
			mAsyncImportVideos.execute();
		} else {
			Toast.makeText(this, "请选择你要导入的视频", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog gets the full list in its arguments under "videos". setCancelable(false) blocks
	 * dismissal by back or an outside touch, and the task dismisses it when done.
	 */
	private void showImportingVideosDialog(ArrayList<LocalVideo> videos) {
		FragmentManager fm = getSupportFragmentManager();
		mImportingVideosDialogFragment = new ImportingVideosDialogFragment();
		mImportingVideosDialogFragment.setCancelable(false);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("videos", videos);
		mImportingVideosDialogFragment.setArguments(bundle);
		mImportingVideosDialogFragment.show(fm, "ImportingVideosDialog");
	}

	/**
	 * Runs on the background thread for one video. It builds a Record from facts about the file
	 * (absolute path, name without extension, MD5, size, last modified time), adds width, height
	 * and duration from the media metadata, and inserts it.
	 */
	private void importVideo(LocalVideo video) {
		File f = new File(video.getPath());

		Record record = new Record();
		record.setPath(f.getAbsolutePath());
		record.setName(FileUtils.getNameWithoutExtension(f.getName()));
		record.setMd5(FileUtils.fileToMD5(video.getPath()));
		record.setSize(f.length());
		record.setCreatedTime(f.lastModified());

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Any failure while reading metadata is caught and printed. Width, height and duration
		// then stay unset, and the record is still inserted.
		try {
			retriever.setDataSource(f.getAbsolutePath());
			String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// Width and height are joined as "WxH", for example "1280x720", and passed to
			// Resolution to parse.
			Resolution resolution = Resolution.getResolutionFromString(String.format("%sx%s",
					width, height));
			record.setWidth(resolution.width);
			record.setHeight(resolution.height);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			LogUtil.log(3, TAG, duration);
			// A null or non-numeric duration string throws NumberFormatException here; it is
			// caught so the remaining steps still run.
			try {
				record.setDuration(Long.parseLong(duration));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// release sits in finally so the retriever is freed on both the success and the
				// failure path.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		record.setOolaId(-1);
		record.setYoukuId("");
		record.setYoukuOolaId(-1);
		DaoFactory.getRecordDao(this).insertRecord(record);
		try {
			// Finds the adapter's entry for this video and flags it imported. An exception here is
			// printed and does not undo the insert above.
			mLocalVideosListAdapter.getItem(mLocalVideosListAdapter.getPosition(video)).setImported(
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mImported = true;
	}

	private void myFinish() {
		if (mImported) {
			setResult(RESULT_OK);
		}
		finish();
	}

	private class AsyncImportVideos extends AsyncTask<Void, Integer, Void> {

		private ArrayList<LocalVideo> mVideos;

		public AsyncImportVideos(ArrayList<LocalVideo> videos) {
			mVideos = videos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showImportingVideosDialog(mVideos);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Checks isCancelled before each video, so a video already in progress finishes.
			// Progress is the 1-based count done, for example 3 after the third video.
			for (int i = 0; i < mVideos.size() && !isCancelled(); i++) {
				importVideo(mVideos.get(i));
				publishProgress(i + 1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The value is a count of imported videos, not a percentage.
			mImportingVideosDialogFragment.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// dismissAllowingStateLoss avoids an exception if the activity has already saved its
			// state when the task ends.
			mImportingVideosDialogFragment.dismissAllowingStateLoss();
			mLocalVideosListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Redraws the rows so videos imported before cancellation show as imported.
			mLocalVideosListAdapter.notifyDataSetChanged();
		}

	}

}
