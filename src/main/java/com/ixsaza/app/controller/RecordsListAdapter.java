/*
 * Binds Record items into reusable list rows, caching child views in a ViewHolder kept as the
 * row's tag. Each row sizes its thumbnail from the record's height-to-width ratio. It then finds
 * the record's MediaStore id from its path: when the id is found, the thumbnail loads through
 * ImageLoader, and when it is not, the row stays black and a gallery scan is requested, so a later
 * rebind can find it. The rename icon opens RenameDialogFragment with the record's id and path,
 * which requires the adapter's Context to be an ActionBarActivity. Row ids are the record ids, and
 * getPositionForId maps an id back to a position.
 */
package com.ixsaza.app.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Record;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.custom.DynamicHeightImageView;
import com.ixsaza.app.view.fragment.RenameDialogFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecordsListAdapter extends ArrayAdapterCompat<Record> {

	private static final String TAG = RecordsListAdapter.class.getSimpleName();

	private ImageLoadingListener mAnimateFirstListener;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Used on every bind to look up the MediaStore id for a record's path.
	 */
	private ContentResolver mContentResolver;

	private DisplayImageOptions mThumbOptions;

	public RecordsListAdapter(Context context) {

		// The resource id passed is 0 because getView inflates list_item_record itself.
		super(context, 0);

		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		mAnimateFirstListener = new AnimateFirstDisplayListener();

		mContentResolver = context.getContentResolver();
	}

	/**
	 * Linear scan over the current items that returns the first position whose record id matches,
	 * or -1 when none does.
	 */
	public int getPositionForId(long id) {

		for (int i = 0; i < getCount(); i++) {
			if (id == getItem(i).getId()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		// Gives the list the record's own id rather than its position, matching the ids that
		// getPositionForId searches.
		return getItem(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_record, parent, false);
			viewHolder.thumbDhiv = (DynamicHeightImageView) convertView.findViewById(R.id.list_item_record_thumb_dhiv);
			viewHolder.durationTv = (TextView) convertView.findViewById(R.id.list_item_record_duration_tv);
			viewHolder.fileNameTv = (TextView) convertView.findViewById(R.id.list_item_record_file_name_tv);
			viewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_record_created_time_tv);
			viewHolder.fileSizeTv = (TextView) convertView.findViewById(R.id.list_item_record_file_size_tv);
			viewHolder.renameIv = (ImageView) convertView.findViewById(R.id.list_item_record_rename_iv);
			viewHolder.uploadTv = (TextView) convertView.findViewById(R.id.list_item_record_upload_tv);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Record record = getItem(position);

		// The ratio stays 1 when the width is 0 or negative, which avoids dividing by zero. For
		// example, 1080 wide by 1920 high gives 1.78 and the portrait width, while 1920 by 1080
		// gives 0.5625 and the landscape width.
		double ratio = 1;
		if (record.getWidth() > 0) {
			ratio = (double) record.getHeight() / record.getWidth();
		}
		ViewGroup.LayoutParams lp = viewHolder.thumbDhiv.getLayoutParams();
		// A ratio of exactly 1 is not greater than 1, so square videos use the landscape width.
		if (ratio > 1) {// 竖屏
			lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_record_width_v);
		} else {
			lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_record_width_h);
		}
		// The height is left as wrap content; the ratio is handed to setHeightRatio below.
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		viewHolder.thumbDhiv.setLayoutParams(lp);
		viewHolder.thumbDhiv.setHeightRatio(ratio);

		Uri baseUri = Uri.parse("content://media/external/video/media");
		// A result of -1 means the path was not found in the media store, so no thumbnail URI can
		// be built.
		long mediaId = FileUtils.getMediaIdForMedia(record.getPath(), mContentResolver);
		if (mediaId != -1) {
			String iconUri = Uri.withAppendedPath(baseUri, "" + mediaId).toString();
			ImageLoader.getInstance().displayImage(iconUri, viewHolder.thumbDhiv,
					mThumbOptions, mAnimateFirstListener);
		} else {
			// not in the media store yet: ask for a scan
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.thumbDhiv);
			// Cancelling first stops a load still pending from the row's previous item from
			// replacing this black placeholder later.
			viewHolder.thumbDhiv.setImageResource(android.R.color.black);
			// Because this runs on every bind that gets -1, the scan request repeats until the
			// lookup finds the file.
			FileUtils.galleryScanMedia(mContext, record.getPath());
		}

		viewHolder.durationTv.setText(TextUtil.getReadableDuration(record.getDuration()));
		viewHolder.fileNameTv.setText(record.getName());
		viewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(record.getCreatedTime()));
		viewHolder.fileSizeTv.setText(TextUtil.getReadableFileSize(record.getSize()));

		// A new listener is set on each bind, so a recycled row's icon opens the dialog for its
		// current position.
		viewHolder.renameIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRenameDialog(position);
			}
		});

		// The label shows the in-progress text while the record is uploading, otherwise the plain
		// upload text.
		viewHolder.uploadTv.setText(
				record.isUploading() ? R.string.upload_ing : R.string.upload);

		return convertView;
	}

	private void showRenameDialog(int position) {

		// The cast throws ClassCastException if the adapter was built with a Context that is not
		// an ActionBarActivity.
		FragmentManager manager = ((ActionBarActivity) mContext).getSupportFragmentManager();
		RenameDialogFragment dialog = new RenameDialogFragment();
		Bundle bundle = new Bundle();
		// The dialog receives the record under the keys "id" and "path", read from the item at the
		// clicked position.
		bundle.putLong("id", getItem(position).getId());
		bundle.putString("path", getItem(position).getPath());
		dialog.setArguments(bundle);
		dialog.show(manager, "RenameDialog");
	}

	/**
	 * Has its own static list, separate from the one in LocalVideosListAdapter, so a URI can still
	 * fade in once in each list.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Caches the row's child views so that rebinding a recycled row skips the lookups.
	 */
	static class ViewHolder {
		DynamicHeightImageView thumbDhiv;
		TextView durationTv;
		TextView fileNameTv;
		TextView createdTimeTv;
		TextView fileSizeTv;
		ImageView renameIv;
		TextView uploadTv;
	}

}
