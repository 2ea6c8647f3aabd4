/*
 * Fills rows of a list of system messages: each row shows the sender's avatar and nickname, a
 * readable creation time and a line of text chosen by message type. getView reuses rows through a
 * ViewHolder kept in the view tag. It loads the avatar through the shared ImageLoader with
 * rounded, cached options built once in the constructor. Taps on the avatar or nickname go to
 * intentToUser, which opens the user screen. The nested listener fades an avatar in only the first
 * time its URI finishes loading.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.view.activity.UserActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SystemMessagesListAdapter extends ArrayAdapterCompat<SysMessage> {

    /**
     * Kept for building the user-screen intent and for reading resources.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private DisplayImageOptions mAvatarOptions;
    private ImageLoadingListener mAnimateFirstListener;

    public SystemMessagesListAdapter(Context context) {
        // Resource id 0 is passed because rows are inflated here in getView, not by the base
        // class.
        super(context, 0);

        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Built once and shared by every row; the same default round avatar covers loading, an
        // empty URI and failure, and the corner radius is a dimension resource converted to
        // pixels.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_medium)
                .showImageForEmptyUri(R.drawable.default_avatar_round_medium)
                .showImageOnFail(R.drawable.default_avatar_round_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(mContext.getResources().getDimensionPixelSize(
                        R.dimen.grid_item_hot_user_avatar_corner_size)))
                .build();
        // One listener instance serves all rows, and its record of already shown images is static.
        mAnimateFirstListener = new AnimateFirstDisplayListener();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no recycled row, so a new one is inflated with
        // attachToRoot false and its child views are looked up once and kept in the tag; a reused
        // row only reads the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_item_system_message, parent, false);

            viewHolder.fromUserAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_system_message_from_user_avatar_iv);
            viewHolder.fromUserNicknameTv = (TextView) convertView.findViewById(R.id.list_item_system_message_from_user_nickname_tv);
            viewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_system_message_created_time_tv);
            viewHolder.textTv = (TextView) convertView.findViewById(R.id.list_item_system_message_text_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SysMessage sysMessage = getItem(position);

        String fromUserAvatarUrl;
        // A missing avatar, or one starting with "http:" or "https:", is used as it is. Anything
        // else is treated as a path on the media host and gets the host prefix.
        if (sysMessage.getFromUser().getAvatar() == null
                || sysMessage.getFromUser().getAvatar().startsWith("http:")
                || sysMessage.getFromUser().getAvatar().startsWith("https:")) {
            fromUserAvatarUrl = sysMessage.getFromUser().getAvatar();
        } else {
            fromUserAvatarUrl = "http://www.mediahub.example" + sysMessage.getFromUser().getAvatar();
        }
        ImageLoader.getInstance().displayImage(
                fromUserAvatarUrl,
                viewHolder.fromUserAvatarIv,
                mAvatarOptions,
                mAnimateFirstListener);
        // Listeners are set on every bind, not only on inflation, so a recycled row points at its
        // current position; the item is read again at click time, so the user opened is whatever
        // sits at that position when tapped.
        viewHolder.fromUserAvatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentToUser(getItem(position).getFromUser());
            }
        });

        viewHolder.fromUserNicknameTv.setText(sysMessage.getFromUser().getNickname());
        viewHolder.fromUserNicknameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentToUser(getItem(position).getFromUser());
            }
        });

        // Creation time is held in seconds; multiplying by 1000L gives milliseconds as a long,
        // e.g. 1500000000 becomes 1500000000000, which an int product could not hold.
        viewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(sysMessage.getCreatedTime() * 1000L));

        // Stays empty if reading the data map throws, for example when getData() returns null or
        // the title value is not a String and the cast fails.
        String videoTitle = "";
        try {
            videoTitle = (String) sysMessage.getData().get("title");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String messageTitle = "";
        // Only types 0 to 5 produce text, and types 2 and 3 embed the video title; any other type
        // leaves the line empty.
        switch (sysMessage.getType()) {
            case 0:
                messageTitle = "\u7cfb\u7edf\u516c\u544a";
                break;
            case 1:
                messageTitle = "\u5173\u6ce8\u4e86\u4f60";
                break;
            case 2:
                messageTitle = "\u9001\u4e86\u4e00\u6735\u82b1\u7ed9\u4f60\u7684\u89c6\u9891\u3010" + videoTitle + "\u3011";
                break;
            case 3:
                messageTitle = "\u8bc4\u8bba\u4e86\u4f60\u7684\u89c6\u9891\u3010" + videoTitle + "\u3011";
                break;
            case 4:
                messageTitle = "\u8bc4\u8bba\u4e86\u4f60\u7684\u52a8\u6001";
                break;
            case 5:
                messageTitle = "\u53d1\u8868\u4e86\u4e00\u6761\u65b0\u52a8\u6001";
                break;
        }
        viewHolder.textTv.setText(messageTitle);

        return convertView;
    }

    /**
     * The User goes in as the "user" extra, so it must be a type an Intent extra accepts.
     */
    private void intentToUser(User user) {
        Intent intent = new Intent(mContext, UserActivity.class);
        intent.putExtra("user", user);
        mContext.startActivity(intent);
    }

    /**
     * Holds one row's child views so findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        ImageView fromUserAvatarIv;
        TextView fromUserNicknameTv;
        TextView createdTimeTv;
        TextView textTv;

    }

    /**
     * Only the first successful load of each URI fades in; later loads of the same URI, in any row
     * or adapter instance, show without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every instance; entries are only added, so each URI animates
         * once while the class stays loaded.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves nothing to animate, so it is neither animated nor recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades over 500 ms, then records the URI so it is not animated again.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
