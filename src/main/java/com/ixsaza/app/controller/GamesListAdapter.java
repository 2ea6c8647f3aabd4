/*
 * List adapter of Game rows whose trailing controls depend on the mType chosen at construction;
 * any value other than 4 or 5 shows the detail arrow. A row tap first stores its position in
 * mSelectedPosition, read back with getSelectedPosition, and then notifies the listener. On type 4
 * rows the toggle either sends an add or del request for that game through IxsazaAPI when the user
 * is signed in, or opens the sign-in screen. A success code from the request updates the game's
 * playing flag and redraws the list, and any other outcome shows a toast.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.view.activity.SignInUpActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GamesListAdapter extends ArrayAdapterCompat<Game> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DisplayImageOptions mOptions;
	private ImageLoadingListener mAnimateFirstListener;

	private OnGameSelectedListener mOnGameSelectedListener;
	private int mType;
	
	/**
	 * Stays 0 until a row is tapped, so getSelectedPosition returns 0 before any selection.
	 */
	private int mSelectedPosition;
	
	public int getSelectedPosition() {
		return mSelectedPosition;
	}
	
	public GamesListAdapter(Context context, int type, OnGameSelectedListener listener) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Logos show the default game drawable while loading, for an empty URI and on failure, and
		// get rounded corners sized by a dimension resource.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_game)
				.showImageForEmptyUri(R.drawable.default_game)
				.showImageOnFail(R.drawable.default_game)	
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(mContext.getResources()
						.getDimensionPixelSize(R.dimen.game_logo_size_medium_corner_size))).build();
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		
		mType = type;
		mOnGameSelectedListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_game,
					parent, false);
			viewHolder.logoIv = (ImageView) convertView
					.findViewById(R.id.list_item_game_logo_iv);
			viewHolder.nameTv = (TextView) convertView
					.findViewById(R.id.list_item_game_name_tv);
			viewHolder.rateRb = (RatingBar) convertView
					.findViewById(R.id.list_item_game_rate_rb);
			viewHolder.playsCountTv = (TextView) convertView
					.findViewById(R.id.list_item_game_plays_count_tv);
			viewHolder.detailIv = (ImageView) convertView
					.findViewById(R.id.list_item_game_detail_iv);
			viewHolder.playingTv = (TextView) convertView
					.findViewById(R.id.list_item_game_playing_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Game game = getItem(position);
		ImageLoader.getInstance().displayImage(
				"http://www.games.example" + game.getLogo(), viewHolder.logoIv,
				mOptions, mAnimateFirstListener);
		viewHolder.nameTv.setText(game.getName());
		// The count is joined directly to the localized suffix with no separator.
		viewHolder.playsCountTv.setText(game.getPlaysCount()
				+ mContext.getString(R.string.people_playing));
		// type 5 hides both the detail arrow and the playing toggle, type 4 shows the toggle
		if (mType == 5) {
			viewHolder.detailIv.setVisibility(View.GONE);
			viewHolder.playingTv.setVisibility(View.GONE);
		} else if (mType == 4) {
			viewHolder.detailIv.setVisibility(View.GONE);
			viewHolder.playingTv.setVisibility(View.VISIBLE);
			// A flag of 1 shows not_playing and anything else shows playing. This matches
			// playing(), which sends del when the flag is 1, so the label names what a tap will
			// do.
			viewHolder.playingTv
					.setText(game.getPlaying() == 1 ? R.string.not_playing
							: R.string.playing);
			// Set again on each bind so the captured position matches the row currently shown.
			viewHolder.playingTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Preference.isSignedIn(mContext)) {
						playing(position);
					} else {
						// The home tab id goes to the sign-in screen as the checkId extra.
						intentToSignIn(R.id.main_tab_home_rb);
					}
				}
			});
		} else {
			viewHolder.detailIv.setVisibility(View.VISIBLE);
			viewHolder.playingTv.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored before the callback runs, so the listener can already read the new value
				// through getSelectedPosition.
				mSelectedPosition = position;
				if (mOnGameSelectedListener != null) {
					mOnGameSelectedListener.onGameSelected(position, getItem(position));
				}
			}
		});
		return convertView;
	}

	private void playing(int position) {
		// Only a flag of exactly 1 sends del; 0 or any other value sends add.
		if (getItem(position).getPlaying() == 1) {
			addOrDelMyGame(getItem(position), "del");
		} else {
			addOrDelMyGame(getItem(position), "add");
		}
	}
	/**
	 * The game is captured as final, so the callback updates that same object even if the list has
	 * changed by the time the reply arrives.
	 */
	private void addOrDelMyGame(final Game game, final String type) {
		IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
		ixsazaAPI.addOrDelGame(Preference.getUserId(mContext),
				String.valueOf(game.getId()), type, new IxsazaResultListner() {
					@Override
					public void callBack(IxsazaResult<?> result) {
						// Only code 1 counts as success; any other code shows the server's
						// message, and the flag stays as it was.
						if (result.getCode() == 1) {
							int newPlaying = type == "add" ? 1 : 0;
							// The local flag changes only after the server confirms, and the
							// notifyDataSetChanged that follows rebinds the row so the toggle
							// label flips.
							game.setPlaying(newPlaying);
							notifyDataSetChanged();
						} else {
							Toast.makeText(mContext, result.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void exception(Exception e) {
						// Any failure shows the generic network error toast and leaves the game
						// unchanged.
						Toast.makeText(mContext, R.string.network_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}
	/**
	 * Shows a short notice that the action needs sign-in, then starts SignInUpActivity from the
	 * adapter's context, passing the given view id.
	 */
	private void intentToSignIn(int id) {
		Toast.makeText(mContext, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();;
		Intent intent = new Intent(mContext, SignInUpActivity.class);
		intent.putExtra("checkId", id);
		mContext.startActivity(intent);
	}
	private static class ViewHolder {

		ImageView logoIv;
		TextView nameTv;
		RatingBar rateRb;
		TextView playsCountTv;
		ImageView detailIv;
		TextView playingTv;
	}

	/**
	 * Fades an ImageView in over 500 ms only the first time its URI completes with a bitmap. The
	 * static list of URIs already shown is shared by all instances of this nested class.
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

	/**
	 * Receives both the tapped position and its game.
	 */
	public interface OnGameSelectedListener {
		public void onGameSelected(int position, Game game);
	}
}
