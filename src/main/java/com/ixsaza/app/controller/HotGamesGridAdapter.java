/*
 * Feeds a grid of popular games, each cell showing a rounded logo, the name and a "playing"
 * overlay driven by the game's playing flag. getView binds each cell from the inherited array item
 * and attaches a click listener. For a signed-in user the listener flips that flag on the Game
 * object and updates the overlay in place. Otherwise it shows a toast and opens the sign-in
 * screen. Logos load through the Universal Image Loader with a fade-in-once listener.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.view.activity.SignInUpActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HotGamesGridAdapter extends ArrayAdapterCompat<Game> {
	private static final String TAG = "HotUsersGridAdapter";
	// Data
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	// Option
	private DisplayImageOptions mGameOptions;
	private ImageLoadingListener mAnimateFirstListener;

	private static class ViewHolder {
		ImageView logoIv;
		FrameLayout playingFl;
		TextView nameTv;
	}

	public HotGamesGridAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same options for all logos: the default game drawable while loading, for an empty URI
		// and on failure, cached in memory and on disk, with rounded corners.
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
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new cell inflates the layout and keeps a holder of logo, overlay and name in its tag.
		// A recycled cell reuses that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.grid_item_hot_game, parent, false);
			holder.logoIv = (ImageView) convertView.findViewById(R.id.grid_item_hot_game_logo_iv);
			holder.playingFl = (FrameLayout) convertView.findViewById(R.id.grid_item_hot_game_playing_fl);
			holder.nameTv = (TextView) convertView.findViewById(R.id.grid_item_hot_game_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Game game = getItem(position);
		// The logo path is always appended to the fixed host prefix, with no check for an absolute
		// URL.
		ImageLoader.getInstance().displayImage("http://www.gamehub.example" + game.getLogo(), holder.logoIv, mGameOptions, mAnimateFirstListener);
		// Only a playing value of 1 shows the overlay, and every other value hides it. Visibility
		// is set either way because the cell may be recycled.
		holder.playingFl.setVisibility(game.getPlaying() == 1 ? View.VISIBLE : View.GONE);
		holder.nameTv.setText(game.getName());

		// Copied into finals so the anonymous listener can capture this cell's holder, alongside
		// the final game above.
		final ViewHolder itemHolder = holder;
		// The listener is replaced on every bind, so a recycled cell acts on the game it now shows
		// and not on the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sign-in is checked at click time. The flip maps 1 to 0 and any other value to 1,
				// so 0 and 2 both become 1. The overlay is updated directly, with no
				// notifyDataSetChanged.
				if (Preference.isSignedIn(mContext)) {
					game.setPlaying((game.getPlaying() == 1) ? 0 : 1);
					itemHolder.playingFl.setVisibility(game.getPlaying() == 1 ? View.VISIBLE : View.GONE);
				} else {
					intentToSignIn(R.id.main_tab_home_rb);
				}
			}
		});
		return convertView;
	}

	/**
	 * Shows a short toast, then starts SignInUpActivity with the given radio button id as the
	 * "checkId" extra. This class only passes the home tab's id.
	 */
	private void intentToSignIn(int checkId) {
		Toast.makeText(mContext, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(mContext, SignInUpActivity.class);
		intent.putExtra("checkId", checkId);
		mContext.startActivity(intent);
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and never cleared, so all instances of this adapter share it for the life of the
		 * process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A non-null bitmap fades in over 500 ms only the first time its URI completes, and
			// the URI is then recorded.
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
