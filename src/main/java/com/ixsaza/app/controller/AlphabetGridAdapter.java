/*
 * Shows a list of strings in a grid, one string per cell. Each cell's layout is inflated only once
 * and its TextView is cached in a ViewHolder kept as the view's tag. A recycled cell is then only
 * given the text for its new position.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.util.ArrayAdapterCompat;

public class AlphabetGridAdapter extends ArrayAdapterCompat<String> {
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public AlphabetGridAdapter(Context context) {
        super(context, 0);
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means the grid has no recycled cell to reuse, so the layout is
        // inflated and the TextView looked up just this once.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.grid_item_alphabet, parent, false);

            holder.alphabetTv = (TextView) convertView.findViewById(R.id.grid_item_alphabet_tv);

            // Storing the holder as the tag lets later binds skip findViewById on a reused cell.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String alphabet = getItem(position);

        holder.alphabetTv.setText(alphabet);

        return convertView;
    }

    static class ViewHolder {
        TextView alphabetTv;
    }
}
