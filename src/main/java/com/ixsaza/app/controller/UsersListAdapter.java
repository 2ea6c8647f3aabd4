/*
 * Binds User items to list rows, and an int type fixed at construction decides which parts of each
 * row show. getView inflates a row or reuses one through a ViewHolder kept in the view's tag. It
 * fills the avatar, the texts and the follow icon, then wires taps: the avatar opens the user's
 * page, and the follow icon calls follow when signed in or sends the viewer to sign in. On
 * success, follow moves the item's relationship code and calls notifyDataSetChanged, so getView
 * redraws the icon through setRelationShip. Avatar fade-in is tracked by a static list of URIs
 * shared by every instance of this adapter.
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
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.SignInUpActivity;
import com.ixsaza.app.view.activity.UserActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UsersListAdapter extends ArrayAdapterCompat<User> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageLoadingListener mAnimateFirstListener;
	private DisplayImageOptions mAvatarOptions;
	/**
	 * Row variant. Type 0 shows the distance and the first games line and hides the follow icon.
	 * Type 4 hides the follower count and shows the gendered games line. Type 5 hides only the
	 * follow icon. Any other value shows the follower count and the follow icon, with no games
	 * line or distance.
	 */
	private int mType;

	public UsersListAdapter(Context context, int type) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mType = type;

		// The loading, empty-URI and failure images are all the same default avatar. Bitmaps are
		// cached in memory and on disk and drawn with corners rounded by a dimension resource.
		mAvatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar_round_medium)
				.showImageForEmptyUri(R.drawable.default_avatar_round_medium)
				.showImageOnFail(R.drawable.default_avatar_round_medium)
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are inflated and looked up only for a new row. A recycled row must be one
		// this adapter inflated, because its tag is cast back to ViewHolder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_user,
					parent, false);
			holder.avatarIv = (ImageView) convertView
					.findViewById(R.id.list_item_user_avatar_iv);
			holder.nicknameTv = (TextView) convertView
					.findViewById(R.id.list_item_user_nickname_tv);
			holder.distanceTv = (TextView) convertView
					.findViewById(R.id.list_item_user_distance_tv);
			holder.signatureTv = (TextView) convertView
					.findViewById(R.id.list_item_user_signature_tv);
			holder.followersCountTv = (TextView) convertView
					.findViewById(R.id.list_item_user_followers_count_tv);
			holder.playingGamesTv = (TextView) convertView
					.findViewById(R.id.list_item_user_playing_games_tv);
			holder.playingGamesTv1 = (TextView) convertView
					.findViewById(R.id.list_item_user_playing_games_tv1);

			holder.followUnfollowIv = (ImageView) convertView
					.findViewById(R.id.list_item_user_follow_unfollow_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final User user = getItem(position);
		String imageUrl = "drawable://" + R.drawable.default_avatar_round_medium;
		if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
			// Values starting with "http:" or "https:" are used as given; any other value is taken
			// as a path and appended to the site host.
			if (user.getAvatar().startsWith("http:")
					|| user.getAvatar().startsWith("https:")) {
				imageUrl = user.getAvatar();
			} else {
				imageUrl = "http://www.videoplay.example" + user.getAvatar();
			}
		}
		ImageLoader.getInstance().displayImage(imageUrl, holder.avatarIv,
				mAvatarOptions, mAnimateFirstListener);
		// The item is read again from position when the tap happens, not taken from the user
		// captured here, so the page opened follows the adapter's data at tap time.
		holder.avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsersListAdapter.this
						.intentToUser(UsersListAdapter.this.getItem(position));
			}
		});
		holder.nicknameTv.setText(user.getNickname());
		if (mType == 0) {
			holder.distanceTv.setVisibility(View.VISIBLE);
			holder.distanceTv.setText(TextUtil.getReadableDistance(user
					.getDistance()));
		} else {
			holder.distanceTv.setVisibility(View.GONE);
		}
		holder.signatureTv.setText(user.getSignature());
		if (mType == 4) {
			holder.followersCountTv.setVisibility(View.GONE);
		} else {
			holder.followersCountTv.setVisibility(View.VISIBLE);
			holder.followersCountTv.setText(mContext
					.getString(R.string.follower)
					+ ":"
					+ user.getFollowersCount());
		}

		// Type 0 writes its games text into playingGamesTv1 and type 4 into playingGamesTv, and
		// each branch hides the other view. When the user has no games, a fixed placeholder
		// sentence replaces the bracketed list.
		if (mType == 0
				|| mType == 4) {
			if (mType == 0) {
				if (user.getGames() != null && user.getGames().size() > 0) {
					holder.playingGamesTv1.setVisibility(View.VISIBLE);
					holder.playingGamesTv1
							.setText(mContext
									.getString(R.string.playing1)
									+ "["
									+ Game.getPlayingGames(user.getGames())
									+ "]");
				} else {
					holder.playingGamesTv1
							.setText("这家伙很懒，什么游戏都没有玩");
				}
				holder.playingGamesTv.setVisibility(View.GONE);
			} else {
				holder.playingGamesTv.setVisibility(View.VISIBLE);
				if (user.getGames() != null && user.getGames().size() > 0) {
					// Gender 0 picks the R.string.she prefix and any other value picks
					// R.string.he. The game list from Game.getPlayingGames goes inside square
					// brackets.
					if (user.getGender() == 0) {
						holder.playingGamesTv
								.setText(mContext.getString(R.string.she)
										+ mContext
												.getString(R.string.also_playing)
										+ "["
										+ Game.getPlayingGames(user.getGames())
										+ "]");

					} else {
						holder.playingGamesTv
								.setText(mContext.getString(R.string.he)
										+ mContext
												.getString(R.string.also_playing)
										+ "["
										+ Game.getPlayingGames(user.getGames())
										+ "]");
					}
				} else {
					holder.playingGamesTv
							.setText("这家伙很懒，什么游戏都没有玩");
				}
				holder.playingGamesTv1.setVisibility(View.GONE);
			}
		} else {
			holder.playingGamesTv.setVisibility(View.GONE);
			holder.playingGamesTv1.setVisibility(View.GONE);
		}

		// Outside types 0 and 5, the icon image is set from the current relationship on every
		// bind, because a recycled view still holds the previous row's icon.
		if (mType == 0
				|| mType == 5) {
			holder.followUnfollowIv.setVisibility(View.GONE);
		} else {
			holder.followUnfollowIv.setVisibility(View.VISIBLE);
			setRelationShip(holder.followUnfollowIv, user.getRelationship());
			holder.followUnfollowIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When not signed in, no request is made and the viewer gets a toast and the
					// sign-in screen. The relationship is read from the item at tap time, so it
					// includes any change follow has already made.
					if (Preference.isSignedIn(mContext)) {
						int relationship = getItem(position).getRelationship();
						// Relationships 0 and 2 follow on tap, any other unfollows
						if (relationship != 0 && relationship != 2) {
							follow(position, false);
						} else {
							follow(position, true);
						}
					} else {
						intentToSignInUp();
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Sends follow (1) or unfollow (0) for the item at position, on behalf of the user id stored
	 * in Preference, with the target id sent as a string. Result code 1 counts as success and
	 * updates the user captured here. Any other code shows the server's message. Both outcomes
	 * call notifyDataSetChanged. An exception only shows the network-error toast and leaves the
	 * row unchanged.
	 */
	private void follow(final int position, final boolean follow) {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		final User user = getItem(position);
		int followId = user.getId();
		int userId = Preference.getUserId(mContext);
		api.followAndUnfollow(userId, String.valueOf(followId),
				follow ? 1 : 0,
				new IxsazaResultListner() {
					@Override
					public void callBack(IxsazaResult<?> result) {
						if (result.getCode() == 1) {
							int currentRelationship = user
									.getRelationship();
							// Following maps 0 to 1 and 2 to 3, and unfollowing maps 1 to 0 and 3
							// to 2. Codes already at the target stay as they are, and codes
							// outside 0 to 3 are left alone. Example: an item at 2 is tapped,
							// follow(position, true) succeeds, the code becomes 3 and the redraw
							// shows ic_follow.
							if (follow) {
								switch (currentRelationship) {
								case 0:
									user.setRelationship(1);
									break;
								case 1:
									user.setRelationship(1);
									break;
								case 2:
									user.setRelationship(3);
									break;
								case 3:
									user.setRelationship(3);
									break;
								default:
									break;
								}
							} else {
								switch (currentRelationship) {
								case 0:
									user.setRelationship(0);
									break;
								case 1:
									user.setRelationship(0);
									break;
								case 2:
									user.setRelationship(2);
									break;
								case 3:
									user.setRelationship(2);
									break;
								default:
									break;
								}
							}
						} else {
							Toast.makeText(mContext, result.getMessage(),
									Toast.LENGTH_LONG).show();
						}
						notifyDataSetChanged();
					}

					@Override
					public void exception(Exception e) {
						Toast.makeText(mContext, R.string.network_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Codes 0 and 2 show ic_unfollow and codes 1 and 3 show ic_follow. Any other code leaves
	 * whatever image the recycled view already had. This pairing matches the tap rule, so an
	 * ic_unfollow icon means the next tap follows.
	 */
	private void setRelationShip(ImageView imageView, int relationship) {
		switch (relationship) {
		case 0:
			imageView.setImageResource(R.drawable.ic_unfollow);
			break;
		case 1:
			imageView.setImageResource(R.drawable.ic_follow);
			break;
		case 2:
			imageView.setImageResource(R.drawable.ic_unfollow);
			break;
		case 3:
			imageView.setImageResource(R.drawable.ic_follow);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the User under the extra key "user" for UserActivity to read. This putExtra call
	 * needs User to be Serializable or Parcelable.
	 */
	private void intentToUser(User user) {
		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("user", user);
		mContext.startActivity(intent);
	}

	private void intentToSignInUp() {
		Toast.makeText(mContext, R.string.no_sign_in_no_operate,
				Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(mContext, SignInUpActivity.class);
		mContext.startActivity(intent);

	}

	private static class ViewHolder {
		ImageView avatarIv;
		TextView nicknameTv;
		TextView distanceTv;
		TextView signatureTv;
		TextView followersCountTv;
		TextView playingGamesTv;
		TextView playingGamesTv1;
		ImageView followUnfollowIv;
	}

	/**
	 * Fades a bitmap in over 500 ms only the first time a given URI finishes loading. The static
	 * synchronized list is shared by all instances and nothing removes entries, so later loads of
	 * the same URI, even in recycled rows, appear without animation.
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
