/*
 * Fills a grid of chat attachment choices from three parallel string-array resources: display
 * names, icon drawable names and background drawable names. The grid has one cell per name, and
 * getView resolves the two drawable names at that position to resource ids by name at bind time
 * and sets them along with the label.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.app.R;

public class ChatAddGridAdapter extends BaseAdapter {

	private static final String TAG = "ChatAddGridAdapter";

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	/**
	 * All three arrays are read by the same index, so the drawable and background arrays need at
	 * least as many entries as the names array, or getView throws ArrayIndexOutOfBoundsException.
	 */
	private String[] mNames;
	private String[] mDrawableNames;
	private String[] mBackgroundNames;

	public ChatAddGridAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNames = context.getResources().getStringArray(R.array.chat_add_names);
		mDrawableNames = context.getResources().getStringArray(R.array.chat_add_drawable_names);
		mBackgroundNames = context.getResources().getStringArray(R.array.chat_add_background_names);
	}

	@Override
	public int getCount() {
		// The count comes from the names array alone.
		return mNames.length;
	}

	@Override
	public String getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// init
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.grid_item_chat_add, parent, false);
			holder.iconIv = (ImageView) convertView.findViewById(R.id.grid_item_chat_add_icon_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.grid_item_chat_add_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// setData
		int drawableId = mContext.getResources().getIdentifier(mDrawableNames[position], "drawable", mContext.getPackageName());
		// The lookups by name run again on every bind; a name with no matching drawable gives id
		// 0.
		int backgroundId = mContext.getResources().getIdentifier(mBackgroundNames[position], "drawable", mContext.getPackageName());
		holder.iconIv.setImageResource(drawableId);
		holder.iconIv.setBackgroundResource(backgroundId);
		// name
		holder.nameTv.setText(getItem(position));
		return convertView;
	}

	private static class ViewHolder {
		ImageView iconIv;
		TextView nameTv;
	}
}
