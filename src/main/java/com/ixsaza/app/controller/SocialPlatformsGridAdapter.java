/*
 * Shows each SocialPlatform as a grid cell holding only a logo, and reuses inflated cells through
 * a ViewHolder tag. Items come through the ArrayAdapterCompat base, which starts empty. The logo
 * is resolved by drawable name at runtime, with a separate variant for platforms that have no uid.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.util.ArrayAdapterCompat;

public class SocialPlatformsGridAdapter extends ArrayAdapterCompat<SocialPlatform> {

    private Context         mContext;
    private LayoutInflater  mLayoutInflater;

    public SocialPlatformsGridAdapter(Context context) {
        super(context, 0);

        mContext        = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView             = mLayoutInflater.inflate(R.layout.grid_item_social_platform, parent, false);
            holder.logoIv           = (ImageView)   convertView.findViewById(R.id.grid_item_social_platform_logo_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SocialPlatform socialPlatform = getItem(position);

        // Platforms without a bound uid show the disabled logo
        int id;
        if(socialPlatform.getUid() != null) {
            // With a drawable name of logo, a platform with a uid resolves the drawable logo and
            // one without resolves logo_disabled; getIdentifier gives 0 if the named drawable is
            // absent.
            id = mContext.getResources().getIdentifier(socialPlatform.getDrawableName(), "drawable", mContext.getPackageName());
        } else {
            id = mContext.getResources().getIdentifier(socialPlatform.getDrawableName()+"_disabled", "drawable", mContext.getPackageName());
        }
            holder.logoIv.setImageResource(id);
        return convertView;
    }

    /**
     * Holds the logo view found once per inflated cell, so rebinding skips the lookup.
     */
    static class ViewHolder {
        ImageView   logoIv;
    }
}
