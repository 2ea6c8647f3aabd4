/*
 * Feeds a grid of popular users, each cell showing a rounded avatar, the nickname and a following
 * marker driven by the user's relationship value. getView binds each cell from the inherited array
 * item and sets a click listener. The listener toggles the marker and writes the matching
 * relationship back to the User at that position. Avatar URLs get a fixed host prefix unless
 * already absolute, and load through the Universal Image Loader with a fade-in-once listener.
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
import com.ixsaza.app.model.User;
import com.ixsaza.app.util.ArrayAdapterCompat;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HotUsersGridAdapter extends ArrayAdapterCompat<User> {
	private static final String TAG = HotUsersGridAdapter.class.getSimpleName();
	// Data
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	// Option
	private DisplayImageOptions mAvatarOptions;
	private ImageLoadingListener mAnimateFirstListener;

	private static class ViewHolder {
		ImageView avatarIv;
		ImageView followingIv;
		TextView nicknameTv;
	}

	public HotUsersGridAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Shared by every avatar: a round default drawable while loading, for a null URI and on
		// failure, cached in memory and on disk, with corners sized from the grid dimension.
		mAvatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_avatar_round_medium) // resource or drawable
		.showImageForEmptyUri(R.drawable.default_avatar_round_medium) // resource or drawable
		.showImageOnFail(R.drawable.default_avatar_round_medium) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.grid_item_hot_user_avatar_corner_size)))
		.build();
		
		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new cell inflates the layout and stores a holder with avatar, marker and nickname
		// views as its tag. A recycled cell reads it back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.grid_item_hot_user, parent, false);
			holder.avatarIv = (ImageView) convertView.findViewById(R.id.grid_item_hot_user_avatar_iv);
			holder.followingIv = (ImageView) convertView.findViewById(R.id.grid_item_hot_user_following_iv);
			holder.nicknameTv = (TextView) convertView.findViewById(R.id.grid_item_hot_user_nickname_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User location = getItem(position);
		// Avatars starting with "http:" or "https:" are used as they are, and anything else gets
		// the host prefix. A null avatar stays null, so the empty-URI image is shown.
		final String avatarUrl = location.getAvatar() == null ? null
				: location.getAvatar().startsWith("http:") || location.getAvatar().startsWith("https:")
				? location.getAvatar()
				: "http://www.gamehub.example" + location.getAvatar();
		// A null avatar shows the round default image. An avatar "/u/1.png" loads from the host
		// prefix plus "/u/1.png".
		ImageLoader.getInstance().displayImage(
				avatarUrl,
				holder.avatarIv, mAvatarOptions, mAnimateFirstListener);
		// Only relationship 1 shows the marker, and any other value hides it. Visibility is set
		// either way because the cell may be recycled.
		holder.followingIv.setVisibility(location.getRelationship() == 1 ? View.VISIBLE : View.GONE);
		holder.nicknameTv.setText(location.getNickname());
		
		final ViewHolder itemHolder = holder;
		// Captured so the listener looks up the User at this position when it is clicked.
		final int tempPosition = position;
		// The listener is set on every bind, so a recycled cell's listener refers to its current
		// position and holder. Clicks change the view directly, with no notifyDataSetChanged.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle reads the marker's visibility, not the model, then sets relationship
				// 0 or 1 to match. A user with relationship 2 shows no marker, so the first click
				// sets it to 1.
				if (itemHolder.followingIv.getVisibility() == View.VISIBLE) {
					itemHolder.followingIv.setVisibility(View.GONE);
					getItem(tempPosition).setRelationship(0);
				} else {
					itemHolder.followingIv.setVisibility(View.VISIBLE);
					getItem(tempPosition).setRelationship(1);
				}
			}
		});
		return convertView;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static to this nested class and never cleared, so all instances of this adapter share it
		 * for the life of the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A non-null bitmap fades in over 500 ms only on the first completed load of its URI,
			// which is then recorded.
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
