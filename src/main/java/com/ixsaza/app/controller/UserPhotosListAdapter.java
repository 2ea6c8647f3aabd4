package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.util.ArrayAdapterCompat;

/**
 * A user's photos, one image each, for the strip on the user's page.
 */
public class UserPhotosListAdapter extends ArrayAdapterCompat<Photo> {

    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mPhotoOptions;

    public UserPhotosListAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPhotoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.darker_gray)
                .showImageForEmptyUri(android.R.color.darker_gray)
                .showImageOnFail(android.R.color.darker_gray)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_user_photo, parent, false);
        }
        // Photo paths not starting with "http:" or "https:" are on the media host.
        String url = getItem(position).getUrl();
        if (url != null && !url.startsWith("http:") && !url.startsWith("https:")) {
            url = "http://www.media-host.example" + url;
        }
        ImageLoader.getInstance().displayImage(url, (ImageView) convertView.findViewById(R.id.list_item_user_photo_iv), mPhotoOptions);
        return convertView;
    }
}
