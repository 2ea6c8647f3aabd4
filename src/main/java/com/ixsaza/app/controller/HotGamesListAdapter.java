package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.util.ArrayAdapterCompat;

/**
 * Horizontal list of the hot games in MainHomeFragment's header; the selected game is marked.
 */
public class HotGamesListAdapter extends ArrayAdapterCompat<Game> {
	private LayoutInflater mLayoutInflater;
	private DisplayImageOptions mGameOptions;

	/**
	 * Position of the marked game, -1 for none.
	 */
	private int mSelectedIndex = -1;

	private static class ViewHolder {
		ImageView logoIv;
		View selectedV;
		TextView nameTv;
	}

	public HotGamesListAdapter(Context context) {
		super(context, 0);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGameOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_game)
		.showImageForEmptyUri(R.drawable.default_game)
		.showImageOnFail(R.drawable.default_game)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.grid_item_hot_game_logo_corner_size)))
		.build();
	}

	public void setSelectedIndex(int index) {
		if (index != mSelectedIndex) {
			mSelectedIndex = index;
			notifyDataSetChanged();
		}
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.grid_item_home_game, parent, false);
			holder.logoIv = (ImageView) convertView.findViewById(R.id.grid_item_home_game_logo_iv);
			holder.selectedV = convertView.findViewById(R.id.grid_item_home_game_selected_v);
			holder.nameTv = (TextView) convertView.findViewById(R.id.grid_item_home_game_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Game game = getItem(position);
		ImageLoader.getInstance().displayImage("http://www.gamehub.example" + game.getLogo(), holder.logoIv, mGameOptions);
		holder.nameTv.setText(game.getName());
		holder.selectedV.setVisibility(mSelectedIndex == position ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
