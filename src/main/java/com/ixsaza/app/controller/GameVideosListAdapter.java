/*
 * Feeds a list with one header row for a single game followed by one row per video, using two view
 * types so each recycled row keeps the right layout. Row 0 always maps to the game header, and
 * positions from 1 onward map into mVideos shifted by one, which is why getCount adds one and
 * getItem subtracts one. Callers replace the game with setGame and the videos with clear and
 * addAll, and each of these calls notifyDataSetChanged so the list redraws. Logos and thumbnails
 * load through the shared ImageLoader, and a static listener fades an image in only the first time
 * its URI finishes loading.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.custom.DynamicHeightImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameVideosListAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "GameVideosListAdapter";
	/**
	 * Must equal the number of distinct values getItemViewType returns (TYPE_GAME and TYPE_VIDEO),
	 * so the list keeps one recycle pool per layout.
	 */
	private static final int TYPES_COUNT = 2;
	private static final int TYPE_GAME = 0;
	private static final int TYPE_VIDEO = 1;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Holds only the videos; the header row has no entry here.
	 */
	private ArrayList<Video> mVideos;
	/**
	 * May be null, in which case the header row is inflated but its fields are left as they are.
	 */
	private Game mGame;
	
	private DisplayImageOptions mGameOptions;
	private DisplayImageOptions mThumbOptions;
	private ImageLoadingListener mAnimateFirstListener;
	
	public GameVideosListAdapter(Context context, Game game) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Game logos show the default game drawable while loading, for an empty URI and on
		// failure. They are drawn with rounded corners whose radius in pixels comes from a
		// dimension resource.
		mGameOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_game)
				.showImageForEmptyUri(R.drawable.default_game)
				.showImageOnFail(R.drawable.default_game)	
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(mContext.getResources()
						.getDimensionPixelSize(R.dimen.game_logo_size_medium_corner_size))).build();
		// Thumbnails show plain black in all three placeholder cases and use the default
		// displayer, with no rounding.
		mThumbOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(android.R.color.black)
				.showImageForEmptyUri(android.R.color.black)
				.showImageOnFail(android.R.color.black)	
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		mAnimateFirstListener = new AnimateFirstDisplayListener();

		mGame = game;
		mVideos = new ArrayList<Video>();
	}

	public void clear() {
		mVideos.clear();
		notifyDataSetChanged();
	}
	/**
	 * Appends to the current videos rather than replacing them, so callers wanting a fresh list
	 * call clear first.
	 */
	public void addAll(List<Video> videos) {
		mVideos.addAll(videos);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The extra one is the header, so with zero videos the count is 1 and only the game row is
		// shown.
		return mVideos.size() + 1;
	}

	@Override
	public Video getItem(int position) {
		// Example: position 3 returns mVideos.get(2), and position 0 returns null because the
		// header has no Video.
		return position == 0 ? null : mVideos.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id names a slot rather than a particular video.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPES_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_GAME : TYPE_VIDEO;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == TYPE_GAME) {
			GameViewHolder gameViewHolder;
			// The view type pools are kept apart, so a recycled view reaching this branch was
			// built here and its tag holds a GameViewHolder.
			if (convertView == null) {
				gameViewHolder = new GameViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_game, parent, false);
				gameViewHolder.logoIv = (ImageView)convertView.findViewById(R.id.list_item_game_logo_iv);
				gameViewHolder.nameTv = (TextView)convertView.findViewById(R.id.list_item_game_name_tv);
				gameViewHolder.rateRb = (RatingBar)convertView.findViewById(R.id.list_item_game_rate_rb);
				gameViewHolder.playsCountTv = (TextView)convertView.findViewById(R.id.list_item_game_plays_count_tv);
				gameViewHolder.detailIv = (ImageView)convertView.findViewById(R.id.list_item_game_detail_iv);
				gameViewHolder.playingTv = (TextView)convertView.findViewById(R.id.list_item_game_playing_tv);
				convertView.setTag(gameViewHolder);
			} else {
				gameViewHolder = (GameViewHolder) convertView.getTag();
			}
			
			if (mGame != null) {
				// The logo path from the game is appended to a fixed host prefix to form the full
				// image URI.
				ImageLoader.getInstance().displayImage(
						"http://www.games.example" + mGame.getLogo(), gameViewHolder.logoIv, mGameOptions,
						mAnimateFirstListener);
				gameViewHolder.nameTv.setText(mGame.getName());
				// The count is joined directly to the localized suffix with no separator, e.g. 120
				// followed by the people_playing text.
				gameViewHolder.playsCountTv.setText(mGame.getPlaysCount() + mContext.getString(R.string.people_playing));
				gameViewHolder.playingTv.setText(R.string.download);
				gameViewHolder.playingTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				// The header row never shows the detail arrow.
				gameViewHolder.detailIv.setVisibility(View.GONE);
			}
		} else {
			VideoViewHolder videoViewHolder; 	
			if (convertView == null) {
				videoViewHolder = new VideoViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_video, parent, false);
				videoViewHolder.thumbDhiv = (DynamicHeightImageView)convertView.findViewById(R.id.list_item_video_thumb_dhiv);
				videoViewHolder.durationTv = (TextView)convertView.findViewById(R.id.list_item_video_duration_tv);
				videoViewHolder.titleTv = (TextView)convertView.findViewById(R.id.list_item_video_title_tv);
				videoViewHolder.uploadedTimeTv = (TextView)convertView.findViewById(R.id.list_item_video_uploaded_time_tv);
				videoViewHolder.userNicknameTv = (TextView)convertView.findViewById(R.id.list_item_video_user_nickname_tv);
				videoViewHolder.gameNameTv = (TextView)convertView.findViewById(R.id.list_item_video_game_name_tv);
				videoViewHolder.viewsCountTv = (TextView)convertView.findViewById(R.id.list_item_video_views_count_tv);
				videoViewHolder.praisesCountTv = (TextView)convertView.findViewById(R.id.list_item_video_praises_count_tv);
				convertView.setTag(videoViewHolder);
			} else {
				videoViewHolder = (VideoViewHolder) convertView.getTag();
			}
			
			// Position is at least 1 in this branch, so getItem returns an entry of mVideos rather
			// than null.
			Video video = getItem(position);
			ImageLoader.getInstance().displayImage(
					"http://www.games.example" + video.getThumbUrl(), videoViewHolder.thumbDhiv, mThumbOptions,
					mAnimateFirstListener);
			// The duration is multiplied by 1000 before formatting, e.g. 90 becomes 90000.
			videoViewHolder.durationTv.setText(TextUtil.getReadableDuration(video.getDuration() * 1000));
			videoViewHolder.titleTv.setText(video.getTitle());
			// The 1000L literal makes this multiplication use long arithmetic, so e.g. 1500000000
			// becomes 1500000000000 without wrapping.
			videoViewHolder.uploadedTimeTv.setText(DateUtil.getReadableDateTime(video.getUploadedTime() * 1000L));
			videoViewHolder.userNicknameTv.setText(video.getUserNickname());
			// Each stat line is a localized label, a colon and the value, e.g. the game label, a
			// colon and the game name.
			videoViewHolder.gameNameTv.setText(mContext.getString(R.string.game) + ":" + video.getGameName());
			videoViewHolder.viewsCountTv.setText(mContext.getString(R.string.popularity) + ":" + video.getViewsCount());
			videoViewHolder.praisesCountTv.setText(mContext.getString(R.string.flower) + ":"+ video.getPraisesCount());
		}
		return convertView;
	}

	public void setGame(Game game) {
		mGame = game;
		notifyDataSetChanged();
	}
	
	private static class GameViewHolder {
		ImageView logoIv;
		TextView nameTv;
		RatingBar rateRb;
		TextView playsCountTv;
		ImageView detailIv;
		TextView playingTv;
	}
	private static class VideoViewHolder {
		DynamicHeightImageView thumbDhiv;
		TextView durationTv;
		TextView titleTv;
		TextView uploadedTimeTv;
		TextView userNicknameTv;
		TextView gameNameTv;
		TextView viewsCountTv;
		TextView praisesCountTv;
	}
	/**
	 * displayedImages is static, so it is shared by every instance of this nested class and gains
	 * one entry per new URI. The 500 ms fade runs only when a URI first completes with a non-null
	 * bitmap, and later loads of the same URI appear at once.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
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
