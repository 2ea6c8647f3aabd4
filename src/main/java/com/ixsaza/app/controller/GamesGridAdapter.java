/*
 * Grid adapter that shows each Game held in the inherited array as a rounded logo and a name, and
 * reuses cells through a ViewHolder stored in the view tag. Logos load through the shared
 * ImageLoader with the default game drawable as placeholder, and fade in the first time each URI
 * loads. Tapping a cell passes that position's game to the OnGameSelectedListener given at
 * construction, if there is one.
 */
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.util.ArrayAdapterCompat;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GamesGridAdapter extends ArrayAdapterCompat<Game> {

	@SuppressWarnings("unused")
	private static final String TAG = "HotUsersGridAdapter";

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	private DisplayImageOptions mGameOptions;
	private ImageLoadingListener mAnimateFirstListener;

	private OnGameSelectedListener mOnGameSelectedListener;
	
	public GamesGridAdapter(Context context, OnGameSelectedListener listener) {
		// getView inflates its own layout, so this class never builds views from the 0 resource
		// id.
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The corner radius comes from the grid-specific dimension, not the list one.
		mGameOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_game)
				.showImageForEmptyUri(R.drawable.default_game)
				.showImageOnFail(R.drawable.default_game)	
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(mContext.getResources()
						.getDimensionPixelSize(R.dimen.grid_item_hot_game_logo_corner_size))).build();
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		
		mOnGameSelectedListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.grid_item_hot_game,
					parent, false);
			viewHolder.logoIv = (ImageView) convertView.findViewById(R.id.grid_item_hot_game_logo_iv);
			viewHolder.nameTv = (TextView)convertView.findViewById(R.id.grid_item_hot_game_name_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Game game = getItem(position);
		// The logo path is appended to a fixed host prefix to form the image URI.
		ImageLoader.getInstance().displayImage(
				"http://www.games.example" + game.getLogo(), viewHolder.logoIv, mGameOptions, mAnimateFirstListener);
		viewHolder.nameTv.setText(game.getName());
		
		// A new listener is set on every bind, so a recycled cell reports its current position and
		// not the one it was first created for. It reads getItem again on tap, so it passes
		// whichever game is at that position at tap time.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener given, taps do nothing.
				if (mOnGameSelectedListener != null) {
					mOnGameSelectedListener.onGameSelected(getItem(position));
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {

		ImageView logoIv;
		TextView nameTv;
	}
	/**
	 * The static list belongs to this nested class, so URIs already faded in by other adapters'
	 * listeners still fade once here.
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
	
	/**
	 * Callback that receives the game of the tapped cell.
	 */
	public interface OnGameSelectedListener {
		public void onGameSelected(Game game);
	}
}
