/*
 * Feeds a list of popular users that shows only each user's rounded avatar. getView recycles rows
 * through a holder stored in the tag. It then picks the image URI: the bundled default avatar when
 * the user has none, the avatar as given when it is absolute, otherwise the host-prefixed path.
 * That URI goes to the Universal Image Loader with a fade-in-once listener.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public class HotUsersListAdapter extends ArrayAdapterCompat<User> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DisplayImageOptions mAvatarOptions;
	private ImageLoadingListener mAnimateFirstListener;

	static class ViewHolder {
		ImageView avatarIv;
	}

	public HotUsersListAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		// One option set for all avatars: a round default drawable while loading, for an empty URI
		// and on failure, with memory and disk caching and corners sized from the list dimension.
		mAvatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_avatar_round_medium) // resource or drawable
		.showImageForEmptyUri(R.drawable.default_avatar_round_medium) // resource or drawable
		.showImageOnFail(R.drawable.default_avatar_round_medium) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
		.build();
		
		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates the layout and stores a holder for the avatar view as its tag. A
		// recycled row reads it back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_hot_user, parent, false);
			holder.avatarIv = (ImageView) convertView.findViewById(R.id.list_item_hot_user_avatar_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User location = getItem(position);
		// Fallback image used when the user has no avatar
		String imageUrl = "drawable://" + R.drawable.default_avatar_round_medium;
		// Only a null or empty avatar keeps the fallback. Otherwise "http:" and "https:" URLs are
		// used as they are, and other values get the host prefix.
		if (location.getAvatar() != null && !location.getAvatar().isEmpty()) {
			imageUrl = location.getAvatar().startsWith("http:") || location.getAvatar().startsWith("https:")
					? location.getAvatar()
					: "http://www.gamehub.example" + location.getAvatar();
		}
		ImageLoader.getInstance().displayImage(imageUrl, holder.avatarIv, mAvatarOptions, mAnimateFirstListener);
		
		return convertView;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and never cleared, so all instances of this adapter share it for the life of the
		 * process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A non-null bitmap fades in over 500 ms only the first time its URI completes, so the
			// fallback drawable URI fades in once as well.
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
