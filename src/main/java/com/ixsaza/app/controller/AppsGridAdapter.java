/*
 * Shows App items in a grid, each with its logo and name, using cells recycled through a tag-held
 * ViewHolder. A tap on a cell is passed to the OnAppSelectedListener given at construction. If
 * that listener is null, taps do nothing. The playing overlay in each cell is hidden on every
 * bind.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.App;
import com.ixsaza.app.util.ArrayAdapterCompat;

public class AppsGridAdapter extends ArrayAdapterCompat<App> {

    private static final String TAG = "AppsGridAdapter";
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * May be null; onClick checks it before each call.
     */
    private OnAppSelectedListener mOnAppSelectedListener;

    public AppsGridAdapter(Context context, OnAppSelectedListener l) {
        super(context, 0);

        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnAppSelectedListener = l;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.grid_item_hot_game, parent, false);

            holder.logoIv = (ImageView) convertView.findViewById(R.id.grid_item_hot_game_logo_iv);
            holder.playingFl = (FrameLayout) convertView.findViewById(R.id.grid_item_hot_game_playing_fl);
            holder.nameTv = (TextView) convertView.findViewById(R.id.grid_item_hot_game_name_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final App app = getItem(position);
        // The click handler looks the App up again by this position when the tap happens, rather
        // than keeping the App bound here.
        final int tempPosition = position;

        holder.logoIv.setImageDrawable(app.getDrawable());
        // Reset on every bind, so a recycled cell never shows the overlay, whatever it showed
        // before.
        holder.playingFl.setVisibility(View.GONE);
        holder.nameTv.setText(app.getName());

        // A new listener replaces the old one on each bind, so a reused cell never reports the
        // item it showed earlier.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAppSelectedListener != null) {
                    mOnAppSelectedListener.onAppSelected(getItem(tempPosition));
                }
            }
        });

        return convertView;
    }

    public interface OnAppSelectedListener {
        void onAppSelected(App app);
    }

    private static class ViewHolder {
        ImageView logoIv;
        public FrameLayout playingFl;
        public TextView nameTv;
    }
}
