/*
 * Displays a list of game photos in which each item is a path string appended to the media host to
 * form the image URL. The ArrayAdapterCompat base class holds and returns the items. getView only
 * inflates or reuses a row and starts the image load into its single ImageView. White placeholders
 * cover loading, empty and failed images, results are cached in memory and on disk, and each URL
 * fades in only on its first successful load.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.util.ArrayAdapterCompat;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GamePhotosListAdapter extends ArrayAdapterCompat<String> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private DisplayImageOptions mPhotoOptions;
    private ImageLoadingListener mAnimateFirstListener;

    public GamePhotosListAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0);

        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A plain white colour resource is the placeholder, so an unloaded row shows a blank white
        // area.
        mPhotoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.white)
                .showImageForEmptyUri(android.R.color.white)
                .showImageOnFail(android.R.color.white)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        mAnimateFirstListener = new AnimateFirstDisplayListener();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and tags a holder only for a new row; a recycled row reuses the ImageView
        // cached in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_item_game_photo, parent, false);

            holder.photoIv = (ImageView) convertView.findViewById(R.id.list_item_game_photo_iv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each item is appended to the host with no scheme check, so items must be paths relative
        // to the media host.
        String photo = getItem(position);
        ImageLoader.getInstance().displayImage("http://www.media-host.example" + photo, holder.photoIv, mPhotoOptions, mAnimateFirstListener);
        ImageLoader.getInstance().displayImage("http://www.media-host.example" + photo, holder.photoIv, mPhotoOptions, mAnimateFirstListener);
        ImageLoader.getInstance().displayImage("http://www.media-host.example" + photo, holder.photoIv, mPhotoOptions, mAnimateFirstListener);
        ImageLoader.getInstance().displayImage("http://www.media-host.example" + photo, holder.photoIv, mPhotoOptions, mAnimateFirstListener);
        ImageLoader.getInstance().displayImage("http://www.media-host.example" + photo, holder.photoIv, mPhotoOptions, mAnimateFirstListener);

        return convertView;
    }

    /**
     * This nested class has its own static list of shown URLs, shared by all its instances. A URL
     * fades in over 500 ms on its first successful load, and a null bitmap leaves it unrecorded.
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
     * Caches the row's single ImageView so a reused row needs no further lookup.
     */
    static class ViewHolder {
        ImageView photoIv;
    }
}
