/*
 * Binds VideoComment items to list rows that show the commenter's avatar, the nickname (with the
 * reply target when there is one), the text and a readable creation time. getView reuses rows
 * through a ViewHolder kept in the view's tag. Avatar and nickname taps open the commenter's page
 * directly. Reply taps and long presses are passed by position to the OnCommentInteractionListener
 * given at construction, which may be null. Avatar fade-in is tracked by a static list of URIs
 * shared by every instance.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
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
import com.ixsaza.app.model.VideoComment;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.view.activity.UserActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VideoCommentsListAdapter extends ArrayAdapterCompat<VideoComment> {
	private static final String TAG = VideoCommentsListAdapter.class
			.getSimpleName();

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageLoadingListener mAnimateFirstListener;
	private DisplayImageOptions mAvatarOptions;
	/**
	 * May be null, in which case reply taps do nothing and long presses are not consumed.
	 */
	private OnCommentInteractionListener mOnCommentInteractionListener;

	public VideoCommentsListAdapter(Context context,
			OnCommentInteractionListener listenter) {
		super(context, 0);
		mContext = context;
		mOnCommentInteractionListener = listenter;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// These are the same rounded default-avatar options that user list rows use, so a null
		// avatar shows the default image.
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.list_item_video_comment, parent, false);
			holder.userAvatarIv = (ImageView) convertView
					.findViewById(R.id.list_item_video_comment_user_avatar_iv);
			holder.userNicknameTv = (TextView) convertView
					.findViewById(R.id.list_item_video_comment_user_nickname_tv);
			holder.textTv = (TextView) convertView
					.findViewById(R.id.list_item_video_comment_text_tv);
			holder.createdTimeTv = (TextView) convertView
					.findViewById(R.id.list_item_video_comment_created_time_tv);
			holder.replyTv = (TextView) convertView
					.findViewById(R.id.list_item_video_comment_reply_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final VideoComment comment = getItem(position);

		// Avatar values starting with "http:" or "https:" are used as given, a missing one stays
		// empty; others are appended to the site host as a path.
		String avatarUrl = "";
		if (comment.getUserAvatar() == null || comment.getUserAvatar().startsWith("http:") || comment.getUserAvatar().startsWith("https:")) {
			avatarUrl = comment.getUserAvatar();
		} else {
			avatarUrl = "http://www.videoplay.example" + comment.getUserAvatar();
		}
		ImageLoader.getInstance().displayImage(avatarUrl,
				holder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
		// A positive reply user id switches to the HTML form. Both nicknames are HTML-escaped
		// before joining, so markup in a name shows as plain text, and only the reply word between
		// them is wrapped in a font colour tag. Example: "A" replying to "B<" gives A, then the
		// coloured reply word, then B&lt;, which renders as B<.
		if(comment.getReplyUserId() > 0){
			holder.userNicknameTv.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(comment.getUserNickname()))+ "<font color='#3b3a3a'>" + mContext.getString(R.string.reply) + "</font>"+TextUtils.htmlEncode(String.valueOf(comment.getReplyUserNickname()))));
		} else {
			holder.userNicknameTv.setText(comment.getUserNickname());
		}
		
		holder.textTv.setText(comment.getText());
		// Creation time is stored in seconds, and 1000L turns it into milliseconds using long
		// arithmetic. For example, 1,500,000,000 s becomes 1,500,000,000,000 ms, which would not
		// fit in an int.
		holder.createdTimeTv.setText(DateUtil.getReadableDateTime(comment
				.getCreatedTime() * 1000L));

		// Avatar and nickname taps both open the page of whatever getUser returns for the item at
		// this position at tap time.
		holder.userAvatarIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoCommentsListAdapter.this.intentToUser(VideoCommentsListAdapter.this
						.getItem(position).getUser());
			}
		});
		holder.userNicknameTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoCommentsListAdapter.this.intentToUser(VideoCommentsListAdapter.this
						.getItem(position).getUser());
			}
		});

		holder.replyTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnCommentInteractionListener != null) {
					mOnCommentInteractionListener.onReplyClicked(position);
				}
			}
		});
		// The long press is consumed (returns true) only when a listener exists. Returning false
		// lets the list treat the press as usual.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mOnCommentInteractionListener != null) {
					mOnCommentInteractionListener.onCommentLongClicked(position);
					return true;
				} else {
					return false;
				}
			}
		});
		return convertView;
	}

	/**
	 * Passes the User under the key "user" for UserActivity. This putExtra call needs User to be
	 * Serializable or Parcelable.
	 */
	private void intentToUser(User user) {
		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("user", user);
		mContext.startActivity(intent);
	}

	private static class ViewHolder {
		ImageView userAvatarIv;
		TextView userNicknameTv;
		TextView textTv;
		TextView createdTimeTv;
		TextView replyTv;
	}

	/**
	 * This nested class holds its own static URI list, separate from the lists in the other
	 * adapters. Each URI fades in once over 500 ms for the life of the process.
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
	 * Callbacks receive the adapter position, so the receiver fetches the comment itself, for
	 * example with getItem.
	 */
	public interface OnCommentInteractionListener {
		public void onReplyClicked(int position);
		public void onCommentLongClicked(int position);
	}
}
