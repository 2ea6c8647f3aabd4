/*
 * Feeds a sticky-header list in which each row pairs two consecutive videos from one flat list.
 * Rows and headers both map row n to flat index n*2. A row's header comes from its first video's
 * category id, and id 0 gets a fixed title. addAll and clear change the flat list and notify the
 * list, which recounts the rows. Thumbnails and avatars load through the shared ImageLoader, and a
 * shared listener fades each image URI in only the first time it appears. Taps open Video1Activity
 * or UserActivity with the video or user as an extra.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.TextUtil;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.activity.Video1Activity;
import com.ixsaza.app.view.custom.DynamicHeightImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Only a row's first video decides its header. A pair that crosses two categories is therefore
 * grouped under the category of its first video.
 */
public class CategoryVideosListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * While loading, for an empty URI, or after a failed load, thumbnails show plain black. The
     * images are cached in memory and on disk.
     */
    private DisplayImageOptions mThumbOptions;
    /**
     * Avatars fall back to the small round default drawable. They are drawn with rounded corners
     * whose radius is the list_item_hot_user_avatar_corner_size dimension.
     */
    private DisplayImageOptions mAvatarOptions;
    /**
     * One listener instance serves every image load made by this adapter.
     */
    private ImageLoadingListener mAnimateFirstListener;

    /**
     * A flat list of videos. Row n shows indices 2n and 2n+1.
     */
    private ArrayList<Video> mVideos;

    public CategoryVideosListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mThumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.black)
                .showImageForEmptyUri(android.R.color.black)
                .showImageOnFail(android.R.color.black)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_small)
                .showImageForEmptyUri(R.drawable.default_avatar_round_small)
                .showImageOnFail(R.drawable.default_avatar_round_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(mContext.getResources()
                        .getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
                .build();
        mAnimateFirstListener = new AnimateFirstDisplayListener();

        mVideos = new ArrayList<>();
    }

    /**
     * Counts videos, not rows. getCount gives the row count.
     */
    public int getVideosCount() {
        return mVideos.size();
    }

    /**
     * The position is a row index. Row 3 reads the category of video 6, the first video in that
     * row.
     */
    public String getCategoryName(int position) {
        return mVideos.get(position * 2).getCategoryName();
    }

    @Override
    public long getHeaderId(int position) {
        // Rows next to each other with equal category ids share one sticky header.
        return mVideos.get(position * 2).getCategoryId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_grid_header_video, parent, false);

            holder.titleTv = (TextView) convertView.findViewById(R.id.list_grid_header_video_category_title_tv);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Both branches set every compound drawable and the padding. A recycled header may have
        // shown the other kind before, so nothing is left over from it.
        if (getHeaderId(position) == 0) {
            holder.titleTv.setText(R.string.boutique_videos);
            holder.titleTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_category_left, 0, 0, 0);
            holder.titleTv.setCompoundDrawablePadding(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.spacing_small));
        } else {
            // Category headers get an extra next arrow on the right. The id-0 header shows only
            // the left icon and a fixed string.
            holder.titleTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_category_left, 0,
                    R.drawable.ic_detail_next, 0);
            holder.titleTv.setText(mVideos.get(position * 2).getCategoryName());
            holder.titleTv.setCompoundDrawablePadding(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.spacing_small));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Rounds up, so an odd video is still given a row. With 5 videos this gives 3 rows, and
        // with none it gives 0.
        int count = (int) Math.ceil((double) mVideos.size() / 2);
        LogUtil.log(Log.DEBUG, "=============", "============" + mVideos.size() + "=" + count);
        return count;
    }

    // Each row shows up to two videos; the second is only added if it has a valid id.
    @Override
    public List<Video> getItem(int position) {
        List<Video> videos = new ArrayList<>();
        videos.add(mVideos.get(position * 2));
        // The second video is added only if its index exists and its id is positive. With 5
        // videos, row 2 gets only index 4, because index 5 is out of range. A partner whose id is
        // 0 or below also leaves the row with one card.
        if (position * 2 + 1 < mVideos.size() && mVideos.get(position * 2 + 1).getId() > 0) {
            videos.add(mVideos.get(position * 2 + 1));
        }
        return videos;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_grid_item_video, parent, false);

            holder.rl1 = (RelativeLayout) convertView.findViewById(R.id.list_grid_item_video_rl1);
            holder.thumbDhiv1 = (DynamicHeightImageView) convertView
                    .findViewById(R.id.list_grid_item_video_thumb_dhiv1);
            holder.durationTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_duration_tv1);
            holder.titleTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_title_tv1);
            holder.userAvatarIv1 = (ImageView) convertView.findViewById(R.id.list_grid_item_video_user_avatar_iv1);
            holder.userNicknameTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_user_name_tv1);
            holder.playsCountTv1 = (TextView) convertView.findViewById(R.id.list_grid_item_video_plays_count_tv1);

            holder.rl2 = (RelativeLayout) convertView.findViewById(R.id.list_grid_item_video_rl2);
            holder.thumbDhiv2 = (DynamicHeightImageView) convertView
                    .findViewById(R.id.list_grid_item_video_thumb_dhiv2);
            holder.durationTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_duration_tv2);
            holder.titleTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_title_tv2);
            holder.userAvatarIv2 = (ImageView) convertView.findViewById(R.id.list_grid_item_video_user_avatar_iv2);
            holder.userNicknameTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_user_name_tv2);
            holder.playsCountTv2 = (TextView) convertView.findViewById(R.id.list_grid_item_video_plays_count_tv2);
            holder.v2 = convertView.findViewById(R.id.list_grid_item_video_v2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        List<Video> videos = getItem(position);

        final Video video1 = videos.get(0);

        // The thumbnail value is used as a path and appended to the fixed site host.
        ImageLoader.getInstance().displayImage("http://www.videosite.example" + video1.getThumbUrl(), holder.thumbDhiv1,
                mThumbOptions, mAnimateFirstListener);
        // The duration is multiplied by 1000 before formatting, so 90 becomes 90000.
        holder.durationTv1.setText(TextUtil.getReadableDuration(video1.getDuration() * 1000));
        holder.titleTv1.setText(video1.getTitle());
        String avatarUrl;
        // Avatar values that start with "http:" or "https:" are used unchanged, and a missing one
        // stays empty. Any other value is treated as a path and prefixed with the site host.
        if (video1.getUserAvatarUrl() == null || video1.getUserAvatarUrl().startsWith("http:") || video1.getUserAvatarUrl().startsWith("https:")) {
            avatarUrl = video1.getUserAvatarUrl();
        } else {
            avatarUrl = "http://www.videosite.example" + video1.getUserAvatarUrl();
        }
        ImageLoader.getInstance().displayImage(avatarUrl, holder.userAvatarIv1, mAvatarOptions, mAnimateFirstListener);
        // Listeners are attached again on every bind, so a recycled row opens the video and user
        // it shows now, not the ones it showed before.
        holder.userAvatarIv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToUser(video1.getVideoUser());
            }
        });
        holder.userNicknameTv1.setText(video1.getUserNickname());
        holder.userNicknameTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToUser(video1.getVideoUser());
            }
        });
        // The text reads as the localized popularity label, a colon, then the view count, such as
        // label:120.
        holder.playsCountTv1.setText(mContext.getString(R.string.popularity) + ":" + video1.getViewsCount());
        holder.rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToVideo(video1);
            }
        });

        // Two items mean the second card is filled in. Otherwise the card is hidden and the v2
        // view is shown in its place.
        if (videos.size() == 2) {
            final Video video2 = videos.get(1);

            // Visibility is set here again because an earlier bind of this recycled row may have
            // hidden the second card.
            holder.rl2.setVisibility(View.VISIBLE);
            holder.v2.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("http://www.videosite.example" + video2.getThumbUrl(),
                    holder.thumbDhiv2, mThumbOptions, mAnimateFirstListener);
            holder.durationTv2.setText(TextUtil.getReadableDuration(video2.getDuration() * 1000));
            holder.titleTv2.setText(video2.getTitle());
            String avatarUrl2;
            // This uses the same avatar URL rule as the first card.
            if (video2.getUserAvatarUrl() == null || video2.getUserAvatarUrl().startsWith("http:") || video2.getUserAvatarUrl().startsWith("https:")) {
                avatarUrl2 = video2.getUserAvatarUrl();
            } else {
                avatarUrl2 = "http://www.videosite.example" + video2.getUserAvatarUrl();
            }
            ImageLoader.getInstance().displayImage(avatarUrl2, holder.userAvatarIv2, mAvatarOptions,
                    mAnimateFirstListener);
            holder.userAvatarIv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToUser(video2.getVideoUser());
                }
            });
            holder.userNicknameTv2.setText(video2.getUserNickname());
            holder.userNicknameTv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToUser(video2.getVideoUser());
                }
            });
            holder.playsCountTv2.setText(mContext.getString(R.string.popularity) + ":" + video2.getViewsCount());
            holder.rl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToVideo(video2);
                }
            });
        } else {
            holder.rl2.setVisibility(View.GONE);
            holder.v2.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * After the list is emptied, getCount returns 0 and the list is told to redraw.
     */
    public void clear() {
        mVideos.clear();
        notifyDataSetChanged();
    }

    /**
     * Videos are appended, and then rows are recounted from the whole list. Adding to an odd-sized
     * list gives the old last row a partner. For example, 5 videos plus 1 turns row 2 into a pair.
     */
    public void addAll(List<Video> videos) {
        mVideos.addAll(videos);
        notifyDataSetChanged();
    }

    private void intentToVideo(Video video) {
        Intent intent = new Intent(mContext, Video1Activity.class);
        // putExtra takes the video as a Serializable or Parcelable value under the key "video".
        intent.putExtra("video", video);
        mContext.startActivity(intent);
    }

    private void intentToUser(User user) {
        Intent intent = new Intent(mContext, UserActivity.class);
        // The user is passed under the key "user".
        intent.putExtra("user", user);
        mContext.startActivity(intent);
    }

    static class ViewHolder {
        RelativeLayout rl1;
        ImageView thumbDhiv1;
        TextView durationTv1;
        TextView titleTv1;
        ImageView userAvatarIv1;
        TextView userNicknameTv1;
        TextView playsCountTv1;

        RelativeLayout rl2;
        ImageView thumbDhiv2;
        TextView durationTv2;
        TextView titleTv2;
        ImageView userAvatarIv2;
        TextView userNicknameTv2;
        TextView playsCountTv2;

        View v2;
    }

    static class HeaderViewHolder {
        TextView titleTv;
    }

    /**
     * Fades an image in the first time its URI finishes loading. Later loads of the same URI
     * appear at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * This list is static and synchronized, so every adapter shares it, and image-loading
         * threads may call back at the same time.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is skipped, so a failed load is not recorded as shown.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                // The URI is recorded only after the 500 ms fade starts, so each URI fades once.
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
