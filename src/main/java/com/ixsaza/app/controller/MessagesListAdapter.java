package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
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
import com.ixsaza.app.model.Message;
import com.ixsaza.app.model.User;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.view.activity.UserActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Rows for conversations: type 0 is a chat with another user and type 1 is a system notice. A row
 * of any other type is returned as it was inflated or recycled.
 */
public class MessagesListAdapter extends ArrayAdapterCompat<Message> {

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	private DisplayImageOptions mAvatarOptions;

	public MessagesListAdapter(Context context) {

		super(context, 0);

		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Avatars are drawn with rounded corners. They fall back to the default round avatar while
		// loading, for an empty URI and on failure.
		mAvatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar_round_medium)
				.showImageForEmptyUri(R.drawable.default_avatar_round_medium)
				.showImageOnFail(R.drawable.default_avatar_round_medium)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(
						mContext.getResources().getDimensionPixelSize(
								R.dimen.grid_item_hot_user_avatar_corner_size))).build();

		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_message, parent, false);
			viewHolder.fromUserAvatarIv = (ImageView) convertView.findViewById(
					R.id.list_item_message_from_user_avatar_iv);
			viewHolder.unreadCountTv = (TextView) convertView.findViewById(
					R.id.list_item_message_unread_count_tv);
			viewHolder.fromUserNicknameTv = (TextView) convertView.findViewById(
					R.id.list_item_message_from_user_nickname_tv);
			viewHolder.createdTimeTv = (TextView) convertView.findViewById(
					R.id.list_item_message_created_time_tv);
			viewHolder.textTv = (TextView) convertView.findViewById(
					R.id.list_item_message_text_tv);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Message message = getItem(position);

		// The click listeners look the item up again by this position when clicked, so they act on
		// whatever item sits there at click time.
		final int tempPosition = position;
		if (message.getType() == 0) {// 普通消息
			String avatarUrl = "";
			// Any exception here, such as a missing sender or avatar, leaves avatarUrl empty, and
			// the options answer that with the default avatar.
			try {
				// Only a value starting with "http:" or "https:" is used as it is; anything else is
				// treated as a path on the site host.
				if (message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
					avatarUrl = message.getFromUser().getAvatar();
				} else {
					avatarUrl = "http://www.videosite.example" + message.getFromUser().getAvatar();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ImageLoader.getInstance().displayImage(avatarUrl,
					viewHolder.fromUserAvatarIv, mAvatarOptions, mAnimateFirstListener);

			viewHolder.fromUserAvatarIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					intentToUser(getItem(tempPosition).getFromUser());
				}
			});

			viewHolder.fromUserNicknameTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					intentToUser(getItem(tempPosition).getFromUser());
				}
			});

			// Counts above 99 show as "99+"; zero or less hides the badge.
			if (message.getUnreadCount() > 0) {
				if (message.getUnreadCount() > 99) {
					viewHolder.unreadCountTv.setText("99+");
				} else {
					viewHolder.unreadCountTv.setText(String.valueOf(message.getUnreadCount()));
				}
				viewHolder.unreadCountTv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.unreadCountTv.setVisibility(View.GONE);
			}

			viewHolder.fromUserNicknameTv.setText(message.getFromUser().getNickname());

			// 0: sending
			if (message.getLastMessageStatus() == 0) {
				viewHolder.createdTimeTv.setText(mContext.getString(
						R.string.message_sending));
			} else {
				// createdTime is in seconds. Multiplying by the long 1000L gives milliseconds
				// without int overflow, e.g. 1400000000 becomes 1400000000000.
				viewHolder.createdTimeTv.setText(DateUtil
						.getReadableDateTime(message.getCreatedTime() * 1000L));
			}

			// -1: failed
			if (message.getLastMessageStatus() == -1) {
				viewHolder.textTv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_message_failed, 0, 0, 0);
				viewHolder.textTv.setCompoundDrawablePadding(mContext.getResources()
						.getDimensionPixelSize(R.dimen.spacing_small));
			} else {
				// For any other status the icon and padding are cleared, because a recycled row
				// may still carry them.
				viewHolder.textTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				viewHolder.textTv.setCompoundDrawablePadding(0);
			}
			switch (message.getLastMessageType()) {
				case 0:// text
					viewHolder.textTv.setText(message.getText());
					break;
				case 1:// audio
					viewHolder.textTv.setText(mContext.getString(R.string.message_audio));
					break;
				case 2:// photo
					viewHolder.textTv.setText(mContext.getString(R.string.message_photo));
					break;
			}
		} else if (message.getType() == 1) {// 系统私信
			String avatarUrl = "drawable://" + R.drawable.ic_system_message;
			ImageLoader.getInstance().displayImage(avatarUrl,
					viewHolder.fromUserAvatarIv, mAvatarOptions, mAnimateFirstListener);
			if (message.getUnreadCount() > 0) {
				if (message.getUnreadCount() > 99) {
					viewHolder.unreadCountTv.setText("99+");
				} else {
					viewHolder.unreadCountTv.setText(String.valueOf(message.getUnreadCount()));
				}
				viewHolder.unreadCountTv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.unreadCountTv.setVisibility(View.GONE);
			}

			viewHolder.fromUserNicknameTv.setText("系统消息");

			// Notices have no sending state, so the created time is always shown.
			viewHolder.createdTimeTv.setText(DateUtil
					.getReadableDateTime(message.getCreatedTime() * 1000L));

			// Nickname and title stay empty when the sender or the data map is missing, so the
			// notice text is still built.
			String nickname = "";
			try {
				nickname = message.getFromUser().getNickname();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String videoTitle = "";
			try {
				videoTitle = (String) message.getLastMessageData().get("title");
			} catch (Exception e) {
				e.printStackTrace();
			}

			String systemMessageText = "";
			// lastMessageType picks the notice wording; a value outside 0 to 5 leaves the text
			// empty.
			switch (message.getLastMessageType()) {
				case 0:
					systemMessageText = "系统公告";
					break;
				case 1:
					systemMessageText = nickname + "关注了你";
					break;
				case 2:
					systemMessageText = nickname + "送了一朵花给你的视频【" + videoTitle + "】";
					break;
				case 3:
					systemMessageText = nickname + "评论了你的视频【" + videoTitle + "】";
					break;
				case 4:
					systemMessageText = nickname + "评论了你的动态";
					break;
				case 5:
					systemMessageText = nickname + "发表了一条新动态";
					break;
			}
			viewHolder.textTv.setText(systemMessageText);

		}

		return convertView;
	}

	/**
	 * Opens the given user's profile, passing the user under the "user" extra. It starts from the
	 * adapter's context with no new-task flag, so that context should be an Activity.
	 */
	private void intentToUser(User user) {

		Intent intent = new Intent(mContext, UserActivity.class);
		intent.putExtra("user", user);
		mContext.startActivity(intent);
	}

	private ImageLoadingListener mAnimateFirstListener;

	/**
	 * Fades a URI in only on its first load. The static list is shared by all instances of this
	 * adapter, grows per distinct URI and is never cleared.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(
				new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

	private static class ViewHolder {
		ImageView fromUserAvatarIv;
		TextView unreadCountTv;
		TextView fromUserNicknameTv;
		TextView createdTimeTv;
		TextView textTv;
	}

}
