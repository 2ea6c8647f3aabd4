/*
 * Shows each SocialPlatform item as a grid cell with a logo and a name. The cell layout is
 * inflated once and then reused through a ViewHolder tag. The adapter starts with no items, so
 * platforms are added through the ArrayAdapter methods. The logo is resolved at runtime from each
 * platform's drawable name.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.SocialPlatform;

public class ShareToPlatformsGridAdapter extends ArrayAdapter<SocialPlatform> {

    private Context         mContext;
    private LayoutInflater  mLayoutInflater;

    public ShareToPlatformsGridAdapter(Context context) {
        super(context, 0);

        mContext=context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView             = mLayoutInflater.inflate(R.layout.grid_item_share_to, parent, false);
            holder.platformLogoIv   = (ImageView) convertView.findViewById(R.id.grid_item_share_to_platform_logo_iv);
            holder.platformNameTv   = (TextView)  convertView.findViewById(R.id.grid_item_share_to_platform_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SocialPlatform socialPlatform=getItem(position);

        // getIdentifier finds the drawable by name in this app's package and returns 0 when no
        // drawable has that name.
        int id=mContext.getResources().getIdentifier(socialPlatform.getDrawableName(), "drawable", mContext.getPackageName());
        holder.platformLogoIv.setImageResource(id);
        holder.platformNameTv.setText(String.valueOf(socialPlatform.getName()));

        return convertView;
    }

    /**
     * Caches the two child views found once per inflated cell, so recycled cells skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView   platformLogoIv;
        TextView    platformNameTv;
    }
}
