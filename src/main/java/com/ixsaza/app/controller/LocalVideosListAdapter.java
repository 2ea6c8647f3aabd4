/*
 * Binds LocalVideo items into reusable list rows, caching each row's child views in a ViewHolder
 * stored as the row's tag. Each row asks the shared ImageLoader for a thumbnail at the MediaStore
 * video URI built from the item's id, with a black placeholder and memory and disk caching. A
 * static list in AnimateFirstDisplayListener lets each URI fade in only the first time it loads.
 * The text fields show duration, file name without extension and date taken. Either an imported
 * label or a to-import indicator is shown, depending on the item's flags.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.ixsaza.app.model.LocalVideo;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.custom.DynamicHeightImageView;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LocalVideosListAdapter extends ArrayAdapterCompat<LocalVideo> {

	private static final String TAG = LocalVideosListAdapter.class.getSimpleName();

	/**
	 * Fades a thumbnail in on its first successful load; the one instance is passed with every
	 * displayImage call.
	 */
	private ImageLoadingListener mAnimateFirstListener;

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	/**
	 * Built once and reused for every row, so all thumbnails share the same placeholder and
	 * caching settings.
	 */
	private DisplayImageOptions mThumbOptions;

	public LocalVideosListAdapter(Context context) {

		// The resource id passed is 0 because getView inflates list_item_local_video itself.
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
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so one is inflated and its
		// children are looked up once; attachToRoot is false because the ListView adds the row
		// itself.
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_local_video, parent, false);
			viewHolder.thumbDhiv = (DynamicHeightImageView) convertView.findViewById(R.id.list_item_local_video_thumb_dhiv);
			viewHolder.durationTv = (TextView) convertView.findViewById(R.id.list_item_local_video_duration_tv);
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.list_item_local_video_name_tv);
			viewHolder.timeTv = (TextView) convertView.findViewById(R.id.list_item_local_video_time_tv);
			viewHolder.importedTv = (TextView) convertView.findViewById(R.id.list_item_local_video_imported_tv);
			viewHolder.toImportIv = (ImageView) convertView.findViewById(R.id.list_item_local_video_to_import_iv);
			convertView.setTag(viewHolder);

		} else {
			// A recycled row already carries its holder, so no findViewById calls are repeated.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		LocalVideo localVideo = getItem(position);

		Uri baseUri = Uri.parse("content://media/external/video/media");
		String iconUri = Uri.withAppendedPath(baseUri, "" + localVideo.getId()).toString();
		ImageLoader.getInstance().displayImage(iconUri, viewHolder.thumbDhiv,
				mThumbOptions, mAnimateFirstListener);

		viewHolder.durationTv.setText(TextUtil.getReadableDuration(localVideo.getDuration()));

		File file = new File(localVideo.getPath());
		viewHolder.nameTv.setText(FileUtils.getNameWithoutExtension(file.getName()));
		viewHolder.timeTv.setText(DateUtil.getReadableDateTime(localVideo.getDateTaken()));
		// Both branches set the visibility of both views, because a recycled row may still show
		// the state of the item it held before.
		if (localVideo.isImported()) {
			// 已导入
			viewHolder.importedTv.setVisibility(View.VISIBLE);
			viewHolder.toImportIv.setVisibility(View.GONE);
		} else {
			// 没有导入
			viewHolder.importedTv.setVisibility(View.GONE);
			viewHolder.toImportIv.setVisibility(View.VISIBLE);
			// A video marked for import shows the green colour resource; otherwise the unchecked
			// checkbox drawable is shown.
			viewHolder.toImportIv.setImageResource(
					localVideo.isToImport() ? R.color.app_green : R.drawable.cb_not_check);
		}

		return convertView;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Shared by every listener of this class and synchronized, because the check and the add
		 * below run from loader callbacks.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap means there is nothing to animate, and its URI is not recorded.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI is recorded only after its first fade, so later loads of the same URI
				// appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds the row's child views so rebinding a recycled row skips the view lookups.
	 */
	static class ViewHolder {
		DynamicHeightImageView thumbDhiv;
		TextView durationTv;
		TextView nameTv;
		TextView timeTv;
		TextView importedTv;// 已导入
		ImageView toImportIv;// 准备导入的复选框（没有被导入时才会显示）
	}

}
