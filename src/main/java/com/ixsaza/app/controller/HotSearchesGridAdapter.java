package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.util.ArrayAdapterCompat;

/**
 * Grid of hot searches: one cell per game, showing its name, which is the keyword searched.
 */
public class HotSearchesGridAdapter extends ArrayAdapterCompat<Game> {

    private LayoutInflater mLayoutInflater;

    public HotSearchesGridAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.grid_item_hot_search, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getName());
        return convertView;
    }
}
