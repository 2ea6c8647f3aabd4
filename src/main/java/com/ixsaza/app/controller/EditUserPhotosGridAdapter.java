/*
 * Backs a grid of a user's photos for editing, showing up to MAX_COUNT photo cells plus a trailing
 * "add" cell while there is room. getCount, getItem and getItemViewType share one three-way rule
 * on mPhotos.size(): empty, below MAX_COUNT, or at or above it. getView relies on getItemViewType
 * to choose between the two layouts and their holder types. addPhoto, deletePhoto, selectPhoto and
 * setmPhotos each change mPhotos and then call notifyDataSetChanged so the grid redraws. Images
 * come through the shared ImageLoader with default-avatar placeholders and fade in once per URL.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.view.custom.DynamicHeightImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EditUserPhotosGridAdapter extends BaseAdapter {
    /**
     * View type ids must run from 0 to getViewTypeCount() - 1, and TYPES_COUNT keeps that by being
     * one past the last id.
     */
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_ADD = 1;
    private static final int TYPES_COUNT = TYPE_ADD + 1;

    /**
     * Cap on shown cells. Once mPhotos.size() reaches it, the add cell is dropped and getCount
     * stays at 10, so photos past index 9 are not shown.
     */
    private static final int MAX_COUNT = 10;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * The same drawable stands in while loading, for an empty URL and after a failure, and results
     * are cached in memory and on disk.
     */
    private DisplayImageOptions mPhotoOptions;
    private ImageLoadingListener mAnimateFirstListener;

    private List<Photo> mPhotos;

    public EditUserPhotosGridAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mPhotoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_medium)
                .showImageForEmptyUri(R.drawable.default_avatar_medium)
                .showImageOnFail(R.drawable.default_avatar_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        mAnimateFirstListener = new AnimateFirstDisplayListener();

        // Starts empty, so a new adapter shows just the add cell.
        mPhotos = new ArrayList<Photo>();
    }

    @Override
    public int getCount() {
        // One extra cell for the "add" button until the grid holds MAX_COUNT photos.
        return mPhotos.size() == 0 ? 1 : (mPhotos.size() < MAX_COUNT ? (mPhotos.size() + 1) : MAX_COUNT);
    }

    @Override
    public Photo getItem(int position) {
        // Returns null for the add cell, including the single cell of an empty grid. With 3
        // photos, positions 0 to 2 give mPhotos.get(position) and position 3 gives null. With 10
        // or more photos, every position maps straight to a photo.
        return mPhotos.size() == 0 ? null : (mPhotos.size() < MAX_COUNT ? (position == mPhotos.size() ? null : mPhotos.get(position)) : mPhotos.get(position));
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
        // Mirrors getItem: the one cell whose item is null is TYPE_ADD, so getView never binds a
        // null photo.
        return mPhotos.size() == 0 ? TYPE_ADD : (mPhotos.size() < MAX_COUNT ? (position == mPhotos.size() ? TYPE_ADD : TYPE_PHOTO) : TYPE_PHOTO);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_PHOTO:
                PhotoViewHolder photoHolder;
                // ListView hands back only a view of the same type, so a recycled view here always
                // carries a PhotoViewHolder tag.
                if (convertView == null) {
                    photoHolder = new PhotoViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.grid_item_user_photo, parent, false);
                    photoHolder.photoDhiv = (DynamicHeightImageView) convertView.findViewById(R.id.grid_item_hot_user_photo_dhiv);
                    photoHolder.avatarDhiv = (DynamicHeightImageView) convertView.findViewById(R.id.grid_item_hot_user_photo_avatar_dhiv);
                    convertView.setTag(photoHolder);
                } else {
                    photoHolder = (PhotoViewHolder) convertView.getTag();
                }

                Photo photo = getItem(position);
                String photoUrl;
                // Only values starting with "http:" or "https:" are used as they are; anything else
                // is treated as a path and appended to the media host.
                if (photo.getUrl().startsWith("http:") || photo.getUrl().startsWith("https:")) {
                    photoUrl = photo.getUrl();
                } else {
                    photoUrl = "http://www.media-host.example" + photo.getUrl();
                }

                ImageLoader.getInstance().displayImage(photoUrl, photoHolder.photoDhiv, mPhotoOptions, mAnimateFirstListener);
                // Visibility is set on every bind so a recycled cell never keeps the badge state
                // of the photo it showed before; only the value 1 shows it.
                photoHolder.avatarDhiv.setVisibility(photo.getAvatar() == 1 ? View.VISIBLE : View.GONE);
                break;
            // The add cell has no per-position data, so nothing is bound after inflating or
            // reusing it.
            case TYPE_ADD:
                AddViewHolder addHolder;
                if (convertView == null) {
                    addHolder = new AddViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.grid_item_user_photo_add, parent, false);
                    addHolder.addDhiv = (DynamicHeightImageView) convertView.findViewById(R.id.grid_item_user_photo_add_dhiv);
                    convertView.setTag(addHolder);
                } else {
                    addHolder = (AddViewHolder) convertView.getTag();
                }
                break;
        }

        return convertView;
    }

    /**
     * Appends at the end, so with fewer than MAX_COUNT photos the new photo takes the add cell's
     * old position and the add cell moves one place right.
     */
    public void addPhoto(Photo photo) {
        this.mPhotos.add(photo);
        notifyDataSetChanged();
    }

    /**
     * position indexes mPhotos directly, so the add cell's position is not a valid index here.
     */
    public void deletePhoto(int position) {
        this.mPhotos.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Visits each shown cell and skips the add cell through its null item. The photo at position
     * gets avatar 1 and every other visited photo gets 0, so at most one shown photo is marked. A
     * position on the add cell clears all shown flags. Photos beyond the first MAX_COUNT are not
     * visited and keep their flag.
     */
    public void selectPhoto(int position) {
        for (int i = 0; i < getCount(); ++i) {
            Photo p = getItem(i);
            if (p != null) {
                if (position == i) {
                    this.getItem(position).setAvatar(1);
                } else {
                    this.getItem(i).setAvatar(0);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, so later addPhoto and deletePhoto calls also change the
     * caller's list.
     */
    public void setmPhotos(List<Photo> photos) {
        this.mPhotos = photos;
        notifyDataSetChanged();
    }

    /**
     * displayedImages is static, so one list of shown URLs is shared by every instance of this
     * nested class. A URL fades in over 500 ms on its first successful load and appears at once
     * afterwards. A null bitmap leaves the URL unrecorded.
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
     * Caches the two image views of a photo cell so a reused view needs no further findViewById
     * lookups.
     */
    static class PhotoViewHolder {
        DynamicHeightImageView avatarDhiv;
        DynamicHeightImageView photoDhiv;
    }

    static class AddViewHolder {
        DynamicHeightImageView addDhiv;
    }
}
