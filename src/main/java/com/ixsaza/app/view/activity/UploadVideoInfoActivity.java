/*
 * Collects a title, game, tags and description for a video upload and hands them back to the
 * calling screen as a result, without uploading anything itself. The caller supplies a "type" that
 * picks the action bar title, plus an optional "record" whose name pre-fills the title. The game
 * is chosen in SelectGameActivity under request code 0. done() tidies the tags and checks the
 * fields in order, showing the first failure as a toast. When every check passes it returns
 * RESULT_OK with the type and an UploadVideoInfo.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.UploadVideoInfo;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.ValidUtil;

public class UploadVideoInfoActivity extends BaseActivity {
	private static final String TAG = "UploadVideoInfoActivity";

	private TextView mDoneTv;
	private EditText mTitleEt;
	private EditText mTagsEt;

	private TextView mGameTv;
	private Game mSelectedGame;

	private EditText mDescriptionEt;

	private int mType;
	private Record mRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_upload_info);

		Intent i = getIntent();
		if (i.getExtras() != null) {
			// Without extras mType stays 0, matching no case below, and mRecord stays null so the
			// title starts empty.
			mType = i.getExtras().getInt("type");
			mRecord = i.getExtras().getParcelable("record");
		}

		switch (mType) {
			case 1:
				getSupportActionBar().setTitle(R.string.action_upload_to_oola);
				break;

			case 2:
				getSupportActionBar().setTitle(R.string.action_upload_to_youku);
				break;
			case 3:
				getSupportActionBar().setTitle(R.string.action_upload_to_iqiyi);
			default:
				break;
		}

		mTitleEt = (EditText) findViewById(R.id.upload_info_title_et);
		mGameTv = (TextView) findViewById(R.id.upload_info_game_tv);
		mTagsEt = (EditText) findViewById(R.id.upload_info_tags_et);
		mDescriptionEt = (EditText) findViewById(R.id.upload_info_description_et);
		mDoneTv = (TextView) findViewById(R.id.upload_info_done_tv);

		if (mRecord != null && mRecord.getName() != null) {
			mTitleEt.setText(mRecord.getName());
			// Places the cursor after the pre-filled title.
			mTitleEt.setSelection(mRecord.getName().length());
		}

		mGameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				intentToSelectGame();
			}
		});

		mDescriptionEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The Done key on the description field submits the form the same way as the done
				// button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					done();
					return true;
				}
				return false;
			}
		});

		mDoneTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				done();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				// A game is taken only when selection returned OK with data; its name replaces the
				// placeholder text and the colour changes to the normal text colour.
				if (resultCode == RESULT_OK && data != null) {
					mSelectedGame = data.getExtras().getParcelable("game");
					mGameTv.setText(mSelectedGame.getName());
					mGameTv.setTextColor(getResources().getColor(R.color.gray_3b3a));
				}
				break;
		}
	}

	private void intentToSelectGame() {
		Intent i = new Intent(this, SelectGameActivity.class);
		startActivityForResult(i, 0);
	}

	private void done() {
		String title = mTitleEt.getText().toString().trim();
		String tags = mTagsEt.getText().toString().trim();
		LogUtil.log(Log.DEBUG, TAG, "=" + tags + "=");
		// At most one leading and one trailing separator is removed for each of the ASCII and
		// full-width commas, then spaces are trimmed, e.g. " ，a,b, " becomes "，a,b," after trim,
		// "a,b," after the leading full-width comma, and "a,b".
		if (tags.startsWith(",")) {
			tags = tags.substring(1);
		}
		if (tags.startsWith("，")) {
			tags = tags.substring(1);
		}
		if (tags.endsWith(",")) {
			tags = tags.substring(0, tags.length() - 1);
		}
		if (tags.endsWith("，")) {
			tags = tags.substring(0, tags.length() - 1);
		}
		tags = tags.trim();
		LogUtil.log(Log.DEBUG, TAG, "=" + tags + "=");
		String description = mDescriptionEt.getText().toString().trim();

		// Each validator returns an error message or null when valid, and a failing one is called
		// again for the toast. Checks run as title, game, tags, description, and only the first
		// failure is shown.
		if (ValidUtil.isUploadVideoTitleValid(this, title) != null) {
			Toast.makeText(this, ValidUtil.isUploadVideoTitleValid(this, title), Toast.LENGTH_SHORT).show();
		} else if (mSelectedGame == null) {
			Toast.makeText(this, R.string.upload_video_game_blank, Toast.LENGTH_SHORT).show();
		} else if (ValidUtil.isUploadVideoTagsValid(this, tags) != null) {
			Toast.makeText(this, ValidUtil.isUploadVideoTagsValid(this, tags), Toast.LENGTH_SHORT).show();
		} else if (ValidUtil.isUploadVideoDescriptionValid(this, description) != null) {
			Toast.makeText(this, ValidUtil.isUploadVideoDescriptionValid(this, description), Toast.LENGTH_SHORT).show();
		} else {
			final UploadVideoInfo uploadVideoInfo = new UploadVideoInfo();
			uploadVideoInfo.setTitle(title);
			uploadVideoInfo.setGame(mSelectedGame);
			uploadVideoInfo.setTags(tags);
			uploadVideoInfo.setDescription(description);

			done(mType, uploadVideoInfo);
		}
	}

	/**
	 * Returns "type" and "upload_video_info" to the caller with RESULT_OK and closes the screen.
	 */
	private void done(int type, UploadVideoInfo uploadVideoInfo) {
		Intent i = new Intent();
		i.putExtra("type", type);
		i.putExtra("upload_video_info", uploadVideoInfo);
		setResult(RESULT_OK, i);
		finish();
	}
}
