/*
 * Feeds a grid of games on the home screen, optionally with one extra "add" tile after the last
 * game. The constructor's type picks the mode, and getCount, getItem and getItemViewType branch on
 * it the same way, so getView knows which layout each position needs. The game list and one
 * selected position are the shared state, and changing either calls notifyDataSetChanged so the
 * grid redraws. Logos load through the Universal Image Loader with rounded corners and fade in
 * only the first time a URI finishes loading.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HomeGamesListAdapter extends BaseAdapter {
	private static final String TAG = HomeGamesListAdapter.class.getSimpleName();
	// Data
	private List<Game> mGames;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Mode fixed at construction: TYPE_GAME shows only games and TYPE_ADD appends the add tile.
	 * Any other value takes the TYPE_GAME branches.
	 */
	private int mType;
	
	/**
	 * -1 means no game is highlighted, and getView compares this value with each position.
	 */
	private int mSelectedIndex = -1;
	
	// Option
	private DisplayImageOptions mGameOptions;
	private ImageLoadingListener mAnimateFirstListener;

	public static final int TYPE_GAME = 0;
	public static final int TYPE_ADD = 1;
	private static final int TYPES_COUNT = 2;
	
	public HomeGamesListAdapter(Context context, int type) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every logo uses these options: the default game drawable while loading, for an empty URI
		// and on failure, with memory and disk caching.
		mGameOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_game) // resource or drawable
		.showImageForEmptyUri(R.drawable.default_game) // resource or drawable
		.showImageOnFail(R.drawable.default_game) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.grid_item_hot_game_logo_corner_size)))
		.build();
		
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		mType = type;
		mGames = new ArrayList<Game>();
	}

	/**
	 * Keeps the given list itself and does not copy it, so a later clear() empties the caller's
	 * list as well.
	 */
	public void addAll(List<Game> items) {
		mGames = items;
		notifyDataSetChanged();
	}

	public void clear() {
		mGames.clear();
		notifyDataSetChanged();
	}

	/**
	 * Skips the redraw when the index is unchanged. Pass -1 to clear the highlight.
	 */
	public void setSelectedIndex(int index) {
		if (index != mSelectedIndex) {
			mSelectedIndex = index;
			notifyDataSetChanged();
		}
	}
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	/**
	 * Scans linearly, comparing ids with ==, and returns the first match or -1 when no game
	 * matches.
	 */
	public int getPositionForGame(Game game) {
		int ret = -1;
		for (int i = 0; i < mGames.size(); i++) {
			if (mGames.get(i).getId() == game.getId()) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		// With 3 games in TYPE_ADD mode the count is 4, and position 3 is the add tile.
		switch (mType) {
		case TYPE_ADD:
			return mGames.size() + 1;
		case TYPE_GAME:
		default:
			return mGames.size();
		}
	}

	@Override
	public Game getItem(int position) {
		switch (mType) {
		case TYPE_ADD:
			// The add tile has no game, so its position yields null. getView never asks for that
			// item.
			return (position == mGames.size()) ? null : mGames.get(position);
		case TYPE_GAME:
		default:
			return mGames.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id changes whenever the list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types give the grid separate recycle pools, so any convertView passed to
		// getView was built for the same type, and the holder cast below matches it.
		return TYPES_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_GAME;
		switch (mType) {
		case TYPE_ADD:
			type = (position == mGames.size()) ? TYPE_ADD : TYPE_GAME;
			break;
		case TYPE_GAME:
		default:
			break;
		}
		return type;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_GAME:
			GameViewHolder gameHolder = null;
			// A fresh cell inflates the layout and caches its children in a holder stored as the
			// tag. A recycled cell reads that holder back.
			if (convertView == null) {
				gameHolder = new GameViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.grid_item_home_game, parent, false);
				gameHolder.logoIv = (ImageView) convertView.findViewById(R.id.grid_item_home_game_logo_iv);
				gameHolder.selectedV = convertView.findViewById(R.id.grid_item_home_game_selected_v);
				gameHolder.nameTv = (TextView) convertView.findViewById(R.id.grid_item_home_game_name_tv);
				convertView.setTag(gameHolder);
			} else {
				gameHolder = (GameViewHolder) convertView.getTag();
			}
			Game game = getItem(position);
			ImageLoader.getInstance().displayImage("http://www.gamehub.example" + game.getLogo(), gameHolder.logoIv, mGameOptions, mAnimateFirstListener);
			gameHolder.nameTv.setText(game.getName());
			// Both branches set visibility because a recycled cell may still show the previous
			// item's highlight.
			if (mSelectedIndex == position) {
				gameHolder.selectedV.setVisibility(View.VISIBLE);
			} else {
				gameHolder.selectedV.setVisibility(View.GONE);
			}
			break;
		case TYPE_ADD:
			AddViewHolder addHolder = null;
			if (convertView == null) {
				addHolder = new AddViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.grid_item_home_game_add, parent, false);
				convertView.setTag(addHolder);
			} else {
				addHolder = (AddViewHolder) convertView.getTag();
			}
			break;
		}
		return convertView;
	}

	private static class GameViewHolder {
		ImageView logoIv;
		View selectedV;
		TextView nameTv;
	}
	
	static class AddViewHolder {
		ImageView addIv;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so all instances of this adapter class share it. It is never cleared, so a URI
		 * stays recorded for the life of the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Null bitmaps are skipped. A URI fades in over 500 ms only on its first completed
			// load, so a logo scrolled back into view appears at once.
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
