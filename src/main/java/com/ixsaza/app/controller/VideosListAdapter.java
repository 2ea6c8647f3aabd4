package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.ixsaza.app.model.Video;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.custom.DynamicHeightImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * One row per video: thumbnail with duration, title, uploader, game, upload time, views and
 * flowers. The hosts handle row clicks.
 */
public class VideosListAdapter extends ArrayAdapterCompat<Video> {

	private LayoutInflater mLayoutInflater;
	private DisplayImageOptions mThumbOptions;
	private ImageLoadingListener mAnimateFirstListener;

	public VideosListAdapter(Context context) {
		super(context, 0);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_video, parent, false);
			holder.thumbDhiv = (DynamicHeightImageView) convertView.findViewById(R.id.list_item_video_thumb_dhiv);
			holder.durationTv = (TextView) convertView.findViewById(R.id.list_item_video_duration_tv);
			holder.titleTv = (TextView) convertView.findViewById(R.id.list_item_video_title_tv);
			holder.uploadedTimeTv = (TextView) convertView.findViewById(R.id.list_item_video_uploaded_time_tv);
			holder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_video_user_nickname_tv);
			holder.gameNameTv = (TextView) convertView.findViewById(R.id.list_item_video_game_name_tv);
			holder.viewsCountTv = (TextView) convertView.findViewById(R.id.list_item_video_views_count_tv);
			holder.praisesCountTv = (TextView) convertView.findViewById(R.id.list_item_video_praises_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Video video = getItem(position);
		ImageLoader.getInstance().displayImage("http://www.videoplay.example" + video.getThumbUrl(),
				holder.thumbDhiv, mThumbOptions, mAnimateFirstListener);
		// Durations are in seconds, upload times in seconds since the epoch.
		holder.durationTv.setText(TextUtil.getReadableDuration(video.getDuration() * 1000));
		holder.titleTv.setText(video.getTitle());
		holder.uploadedTimeTv.setText(DateUtil.getReadableDateTime(video.getUploadedTime() * 1000L));
		holder.userNicknameTv.setText(video.getUserNickname());
		holder.gameNameTv.setText(video.getGameName());
		holder.viewsCountTv.setText(getContext().getString(R.string.popularity) + ":" + video.getViewsCount());
		holder.praisesCountTv.setText(getContext().getString(R.string.flower) + ":" + video.getPraisesCount());
		return convertView;
	}

	static class ViewHolder {
		DynamicHeightImageView thumbDhiv;
		TextView durationTv;
		TextView titleTv;
		TextView uploadedTimeTv;
		TextView userNicknameTv;
		TextView gameNameTv;
		TextView viewsCountTv;
		TextView praisesCountTv;
	}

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
}
