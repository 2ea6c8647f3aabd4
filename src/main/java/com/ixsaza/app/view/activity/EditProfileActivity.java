/*
 * Shows a user's profile for editing and sends changes to the server through the IxsazaAPI
 * singleton, with the User passed in under the extra "user" as the state shared by every handler.
 * onCreate binds the views, fills them from mUser through setUserInfo and routes taps. Text fields
 * open sub-screens with request code 0, platform cells open a bind screen with request code 2,
 * gender and birthday use dialogs, and photo cells open context menus. Photos go from camera or
 * gallery through crop to uploadAvatar. Back and home both end in myFinish, which saves mUser and
 * returns it as the result.
 */
package com.ixsaza.app.view.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.EditUserPhotosGridAdapter;
import com.ixsaza.app.controller.SocialPlatformsGridAdapter;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.StarUtil;
import com.ixsaza.app.view.custom.WrapHeightGridView;
import com.ixsaza.app.view.fragment.SingleChoiceDialogFragment;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The parent supplies startCameraIntent, startGalleryIntent and the photoUri read in
 * onPhotoUriFound, which feed the crop flow. SelectionListener lets the gender dialog report its
 * choice through selectItem.
 */
public class EditProfileActivity extends CameraIntentHelperActivity implements View.OnClickListener,
		SingleChoiceDialogFragment.SelectionListener {

	private static final String TAG = EditProfileActivity.class.getSimpleName();

	/**
	 * Profile being edited, read from the launching intent. It must be present, because onCreate
	 * calls mUser.getPlatforms directly, and myFinish hands it back to the caller.
	 */
	private User mUser;

	private EditUserPhotosGridAdapter mEditUserPhotosGridAdapter;
	private SocialPlatformsGridAdapter mPlatformsGridAdapter;
	/**
	 * Grid index of the platform last tapped. The request-code-2 result replaces the cell at this
	 * index with the platform returned by the bind screen.
	 */
	private int mBindPosition;

	private WrapHeightGridView mPhotosWhgv;
	private TextView mOolaIdTv;
	private LinearLayout mNickNameLl;
	private TextView mNickNameTv;
	private LinearLayout mGenderLl;
	private TextView mGenderTv;
	private LinearLayout mAgeLl;
	private TextView mAgeTv;
	private LinearLayout mStarLl;
	private TextView mStarTv;
	private LinearLayout mSignatureLl;
	private TextView mSignatureTv;
	private LinearLayout mAreaLl;
	private TextView mAreaTv;
	private LinearLayout mJobLl;
	private TextView mJobTv;
	private LinearLayout mCompanyLl;
	private TextView mCompanyTv;
	private LinearLayout mHobbyLl;
	private TextView mHobbyTv;
	private LinearLayout mDescLl;
	private TextView mDescTv;

	/**
	 * mYear, mMonth and mDate hold the birthday as Calendar values, with the month 0-based. The
	 * value -1 means not loaded yet, so showEditBirthdayDialog seeds them from the stored birthday
	 * on first open and reuses the last picked date after that.
	 */
	private int mYear = -1;
	private int mMonth = -1;
	private int mDate = -1;

	/**
	 * Gender code picked in the dialog (1 or 0). It is only written to mUser and the view once
	 * update's callback reports success for "sex".
	 */
	private int mSelectedGender;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_edit_profile);
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			mUser = intent.getExtras().getParcelable("user");
		}
		mPhotosWhgv = (WrapHeightGridView) findViewById(R.id.edit_profile_avatar_photos_whgv);
		mOolaIdTv = (TextView) findViewById(R.id.edit_profile_oola_id_tv);
		mNickNameLl = (LinearLayout) findViewById(R.id.edit_profile_nickname_ll);
		mNickNameTv = (TextView) findViewById(R.id.edit_profile_nickname_tv);
		mGenderLl = (LinearLayout) findViewById(R.id.edit_profile_gender_ll);
		mGenderTv = (TextView) findViewById(R.id.edit_profile_gender_tv);
		mAgeLl = (LinearLayout) findViewById(R.id.edit_profile_age_ll);
		mAgeTv = (TextView) findViewById(R.id.edit_profile_age_tv);
		mStarLl = (LinearLayout) findViewById(R.id.edit_profile_constellation_ll);
		mStarTv = (TextView) findViewById(R.id.edit_profile_constellation_tv);
		mSignatureLl = (LinearLayout) findViewById(R.id.edit_profile_signature_ll);
		mSignatureTv = (TextView) findViewById(R.id.edit_profile_signature_tv);
		mAreaLl = (LinearLayout) findViewById(R.id.edit_profile_area_ll);
		mAreaTv = (TextView) findViewById(R.id.edit_profile_area_tv);
		mJobLl = (LinearLayout) findViewById(R.id.edit_profile_job_ll);
		mJobTv = (TextView) findViewById(R.id.edit_profile_job_tv);
		mCompanyLl = (LinearLayout) findViewById(R.id.edit_profile_company_ll);
		mCompanyTv = (TextView) findViewById(R.id.edit_profile_company_tv);
		mHobbyLl = (LinearLayout) findViewById(R.id.edit_profile_hobby_ll);
		mHobbyTv = (TextView) findViewById(R.id.edit_profile_hobby_tv);
		mDescLl = (LinearLayout) findViewById(R.id.edit_profile_description_ll);
		mDescTv = (TextView) findViewById(R.id.edit_profile_description_tv);
		// Registering the grid lets long presses open the menu that onCreateContextMenu builds.
		registerForContextMenu(mPhotosWhgv);
		mEditUserPhotosGridAdapter = new EditUserPhotosGridAdapter(this);
		mPhotosWhgv.setAdapter(mEditUserPhotosGridAdapter);
		mPhotosWhgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap opens the same context menu as a long press, so onCreateContextMenu
				// decides the options in both cases.
				parent.showContextMenuForChild(view);
			}
		});
		mPlatformsGridAdapter = new SocialPlatformsGridAdapter(this);
		// mUser must be set by this point, since the platform list is taken straight from it.
		mPlatformsGridAdapter.addAll(mUser.getPlatforms(this));
		WrapHeightGridView platformsWhgv = (WrapHeightGridView) findViewById(R.id.edit_profile_platforms_whgv);
		platformsWhgv.setAdapter(mPlatformsGridAdapter);
		platformsWhgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is stored before launching so the bind result can replace the right
				// cell when it comes back.
				mBindPosition = position;
				intentToBind(mPlatformsGridAdapter.getItem(position));
			}
		});
		mNickNameLl.setOnClickListener(this);
		mGenderLl.setOnClickListener(this);
		mAgeLl.setOnClickListener(this);
		mStarLl.setOnClickListener(this);
		mSignatureLl.setOnClickListener(this);
		mAreaLl.setOnClickListener(this);
		mJobLl.setOnClickListener(this);
		mCompanyLl.setOnClickListener(this);
		mHobbyLl.setOnClickListener(this);
		mDescLl.setOnClickListener(this);
		// Runs last because it fills views and the photo adapter, which must all exist first.
		setUserInfo();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home goes through myFinish just like onBackPressed, so the edited user is saved and returned
	 * whichever way the screen is left.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		switch (item.getItemId()) {
			case android.R.id.home:
				myFinish();
				isHandled = true;
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
				break;
		}
		return isHandled;
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.edit_profile_avatar_photos_whgv) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int type = mEditUserPhotosGridAdapter.getItemViewType(info.position);
			// view type 0 is a photo, any other type is the "add photo" cell
			if (type != 0) {
				menu.setHeaderTitle(R.string.add_photo);
				getMenuInflater().inflate(R.menu.edit_user_photo_add, menu);
			} else {
				// The current avatar (getAvatar() == 1) gets its own menu resource; deletePhoto
				// separately refuses to delete such a photo.
				if (mEditUserPhotosGridAdapter.getItem(info.position).getAvatar() == 1) {
					menu.setHeaderTitle(R.string.edit);
					getMenuInflater().inflate(R.menu.edit_user_photo_avatar, menu);
				} else {
					menu.setHeaderTitle(R.string.edit);
					getMenuInflater().inflate(R.menu.edit_user_photo, menu);
				}
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The grid position the menu was opened for; the camera and gallery actions ignore it.
		final int pos = info.position;
		switch (item.getItemId()) {
			case R.id.action_camera:
				startCameraIntent();
				break;
			case R.id.action_gallery:
				startGalleryIntent();
				break;
			case R.id.action_view:
				startPhotos(pos);
				break;
			case R.id.action_set_as_avatar:
				setAvatar(pos);
				break;
			case R.id.action_delete:
				deletePhoto(pos);
				break;
			default:
				isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	@Override public void onBackPressed() {
		myFinish();
	}

	/**
	 * Request codes: REQUEST_PICK comes back from the gallery and starts cropping; REQUEST_CROP
	 * carries the cropped file to uploadAvatar; 0 returns a key/value pair for setInfo; 2 returns
	 * a bound platform.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras;
		switch (requestCode) {
			case Crop.REQUEST_CROP:
				if (resultCode == RESULT_OK) {
					Uri croppedUri = Crop.getOutput(data);
					// The cropped URI is turned into a File because uploadAvatar checks that it
					// exists before sending it.
					File file = FileUtils.getFile(this, croppedUri);
					uploadAvatar(file);
				} else if (resultCode == Crop.RESULT_ERROR) {
					Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case Crop.REQUEST_PICK:
				if (resultCode == RESULT_OK) {
					beginCrop(data.getData());
				}
				break;
			case 0:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						extras = data.getExtras();
						if (extras != null) {
							String key = extras.getString("key");
							String value = extras.getString("value");
							setInfo(key, value);
						}
					}
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						extras = data.getExtras();
						if (extras != null) {
							SocialPlatform platform = extras.getParcelable("platform");
							// Removing and then inserting at the same index keeps the grid order;
							// after tapping position 2, the third cell is swapped for the returned
							// platform.
							mPlatformsGridAdapter.remove(mPlatformsGridAdapter.getItem(mBindPosition));
							mPlatformsGridAdapter.insert(platform, mBindPosition);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Age and constellation both open the birthday picker, because the constellation is derived
	 * from the date through StarUtil. The keys passed here ("like" for hobby, "remark" for
	 * description) are the same ones setInfo matches when the edit screen returns.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edit_profile_nickname_ll:
				intentToEditItem("nickname", mNickNameTv.getText().toString());
				break;
			case R.id.edit_profile_gender_ll:
				showEditGenderDialog();
				break;
			case R.id.edit_profile_age_ll:
				showEditBirthdayDialog();
				break;
			case R.id.edit_profile_constellation_ll:
				showEditBirthdayDialog();
				break;
			case R.id.edit_profile_signature_ll:
				intentToEditItem("signature", mSignatureTv.getText().toString());
				break;
			case R.id.edit_profile_area_ll:
				intentToEditArea();
				break;
			case R.id.edit_profile_job_ll:
				intentToEditItem("job", mJobTv.getText().toString());
				break;
			case R.id.edit_profile_company_ll:
				intentToEditItem("company", mCompanyTv.getText().toString());
				break;
			case R.id.edit_profile_hobby_ll:
				intentToEditItem("like", mHobbyTv.getText().toString());
				break;
			case R.id.edit_profile_description_ll:
				intentToEditItem("remark", mDescTv.getText().toString());
				break;
			default:
				break;
		}
	}

	/**
	 * Crops the picked image to a square of at most 360×360 in the cache file "cropped.jpeg",
	 * which each crop overwrites. The result arrives in onActivityResult as REQUEST_CROP.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped.jpeg"));
		new Crop(source).output(destination).asSquare().withMaxSize(360, 360).start(this);
	}

	@Override protected void onPhotoUriFound() {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped.jpeg"));
		// Same crop settings as beginCrop, applied to the camera photo URI set by the parent
		// class.
		new Crop(photoUri).output(destination).asSquare().withMaxSize(360, 360).start(this);
	}

	@Override protected void onPhotoUriNotFound() {
		super.onPhotoUriNotFound();
	}

	/**
	 * Single Choice Dialog Callback: Edit gender.
	 *
	 * @param position Which position has been selected?
	 */
	@Override public void selectItem(int position) {
		//0: male; 1: female.
		mSelectedGender = position == 0 ? 1 : 0;
		// Dialog position 0 sends "1" and position 1 sends "0", the reverse of
		// showEditGenderDialog's preselection mapping; for example, choosing the second item sends
		// "0" and stores 0 in mSelectedGender.
		update("sex", position == 0 ? "1" : "0");
	}

	private void startPhotos(int pos) {
		Intent intent = new Intent(this, PhotoViewActivity.class);
		// The cast needs mUser.getPhotos() to be an ArrayList at runtime, or it throws
		// ClassCastException. The viewer gets the whole list plus the tapped index.
		intent.putParcelableArrayListExtra("photos", (ArrayList<? extends Parcelable>) mUser.getPhotos());
		intent.putExtra("type", 0);
		intent.putExtra("pos", pos);
		startActivity(intent);
	}

	private void uploadAvatar(File file) {
		if (file.exists()) {
			IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
			// A result code of 1 means success. The body is then read as a JsonObject with
			// "img_url" and "img_id", which become a new Photo appended to the grid.
			api.uploadImg(mUser.getId(), file, new IxsazaResultListner() {
				@Override public void callBack(IxsazaResult<?> result) {
					if (result.getCode() == 1) {
						Toast.makeText(EditProfileActivity.this, "上传图片成功", Toast.LENGTH_LONG).show();
						Photo photo = new Photo();
						JsonObject maps = (JsonObject) result.getBody();
						photo.setUrl(maps.get("img_url").getAsString());
						photo.setId(maps.get("img_id").getAsInt());
						mEditUserPhotosGridAdapter.addPhoto(photo);
					} else {
						Toast.makeText(EditProfileActivity.this, "上传图片失败", Toast.LENGTH_LONG).show();
					}
				}

				@Override public void exception(Exception e) {
					Toast.makeText(EditProfileActivity.this, "上传图片异常", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			//crop photo failed
			Toast.makeText(this, R.string.crop_photo_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void setAvatar(final int pos) {
		final Photo photo = mEditUserPhotosGridAdapter.getItem(pos);
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// Only after the server accepts does the adapter mark the photo at pos as selected and
		// mUser take the new avatar URL; on failure the local state stays as it was.
		api.selectImg(mUser.getId(), photo.getId(), new IxsazaResultListner() {
			@Override public void callBack(IxsazaResult<?> result) {
				if (result.getCode() == 1) {
					Toast.makeText(EditProfileActivity.this, "设置头像成功", Toast.LENGTH_LONG).show();
					mEditUserPhotosGridAdapter.selectPhoto(pos);
					mEditUserPhotosGridAdapter.notifyDataSetChanged();
					// This runs before the next line changes mUser's avatar, so it removes the cached
					// copy of the previous avatar's URL. The image loader then has to fetch that
					// URL again instead of showing a stale image.
					ImageLoader.getInstance().getDiskCache().remove("http://www.game-portal.example" + mUser.getAvatar());
					mUser.setAvatar(photo.getUrl());
				} else {
					Toast.makeText(EditProfileActivity.this, "设置头像失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override public void exception(Exception e) {
				Toast.makeText(EditProfileActivity.this, "设置头像异常", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void deletePhoto(final int pos) {
		Photo photo = mEditUserPhotosGridAdapter.getItem(pos);
		// The avatar photo is rejected locally, before any request is made.
		if (photo.getAvatar() == 1) {
			Toast.makeText(this, "不能删除头像", Toast.LENGTH_LONG).show();
		} else {
			IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
			api.delImg(mUser.getId(), photo.getId(), new IxsazaResultListner() {
				@Override public void callBack(IxsazaResult<?> result) {
					if (result.getCode() == 1) {
						Toast.makeText(EditProfileActivity.this, "删除图片成功", Toast.LENGTH_LONG).show();
						// pos is the index captured when the menu opened; the callback removes
						// whatever sits at that index when the response arrives.
						mEditUserPhotosGridAdapter.deletePhoto(pos);
					} else {
						Toast.makeText(EditProfileActivity.this, "删除图片失败", Toast.LENGTH_LONG).show();
					}
				}

				@Override public void exception(Exception e) {
					Toast.makeText(EditProfileActivity.this, "删除图片异常", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Updates both the model field and its view for a returned key. Keys that match no branch are
	 * ignored. Nothing is sent to the server here.
	 */
	private void setInfo(String key, String value) {
		if (key.equals("nickname")) {
			mUser.setNickname(value);
			mNickNameTv.setText(value);
		} else if (key.equals("signature")) {
			mUser.setSignature(value);
			mSignatureTv.setText(value);
		} else if (key.equals("address")) {
			mUser.setArea(value);
			mAreaTv.setText(value);
		} else if (key.equals("job")) {
			mUser.setJob(value);
			mJobTv.setText(value);
		} else if (key.equals("company")) {
			mUser.setCompany(value);
			mCompanyTv.setText(value);
		} else if (key.equals("like")) {
			mUser.setHobby(value);
			mHobbyTv.setText(value);
		} else if (key.equals("remark")) {
			mUser.setDescription(value);
			mDescTv.setText(value);
		}
	}

	private void setUserInfo() {
		mNickNameTv.setText(mUser.getNickname());
		setUserGender(mUser.getGender());
		mOolaIdTv.setText(mUser.getOolaId());
		// String.valueOf is needed because TextView.setText(int) would treat the age as a string
		// resource id.
		mAgeTv.setText(String.valueOf(mUser.getAge()));
		mStarTv.setText(mUser.getStar());
		mSignatureTv.setText(mUser.getSignature());
		mAreaTv.setText(mUser.getArea());
		mJobTv.setText(mUser.getJob());
		mCompanyTv.setText(mUser.getCompany());
		mHobbyTv.setText(mUser.getHobby());
		mDescTv.setText(mUser.getDescription());
		mEditUserPhotosGridAdapter.setmPhotos(mUser.getPhotos());
	}

	private void setUserGender(int gender) {
		// Code 1 shows the male label; every other value shows the female label.
		mGenderTv.setText(getString(gender == 1 ? R.string.gender_male : R.string.gender_female));
	}

	private void showEditGenderDialog() {
		String[] genders = getResources().getStringArray(R.array.genders);
		FragmentManager fm = getSupportFragmentManager();
		SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.select_gender));
		bundle.putStringArray("items", genders);
		// Code 1 preselects the first entry and any other code the second, so R.array.genders must
		// list male first.
		if (mUser.getGender() == 1) {
			bundle.putInt("selected", 0);
		} else {
			bundle.putInt("selected", 1);
		}
		fragment.setArguments(bundle);
		fragment.show(fm, "EditGenderDialog");
	}

	private void showEditBirthdayDialog() {
		// The baseline birthday comes from the stored preference user, not mUser. The dismiss
		// listener compares against this same string to decide whether to send an update.
		final String birthday = Preference.getUser(this).getBirthday();
		if (mYear == -1 || mMonth == -1 || mDate == -1) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateUtil.getDate(birthday));
			mYear = calendar.get(Calendar.YEAR);
			mMonth = calendar.get(Calendar.MONTH);
			mDate = calendar.get(Calendar.DATE);
		}
		DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
				// Years fewer than 3 before the current year are rejected and the fields keep
				// their old values; if the current year is Y, Y-2 is refused and Y-3 is accepted.
				if (Calendar.getInstance().get(Calendar.YEAR) - year < 3) {
					Toast.makeText(EditProfileActivity.this, "你选择的日期是不合法的", Toast.LENGTH_SHORT).show();
				} else {
					mYear = year;
					mMonth = monthOfYear;
					mDate = dayOfMonth;
					// Age is the year difference minus one if the birthday has not come yet this
					// year. Both months are 0-based, so they compare directly. With today as month
					// 4, day 10: a birth month of 6 subtracts one, and month 4, day 10 does not.
					int age = Calendar.getInstance().get(Calendar.YEAR) - mYear;
					int month = Calendar.getInstance().get(Calendar.MONTH);
					int day = Calendar.getInstance().get(Calendar.DATE);
					// birthday not reached yet this year
					if (mMonth > month) {
						age -= 1;
					} else if (mMonth == month) {
						if (mDate > day) {
							age -= 1;
						}
					}
					mAgeTv.setText("" + age);
				}
			}
		}, mYear, mMonth, mDate);
		d.show();
		// Runs on any dismissal, including cancel. It rebuilds an unpadded "year-month-day" with
		// month+1, so month 0, day 5 gives "...-1-5". An update is sent only if that string
		// differs from the stored birthday text.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialogInterface) {
				if (!((mYear + "-" + (mMonth + 1) + "-" + mDate).equals(birthday))) {
					String date = mYear + "-" + (mMonth + 1) + "-" + mDate;
					update("birthday", date);
					// The constellation is recomputed from the new date and shown right away,
					// independent of the server response.
					String star = StarUtil.getStar(date);
					mStarTv.setText(star);
					mUser.setStar(star);
				}
			}
		});
	}

	/**
	 * Sends a one-key JSON body, e.g. {"sex":"1"}, for the user id held in Preference. Any result
	 * code other than 1 shows the server's message.
	 */
	private void update(final String key, final String value) {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		JSONObject json = new JSONObject();
		try {
			json.put(key, value);
		} catch (Exception ignored) {
		}
		api.updateUserInfo(Preference.getUserId(this), json.toString(), new IxsazaResultListner() {
			@Override public void callBack(IxsazaResult<?> result) {
				if (result.getCode() == 1) {
					// "sex" and "birthday" are applied to mUser on success. The other keys already
					// updated the UI before the call.
					if (key.equals("sex")) {
						mUser.setGender(mSelectedGender);
						setUserGender(mSelectedGender);
					} else if (key.equals("birthday")) {
						mUser.setBirthday(value);
						// The age is read back from the label that onDateSet filled, so this
						// relies on that text being a plain integer.
						mUser.setAge(Integer.parseInt(mAgeTv.getText().toString()));
					}
				} else {
					Toast.makeText(EditProfileActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			@Override public void exception(Exception e) {
				Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void intentToEditItem(String key, String value) {
		Intent intent = new Intent(this, EditProfileItemActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		// Request code 0 is shared with the area editor; onActivityResult tells them apart only by
		// the returned key.
		startActivityForResult(intent, 0);
	}

	private void intentToEditArea() {
		Intent intent = new Intent(this, EditAreaActivity.class);
		startActivityForResult(intent, 0);
	}

	private void intentToBind(SocialPlatform platform) {
		Intent intent = new Intent(this, BindActivity.class);
		intent.putExtra("platform", platform);
		startActivityForResult(intent, 2);
	}

	/**
	 * Persists mUser under the current user type, then returns it under "user", the same extra
	 * name onCreate reads, so the caller receives the edited profile.
	 */
	private void myFinish() {
		Preference.saveUser(this, Preference.getUserType(this), mUser);
		Intent intent = new Intent();
		intent.putExtra("user", mUser);
		setResult(RESULT_OK, intent);
		finish();
	}

}
