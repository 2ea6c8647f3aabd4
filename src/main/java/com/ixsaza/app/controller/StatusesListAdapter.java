/*
 * Feeds Status entries into a ListView. Each row shows the poster's avatar and nickname, a
 * readable creation time, a sentence chosen by status type, a video thumbnail with duration, game,
 * popularity and flower counts, and a nested list of that status's comments. Tapping the avatar or
 * nickname opens UserActivity, and tapping the thumbnail opens Video1Activity, with the item's
 * user or video as an extra. Taps on the row, the comment button and single comments go to an
 * OnCommentInteractionListener with the status position. addComment and deleteComment change a
 * status's comment list in place and then refresh the list.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.StatusComment;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.activity.Video1Activity;
import com.ixsaza.app.view.custom.DynamicHeightImageView;
import com.ixsaza.app.view.custom.WrapHeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StatusesListAdapter extends ArrayAdapterCompat<Status> {
    private static final String TAG = StatusesListAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Callbacks supplied by the hosting screen, each given the status position in this adapter.
     * The comment-item callbacks also receive the tapped StatusComment and an action code, which
     * getView passes as 0 in both places.
     */
    public interface OnCommentInteractionListener {
        void onStatusClicked(int position);
        void onCommentClicked(int position);
        void onCommentItemClicked(int position, StatusComment comment, int action);
        void onCommentItemLongClicked(int position, StatusComment comment, int action);
    }
    private OnCommentInteractionListener mOnCommentInteractionListener;
    private DisplayImageOptions mAvatarOptions;
    private DisplayImageOptions mThumbOptions;
    private ImageLoadingListener mAnimateFirstListener;

    /**
     * The listener may be null. Every callback site checks for null, so with no listener those
     * events are simply dropped.
     */
    public StatusesListAdapter(Context context, OnCommentInteractionListener onCommentInteractionListener) {
        super(context, 0);

        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAnimateFirstListener = new AnimateFirstDisplayListener();
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_medium)
                .showImageForEmptyUri(R.drawable.default_avatar_round_medium)
                .showImageOnFail(R.drawable.default_avatar_round_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(mContext.getResources().getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
                .build();
        // Thumbnails show plain black while loading, for an empty URI and on failure. They use the
        // same caching and EXIF handling as avatars but no rounded corners.
        mThumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.black)
                .showImageForEmptyUri(android.R.color.black)
                .showImageOnFail(android.R.color.black)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        mAnimateFirstListener = new AnimateFirstDisplayListener();
        mOnCommentInteractionListener = onCommentInteractionListener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * With every position disabled, the ListView's own item click and selection never fire for
     * these rows. All interaction comes from the click listeners that getView attaches to each row
     * and its children.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.list_item_status, parent, false);

            viewHolder.dividerV = convertView.findViewById(R.id.list_item_status_divider_v);
            viewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_status_user_avatar_iv);
            viewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_status_user_nickname_tv);
            viewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_status_created_time_tv);
            viewHolder.textTv = (TextView) convertView.findViewById(R.id.list_item_status_text_tv);
            viewHolder.videoThumbDhIv = (DynamicHeightImageView) convertView.findViewById(R.id.list_item_status_video_thumb_dhiv);
            viewHolder.videoDurationTv = (TextView) convertView.findViewById(R.id.list_item_status_video_duration_tv);
            viewHolder.videoGameNameTv = (TextView) convertView.findViewById(R.id.list_item_status_video_game_name_tv);
            viewHolder.videoViewsCountTv = (TextView) convertView.findViewById(R.id.list_item_status_video_views_count_tv);
            viewHolder.videoPraisesCountTv = (TextView) convertView.findViewById(R.id.list_item_status_video_praises_count_tv);
            viewHolder.commentTv = (TextView) convertView.findViewById(R.id.list_item_status_comment_tv);
            viewHolder.commentsWhlv = (WrapHeightListView) convertView.findViewById(R.id.list_item_status_comments_whlv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Status status = getItem(position);

        // Only position 0 gets the spacing_xlarge top margin on its divider. Every other position
        // is reset to 0, so a recycled first row does not keep the gap. The cast assumes the
        // divider sits in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.dividerV.getLayoutParams();
        int marginTop = 0;
        if (position == 0) {
            marginTop = mContext.getResources().getDimensionPixelSize(R.dimen.spacing_xlarge);
        }
        layoutParams.setMargins(0, marginTop, 0, 0);
        viewHolder.dividerV.setLayoutParams(layoutParams);

        // A missing userface, or one starting with "http:" or "https:", is used as it is. Anything
        // else is treated as a path on the game site and gets the site host prepended.
        String userAvatar;
        if (status.getUserface() == null || status.getUserface().startsWith("http:") || status.getUserface().startsWith("https:")) {
            userAvatar = status.getUserface();
        } else {
            userAvatar = "http://www.gamesite.example" + status.getUserface();
        }
        ImageLoader.getInstance().displayImage(userAvatar, viewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
        // These listeners capture the final position, so they are recreated on each bind to point
        // at the row's current item.
        viewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToUser(position);
            }
        });
        viewHolder.userNicknameTv.setText(status.getNickname());
        viewHolder.userNicknameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToUser(position);
            }
        });
        // createdTime is multiplied by 1000L in long arithmetic, so seconds become milliseconds;
        // for example, 1,500,000,000 becomes 1,500,000,000,000.
        viewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(status.getCreatedTime() * 1000L));
        // Types 1, 2 and 3 each pick a fixed sentence that wraps the title in brackets; no other
        // type writes to textTv.
        switch (status.getType()) {
            case 1:
                viewHolder.textTv.setText("发布了一个视频【" + status.getTitle() + "】");
                break;
            case 2:
                viewHolder.textTv.setText("给视频【" + status.getTitle() + "】送花了");
                break;
            case 3:
                viewHolder.textTv.setText("评论了【" + status.getTitle() + "】");
                break;
        }
        // Unlike the avatar, the thumbnail path always has the site host put in front of it, with
        // no check for an absolute URL.
        ImageLoader.getInstance().displayImage("http://www.gamesite.example" + status.getImgUrl(), viewHolder.videoThumbDhIv, mThumbOptions, mAnimateFirstListener);
        viewHolder.videoThumbDhIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentToVideo(position);
            }
        });
        viewHolder.videoDurationTv.setText(TextUtil.getReadableDuration(status.getLength() * 1000));
        // Only the localized game label is wrapped in the grey font tag. The game name follows it
        // inside square brackets.
        viewHolder.videoGameNameTv.setText(Html.fromHtml("<font color='#999999'>" + mContext.getString(R.string.game) + "</font>[" + status.getGame() + "]"));
        viewHolder.videoViewsCountTv.setText(mContext.getString(R.string.popularity) + ":" + status.getPop());
        viewHolder.videoPraisesCountTv.setText(mContext.getString(R.string.flower) + ":" + status.getFlower());
        viewHolder.commentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCommentInteractionListener != null) {
                    mOnCommentInteractionListener.onCommentClicked(position);
                }
            }
        });
        // Each bind with a non-empty comment list builds a fresh StatusCommentsListAdapter, so the
        // nested list shows only this status's comments. A null or empty list hides the nested
        // view.
        if (status.getComments() != null && status.getComments().size() > 0) {
            final StatusCommentsListAdapter adapter = new StatusCommentsListAdapter(mContext);
            viewHolder.commentsWhlv.setAdapter(adapter);
            adapter.addAll(status.getComments());
            viewHolder.commentsWhlv.setVisibility(View.VISIBLE);
            // The nested listeners look up the comment through this bind's adapter using the inner
            // itemPosition. The captured position still identifies the status in the outer list.
            viewHolder.commentsWhlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                    if (mOnCommentInteractionListener != null) {
                        mOnCommentInteractionListener.onCommentItemClicked(position, adapter.getItem(itemPosition), 0);
                    }
                }
            });
            viewHolder.commentsWhlv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                    if (mOnCommentInteractionListener != null) {
                        mOnCommentInteractionListener.onCommentItemLongClicked(position, adapter.getItem(itemPosition), 0);
                    }
                    // Returning true consumes the long press even when there is no listener.
                    return true;
                }
            });
        } else {
            viewHolder.commentsWhlv.setVisibility(View.GONE);
        }

        // Row taps are handled by this view listener because isEnabled switches off the ListView's
        // own item clicks.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCommentInteractionListener != null) {
                    mOnCommentInteractionListener.onStatusClicked(position);
                }
            }
        });

        return convertView;
    }

    /**
     * getItem runs at tap time, so the extra comes from whichever item is at that position when
     * the tap happens.
     */
    private void intentToUser(int position) {
        Intent intent = new Intent(mContext, UserActivity.class);
        intent.putExtra("user", getItem(position).getUser());
        mContext.startActivity(intent);
    }

    private void intentToVideo(int position) {
        Intent intent = new Intent(mContext, Video1Activity.class);
        intent.putExtra("video", getItem(position).getVideo());
        mContext.startActivity(intent);
    }

    /**
     * The comment list is created on first use, the comment is appended at the end, and
     * notifyDataSetChanged makes getView rebuild the nested adapter with the new entry.
     * statusPosition must be a valid position in this adapter.
     */
    public void addComment(int statusPosition, StatusComment comment) {
        Status status = getItem(statusPosition);
        if (status.getComments() == null) {
            status.setComments(new ArrayList<StatusComment>());
        }
        status.getComments().add(comment);
        notifyDataSetChanged();
    }

    /**
     * Removes the first comment whose id equals the given comment's id, matching by id rather than
     * by object identity. The break right after remove stops the for-each loop from moving on over
     * the changed list. The refresh runs even when nothing matched.
     */
    public void deleteComment(int statusPosition, StatusComment comment) {
        Status status = getItem(statusPosition);
        for (StatusComment c : status.getComments()) {
            if (c.getId() == comment.getId()) {
                status.getComments().remove(c);
                break;
            }
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        View dividerV;
        ImageView userAvatarIv;
        TextView userNicknameTv;
        TextView createdTimeTv;
        TextView textTv;
        DynamicHeightImageView videoThumbDhIv;
        TextView videoDurationTv;
        TextView videoGameNameTv;
        TextView videoViewsCountTv;
        TextView videoPraisesCountTv;
        TextView commentTv;
        WrapHeightListView commentsWhlv;
    }

    /**
     * The fade-on-first-display logic is the same as in SocialUsersListAdapter's listener, but
     * this class keeps its own static URI list. An image already faded in by one adapter therefore
     * fades again the first time the other adapter shows it.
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
