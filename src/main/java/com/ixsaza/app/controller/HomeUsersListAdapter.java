/*
 * Feeds the home screen's user list, one row per user with a rounded avatar and a nickname. Rows
 * come from the inherited array items through getItem. getView turns each item into a recycled row
 * and resolves relative avatar paths against a fixed host before passing them to the Universal
 * Image Loader. A listener fades each avatar URI in only on its first completed load.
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

public class HomeUsersListAdapter extends ArrayAdapterCompat<User> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * One option set for every avatar: a round default drawable while loading, for a null URI and
	 * on failure, with memory and disk caching and corners sized from the list dimension.
	 */
	private DisplayImageOptions mAvatarOptions;
	private ImageLoadingListener mAnimateFirstListener;

	static class ViewHolder {
		ImageView avatarIv;
		TextView nicknameTv;
	}

	public HomeUsersListAdapter(Context context) {
		// No layout resource is given here, because getView inflates list_item_home_user itself.
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAnimateFirstListener = new AnimateFirstDisplayListener();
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
		// A new row inflates the layout and stores a holder with the avatar and nickname views as
		// its tag. A recycled row reads the holder back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_home_user, parent, false);
			holder.avatarIv = (ImageView) convertView.findViewById(R.id.list_item_home_user_avatar_iv);
			holder.nicknameTv = (TextView) convertView.findViewById(R.id.list_item_home_user_nickname_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		User user = getItem(position);
		// Avatars starting with "http:" or "https:" are used as they are. Anything else is treated
		// as a path on the host. A null avatar stays null, so the empty-URI image is shown.
		final String avatarUrl = user.getAvatar() == null ? null
				: user.getAvatar().startsWith("http:") || user.getAvatar().startsWith("https:")
				? user.getAvatar()
				: "http://www.gamehub.example" + user.getAvatar();
		// An avatar "/img/a.png" loads from the host prefix followed by "/img/a.png". An empty
		// string is not null, so it also gets the prefix and loads the bare host path.
		ImageLoader.getInstance().displayImage(avatarUrl, holder.avatarIv, mAvatarOptions, mAnimateFirstListener);
		// A null nickname becomes an empty string so a recycled row does not keep the previous
		// user's name.
		if (user.getNickname() != null) {
			holder.nicknameTv.setText(user.getNickname());
		} else {
			holder.nicknameTv.setText("");
		}
		
		return convertView;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static to this nested class and never cleared, so all instances of this adapter share it
		 * for the life of the process. The other adapters keep their own lists.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Only a non-null bitmap whose URI is not yet recorded fades in over 500 ms, and its
			// URI is then recorded.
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
