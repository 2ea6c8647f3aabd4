/*
 * Binds SocialUser items into list rows. Each row shows a rounded avatar, the person's name, and
 * either a linked account's nickname with a follow/unfollow icon or an invite label. getView
 * inflates list_item_social_user only when no recycled row is given, keeps its child views in a
 * ViewHolder stored as the view tag, and fills them from getItem(position). Every avatar load
 * shares one set of display options and a listener that fades an image in only the first time its
 * URI finishes loading.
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
import com.ixsaza.app.model.SocialUser;
import com.ixsaza.app.util.ArrayAdapterCompat;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SocialUsersListAdapter extends ArrayAdapterCompat<SocialUser> {
    private int mType;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mAvatarOptions;
    private ImageLoadingListener mAnimateFirstListener;

    public SocialUsersListAdapter(Context context, int type) {
        super(context, 0);

        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mType = type;

        mAnimateFirstListener = new AnimateFirstDisplayListener();
        // The round default avatar is shown while loading, for an empty URI and on failure.
        // Results are cached in memory and on disk, and EXIF orientation is applied. Corners are
        // rounded by the list_item_hot_user_avatar_corner_size dimension, converted to pixels.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_medium)
                .showImageForEmptyUri(R.drawable.default_avatar_round_medium)
                .showImageOnFail(R.drawable.default_avatar_round_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(mContext.getResources().getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
                .build();

        mAnimateFirstListener = new AnimateFirstDisplayListener();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Child views are looked up once per inflated row. A recycled row gets them back from its
        // tag instead. Inflating with attachToRoot false leaves it to the ListView to attach the
        // row.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.list_item_social_user, parent, false);

            viewHolder.avatarIv = (ImageView) convertView.findViewById(R.id.list_item_social_user_avatar_iv);
            viewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_social_user_nickname_tv);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.list_item_social_user_name_tv);
            viewHolder.followUnfollowIv = (ImageView) convertView.findViewById(R.id.list_item_social_user_follow_unfollow_iv);
            viewHolder.inviteTv = (TextView) convertView.findViewById(R.id.list_item_social_user_invite_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SocialUser socialUser = getItem(position);

        // This runs on every bind, so a recycled ImageView gets the current user's avatar in place
        // of the one it showed before.
        ImageLoader.getInstance().displayImage(socialUser.getAvatar(), viewHolder.avatarIv, mAvatarOptions, mAnimateFirstListener);

        viewHolder.nameTv.setText(socialUser.getName());

        // A non-null linked user shows the nickname and the follow/unfollow icon and hides invite;
        // otherwise it is the reverse. Both branches set all three visibilities because a recycled
        // row may arrive in either state.
        if (socialUser.getUser() != null) {
            viewHolder.userNicknameTv.setText(socialUser.getUser().getNickname());
            viewHolder.userNicknameTv.setVisibility(View.VISIBLE);
            viewHolder.followUnfollowIv.setVisibility(View.VISIBLE);
            viewHolder.inviteTv.setVisibility(View.GONE);
        } else {
            viewHolder.userNicknameTv.setVisibility(View.GONE);
            viewHolder.followUnfollowIv.setVisibility(View.GONE);
            viewHolder.inviteTv.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView avatarIv;
        TextView userNicknameTv;
        TextView nameTv;
        ImageView followUnfollowIv;
        TextView inviteTv;
    }

    /**
     * A null bitmap is ignored. Otherwise the image fades in over 500 ms only if its URI is not
     * yet in the static displayedImages list, which is shared by every instance of this class. For
     * example, URI A loads, fades and is recorded, and a later load of A in any row then appears
     * without the fade.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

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
}
