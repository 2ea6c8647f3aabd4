/*
 * Shows videos two per row: the flat video list is split into pairs, and each row inflates one
 * layout with two cells bound to one pair. getCount and getItem define the pairing. getView binds
 * the thumbnail, duration, title, uploader avatar and nickname, and view count, and wires taps to
 * open a video screen or a user screen. clear and addAll replace or extend the backing list and
 * ask the list to redraw. Images load through the shared ImageLoader with per-kind options, and
 * one shared listener fades each image in only the first time its address finishes loading.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.activity.Video1Activity;
import com.ixsaza.app.view.custom.DynamicHeightImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CategoryVideosListGridAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Flat backing list in arrival order; row n shows entries 2n and 2n+1.
	 */
	private ArrayList<Video> mVideos;

	/**
	 * Thumbnail options show black while loading, for an empty address and on failure, and cache
	 * in memory and on disk.
	 */
	private DisplayImageOptions mThumbOptions;
	/**
	 * Avatar options use the small round default avatar for all three placeholder cases, and round
	 * the corners by a dimension resource.
	 */
	private DisplayImageOptions mAvatarOptions;
	/**
	 * One listener instance is reused for every load from this adapter; its record of shown
	 * addresses is static, so all adapters share it.
	 */
	private ImageLoadingListener mAnimateFirstListener;

	public CategoryVideosListGridAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true).build();
		mAvatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar_round_small)
				.showImageForEmptyUri(R.drawable.default_avatar_round_small)
				.showImageOnFail(R.drawable.default_avatar_round_small)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(mContext.getResources().getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
				.build();
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		mVideos = new ArrayList<Video>();
	}

	/**
	 * Counts videos, whereas getCount counts rows.
	 */
	public int getVideosCount() {
		return mVideos.size();
	}

	@Override
	public int getCount() {
		// Rows are pairs, rounded up so an odd last video still gets a row: 5 videos give
		// ceil(2.5) = 3 rows, 4 give 2, and 0 give 0.
		int count = (int) Math.ceil(mVideos.size() / 2.0);
		LogUtil.log(3, "=============", "============" + mVideos.size() + "=" + count);
		return count;
	}

	@Override
	public List<Video> getItem(int position) {
		List<Video> videos = new ArrayList<Video>();
		// The first cell is always present for a valid row, so row 2 reads index 4.
		videos.add(mVideos.get(position * 2));
		// The second cell is added only if its index exists and its id is positive; with 5 videos,
		// row 2 asks for index 5, which is out of range, so that row holds one video. A video with
		// id 0 or below in a second slot is left out the same way, and its cell is hidden.
		if (position * 2 + 1 < mVideos.size() && mVideos.get(position * 2 + 1).getId() > 0) {
			videos.add(mVideos.get(position * 2 + 1));
		}
		return videos;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: the holder caches the view lookups once per inflated row, and every
		// field and listener below is set again on each bind, so a reused row keeps none of the
		// previous pair's data or click targets.
		if (convertView == null) {
			// init
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_grid_item_video, parent, false);
			holder.rl1 = (RelativeLayout) convertView.findViewById(R.id.list_grid_item_video_rl1);
			holder.thumbDhiv1 = (DynamicHeightImageView) convertView.findViewById(R.id.list_grid_item_video_thumb_dhiv1);
			holder.durationTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_duration_tv1);
			holder.titleTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_title_tv1);
			holder.userAvatarIv1 = (ImageView) convertView.findViewById(R.id.list_grid_item_video_user_avatar_iv1);
			holder.userNicknameTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_user_name_tv1);
			holder.playsCountTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_plays_count_tv1);
			holder.rl2 = (RelativeLayout) convertView.findViewById(R.id.list_grid_item_video_rl2);
			holder.thumbDhiv2 = (DynamicHeightImageView) convertView.findViewById(R.id.list_grid_item_video_thumb_dhiv2);
			holder.durationTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_duration_tv2);
			holder.titleTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_title_tv2);
			holder.userAvatarIv2 = (ImageView) convertView.findViewById(R.id.list_grid_item_video_user_avatar_iv2);
			holder.userNicknameTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_user_name_tv2);
			holder.playsCountTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_plays_count_tv2);
			holder.v2 = convertView.findViewById(R.id.list_grid_item_video_v2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// setData
		List<Video> viedos = getItem(position);
		{
			// Final so the listeners capture the video bound now. The duration is scaled by 1000
			// before formatting, and the view count gets the popularity label and a colon in
			// front.
			final Video video = viedos.get(0);
			// thumb
			ImageLoader.getInstance().displayImage("http://www.gamevideos.example" + video.getThumbUrl(), holder.thumbDhiv1, mThumbOptions, mAnimateFirstListener);
			// duration
			holder.durationTv1.setText(TextUtil.getReadableDuration(video.getDuration() * 1000));
			// title
			holder.titleTv1.setText(video.getTitle());
			// user
			String avatarUrl = video.getUserAvatarUrl() == null || video.getUserAvatarUrl().startsWith("http:") || video.getUserAvatarUrl().startsWith("https:") ? video.getUserAvatarUrl() : "http://www.gamevideos.example" + video.getUserAvatarUrl();
			// A value starting with "http:" or "https:" is used as it is, a missing one stays empty;
			// any other value is treated as a path on the site host.
			ImageLoader.getInstance().displayImage(avatarUrl, holder.userAvatarIv1, mAvatarOptions, mAnimateFirstListener);
			// Both the avatar and the nickname open the uploader's screen through getVideoUser.
			holder.userAvatarIv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intentToUser(video.getVideoUser());
				}
			});
			holder.userNicknameTv1.setText(video.getUserNickname());
			holder.userNicknameTv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					intentToUser(video.getVideoUser());
				}
			});
			// viewsCount
			holder.playsCountTv1.setText(mContext.getString(R.string.popularity) + ":" + video.getViewsCount());
			// click
			holder.rl1.setOnClickListener(new View.OnClickListener() {
				// Tapping anywhere else in the first cell opens the video itself.
				@Override
				public void onClick(View v) {
					intentToVideo(video);
				}
			});
		}
		// A one-video row hides the second cell and shows v2 in its place; both visibilities are
		// set on every bind because a recycled row may have held two videos before.
		if (viedos.size() == 2) {
			final Video video = viedos.get(1);
			holder.rl2.setVisibility(View.VISIBLE);
			holder.v2.setVisibility(View.GONE);
			// thumb
			ImageLoader.getInstance().displayImage("http://www.gamevideos.example" + video.getThumbUrl(), holder.thumbDhiv2, mThumbOptions, mAnimateFirstListener);
			// duration
			holder.durationTv2.setText(TextUtil.getReadableDuration(video.getDuration() * 1000));
			// title
			holder.titleTv2.setText(video.getTitle());
			// user
			String avatarUrl = video.getUserAvatarUrl() == null || video.getUserAvatarUrl().startsWith("http:") || video.getUserAvatarUrl().startsWith("https:") ? video.getUserAvatarUrl() : "http://www.gamevideos.example" + video.getUserAvatarUrl();
			ImageLoader.getInstance().displayImage(avatarUrl, holder.userAvatarIv2, mAvatarOptions, mAnimateFirstListener);
			holder.userAvatarIv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intentToUser(video.getVideoUser());
				}
			});
			holder.userNicknameTv2.setText(video.getUserNickname());
			holder.userNicknameTv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					intentToUser(video.getVideoUser());
				}
			});
			// viewsCount
			holder.playsCountTv2.setText(mContext.getString(R.string.popularity) + ":" + video.getViewsCount());
			// click
			holder.rl2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intentToVideo(video);
				}
			});
		} else {
			holder.rl2.setVisibility(View.GONE);
			holder.v2.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * After this, getCount returns 0 until videos are added again.
	 */
	public void clear() {
		mVideos.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends after the existing videos, so an odd count before the call shifts the pairing: with
	 * 3 videos, the first new one fills the empty second cell of the old last row.
	 */
	public void addAll(List<Video> object) {
		mVideos.addAll(object);
		notifyDataSetChanged();
	}

	/**
	 * Passes the whole Video under the key "video"; putExtra accepts it only because Video is
	 * Parcelable or Serializable.
	 */
	private void intentToVideo(Video video) {
		Intent intent = new Intent(mContext, Video1Activity.class);
		intent.putExtra("video", video);
		mContext.startActivity(intent);
	}

	/**
	 * Same pattern for the uploader, under the key "user".
	 */
	private void intentToUser(User user) {
		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("user", user);
		mContext.startActivity(intent);
	}

	/**
	 * Fades a loaded image in over 500 ms the first time its address completes; later completions
	 * of the same address, such as cache hits after scrolling, show with no fade.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized so that every instance shares one record; entries are only
		 * added, so the list grows by one for each distinct address.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves the view alone and does not mark the address as shown.
			if (loadedImage != null) {
				// The cast holds for all four load calls above, each of which passes an ImageView.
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
	 * Views of both cells of a row; v2 is the filler shown when the row has only one video.
	 */
	static class ViewHolder {
		RelativeLayout rl1;
		ImageView thumbDhiv1;
		TextView durationTv1;
		TextView titleTv1;
		ImageView userAvatarIv1;
		TextView userNicknameTv1;
		TextView playsCountTv1;
		RelativeLayout rl2;
		ImageView thumbDhiv2;
		TextView durationTv2;
		TextView titleTv2;
		ImageView userAvatarIv2;
		TextView userNicknameTv2;
		TextView playsCountTv2;
		View v2;
	}
}
