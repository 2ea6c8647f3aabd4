/*
 * Binds Video items to grid cells showing a thumbnail, a readable duration, the title, the
 * uploader's avatar and nickname, and a popularity line from the view count. getView reuses cells
 * through a ViewHolder kept in the view's tag and loads both images through the shared ImageLoader
 * with separate options. It wires two taps: the avatar opens the uploader's page and the whole
 * cell opens the video screen. Both handlers capture the Video bound in that call and are replaced
 * on every bind.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.activity.Video1Activity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VideosGridAdapter extends ArrayAdapterCompat<Video> {

	private static final String TAG = VideosGridAdapter.class.getSimpleName();

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageLoadingListener mAnimateFirstListener;
	private DisplayImageOptions mThumbOptions;
	private DisplayImageOptions mAvatarOptions;

	public VideosGridAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		// Thumbnails show plain black while loading, for empty URIs and on failure, and are drawn
		// without rounding.
		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		mAvatarOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(
						new RoundedBitmapDisplayer(mContext
								.getResources()
								.getDimensionPixelSize(
										R.dimen.list_item_hot_user_avatar_corner_size)))
				.build();
		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.grid_item_video,
					parent, false);
			holder.thumbDhiv = (ImageView) convertView
					.findViewById(R.id.grid_item_video_thumb_dhiv);
			holder.durationTv = (TextView) convertView
					.findViewById(R.id.grid_item_video_duration_tv);
			holder.titleTv = (TextView) convertView
					.findViewById(R.id.grid_item_video_title_tv);
			holder.userAvatarIv = (ImageView) convertView
					.findViewById(R.id.grid_item_video_user_avatar_iv);
			holder.userNameTv = (TextView) convertView
					.findViewById(R.id.grid_item_video_user_name_tv);
			holder.playsCountTv = (TextView) convertView
					.findViewById(R.id.grid_item_video_plays_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Video video = getItem(position);
		// The thumbnail value is treated as a path and appended to the site host in every case,
		// unlike the avatar, which is checked for http: or https: first.
		ImageLoader.getInstance().displayImage(
				"http://www.videoplay.example" + video.getThumbUrl(),
				holder.thumbDhiv, mThumbOptions, mAnimateFirstListener);
		// Duration is stored in seconds and multiplied into milliseconds; for example, 90 becomes
		// 90000 before TextUtil.getReadableDuration formats it.
		holder.durationTv.setText(TextUtil.getReadableDuration(video
				.getDuration() * 1000));
		holder.titleTv.setText(video.getTitle());

		// Same fixed drawable fallback and "http:"/"https:" rule as the user list avatar.
		String imageUrl = "drawable://" + R.drawable.default_avatar_round_medium;
		if (video.getUserAvatarUrl() != null
				&& !video.getUserAvatarUrl().isEmpty()) {
			if (video.getUserAvatarUrl().startsWith("http:") || video.getUserAvatarUrl().startsWith("https:")) {
				imageUrl = video.getUserAvatarUrl();
			} else {
				imageUrl = "http://www.videoplay.example"
						+ video.getUserAvatarUrl();
			}
		}
		ImageLoader.getInstance().displayImage(imageUrl,
				holder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);

		holder.userNameTv.setText(video.getUserNickname());
		holder.playsCountTv.setText(mContext
				.getString(R.string.popularity)
				+ ":" + video.getViewsCount());

		// The handlers use the video captured for this bind. Setting them on every call keeps a
		// recycled cell from opening the previous item.
		holder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideosGridAdapter.this.intentToUser(video.getVideoUser());
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideosGridAdapter.this.intentToVideo(video);
			}
		});
		return convertView;
	}

	private void intentToUser(User user) {
		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("user", user);
		mContext.startActivity(intent);
	}

	/**
	 * Passes the Video under the key "video" for Video1Activity. This putExtra call needs Video to
	 * be Serializable or Parcelable.
	 */
	private void intentToVideo(Video video) {
		Intent intent = new Intent(mContext, Video1Activity.class);
		intent.putExtra("video", video);
		mContext.startActivity(intent);
	}

	static class ViewHolder {
		ImageView thumbDhiv;
		TextView durationTv;
		TextView titleTv;
		ImageView userAvatarIv;
		TextView userNameTv;
		TextView playsCountTv;
	}

	/**
	 * Fades each URI in once per process over 500 ms. The static list is shared by every grid
	 * adapter instance, and thumbnails and avatars both pass through it, so each URI animates only
	 * on its first completed load.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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
