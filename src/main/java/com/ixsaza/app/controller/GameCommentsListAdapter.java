/*
 * Feeds a game's comment list in which position 0 is always an "add comment" row and each later
 * position shows one GameComment, offset by one into mComments. A tap on the first row's text is
 * forwarded to the OnGameCommentListener given at construction. A tap on a comment row's avatar or
 * nickname opens UserActivity for that comment's author. clear and addAll change the comments and
 * call notifyDataSetChanged so the list redraws. Avatars load through the shared ImageLoader with
 * rounded corners, a round placeholder and a one-time fade-in per URL.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.GameComment;
import com.ixsaza.app.model.User;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.view.activity.UserActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameCommentsListAdapter extends BaseAdapter {
    /**
     * These ids also serve as positions: TYPE_ADD_COMMENT equals the add row's list position, and
     * getItem and getItemViewType compare positions against it.
     */
    private static final int TYPE_ADD_COMMENT = 0;
    private static final int TYPE_COMMENT = 1;
    private static final int TYPES_COUNT = TYPE_COMMENT + 1;

    private static final String TAG = "GameCommentsListAdapter";

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private DisplayImageOptions mAvatarOptions;
    private ImageLoadingListener mAnimateFirstListener;

    private ArrayList<GameComment> mComments;

    /**
     * May be null; the add row's click handler checks before calling it.
     */
    private OnGameCommentListener mOnGameCommentListener;

    public interface OnGameCommentListener {
        public void addComment();
    }

    public GameCommentsListAdapter(Context context, OnGameCommentListener onGameCommentListener) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The corner radius is read from a dimension resource and converted to whole pixels for
        // the current display.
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

        mComments = new ArrayList<GameComment>();

        mOnGameCommentListener = onGameCommentListener;
    }

    public void clear() {
        mComments.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so showing a fresh set means calling clear first.
     */
    public void addAll(List<GameComment> comments) {
        mComments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Never zero, because the add row is counted even when there are no comments.
        return 1 + mComments.size();
    }

    @Override
    public GameComment getItem(int position) {
        // Position 3 returns mComments.get(2). Position 0 returns null, so callers must check the
        // view type before using the result.
        return position == TYPE_ADD_COMMENT ? null : mComments.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return position == TYPE_ADD_COMMENT ? TYPE_ADD_COMMENT : TYPE_COMMENT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_ADD_COMMENT) {
            AddCommentViewHolder holder;
            // ListView passes back only a view of the same type, so a reused view here always
            // holds an AddCommentViewHolder.
            if (convertView == null) {
                holder = new AddCommentViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.list_item_add_comment, parent, false);

                holder.textTv = (TextView) convertView.findViewById(R.id.list_item_add_comment_tv);

                convertView.setTag(holder);
            } else {
                holder = (AddCommentViewHolder) convertView.getTag();
            }

            // Attached on every bind, not only on inflation, so a reused row always forwards to
            // this adapter's listener.
            holder.textTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnGameCommentListener != null) {
                        mOnGameCommentListener.addComment();
                    }
                }
            });
        } else {
            CommentViewHolder holder;
            if (convertView == null) {
                holder = new CommentViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.list_item_game_comment, parent, false);

                holder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_game_comment_user_avatar_iv);
                holder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_game_comment_user_nickname_tv);
                holder.textTv = (TextView) convertView.findViewById(R.id.list_item_game_comment_text_tv);
                holder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_game_comment_created_time_tv);
                holder.rateRb = (RatingBar) convertView.findViewById(R.id.list_item_game_comment_rate_rb);

                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }

            GameComment comment = getItem(position);
            // The click handlers below call getItem again when tapped, so they open whichever
            // comment sits at this position at that moment.
            final int tempPosition = position;

            // The avatar value is used as the image URI unchanged, with no host prefix; an empty
            // value shows the round placeholder.
            ImageLoader.getInstance().displayImage(comment.getUser().getAvatar(), holder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
            holder.userNicknameTv.setText(comment.getUser().getNickname());
            holder.textTv.setText(comment.getText());
            holder.createdTimeTv.setText(DateUtil.getReadableDateTime(comment.getCreatedTime()));
            holder.rateRb.setRating(comment.getRate());

            // The avatar and nickname both open the author's profile, and both are rebound on each
            // call so a recycled row opens the right user.
            holder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToUser(getItem(tempPosition).getUser());
                }
            });
            holder.userNicknameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToUser(getItem(tempPosition).getUser());
                }
            });
        }

        return convertView;
    }

    /**
     * Passes the whole User under the extra key "user" and starts UserActivity from the adapter's
     * context.
     */
    private void intentToUser(User user) {
        Intent intent = new Intent(mContext, UserActivity.class);
        intent.putExtra("user", user);
        mContext.startActivity(intent);
    }

    /**
     * This nested class has its own static list, separate from the other adapters' lists. Each
     * avatar URL fades in over 500 ms only on its first successful load, and a null bitmap leaves
     * the URL unrecorded.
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

    /**
     * Caches a comment row's views so a reused row is bound without further findViewById lookups.
     */
    private static class CommentViewHolder {
        ImageView userAvatarIv;
        TextView userNicknameTv;
        TextView textTv;
        TextView createdTimeTv;
        RatingBar rateRb;
    }

    private static class AddCommentViewHolder {
        TextView textTv;
    }
}
