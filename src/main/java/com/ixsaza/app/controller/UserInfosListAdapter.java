/*
 * Shows a fixed list of ten profile rows for one User, pairing each title in INFO_TITLES with the
 * value getItem derives for that position. Row 7 is the social-network row: it has its own layout
 * and view type and hosts a grid fed by a SocialPlatformsGridAdapter. That adapter is filled once
 * in the constructor with the user's platforms. Every other row shows text. A row's position
 * indexes both INFO_TITLES and the switch in getItem, so the two must stay in the same order.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.User;
import com.ixsaza.app.view.custom.WrapHeightGridView;

public class UserInfosListAdapter extends BaseAdapter {

    /**
     * Index i is the title for position i in getItem and getView; index 7 must stay the
     * social-network entry because getItemViewType checks for 7.
     */
    private static final int[] INFO_TITLES = new int[]{
            R.string.oola_id,
            R.string.gender,
            R.string.signature,
            R.string.area,
            R.string.job,
            R.string.company,
            R.string.register_time,
            R.string.social_network,
            R.string.hobby,
            R.string.self_description
    };

    /**
     * The two row kinds; VIEW_TYPES_COUNT must match them so the list keeps separate recycle pools
     * and never hands a text row to the grid branch.
     */
    private static final int VIEW_TYPE_INFO = 0;
    private static final int VIEW_TYPE_INFO_SOCIAL_NETWORK = 1;

    private static final int VIEW_TYPES_COUNT = 2;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private User mUser;

    /**
     * Filled once in the constructor; platforms are not read from the user again.
     */
    private SocialPlatformsGridAdapter mSocialPlatformsGridAdapter;

    public UserInfosListAdapter(Context context, @NonNull User user) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mUser = user;
        mSocialPlatformsGridAdapter = new SocialPlatformsGridAdapter(context);
        mSocialPlatformsGridAdapter.addAll(mUser.getPlatforms(context));
    }

    @Override
    public int getCount() {
        // Always ten rows, one per title, whether or not the fields are set.
        return INFO_TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns a String for every position except 7, which returns the grid adapter; missing
        // text fields become "" so rows show blank, and positions outside 0 to 9 return null.
        Object info = null;
        switch (position) {
            case 0:
                info = mUser.getOolaId() != null ? mUser.getOolaId() : "";
                break;
            case 1:
                // Gender 0 maps to the female string; any other value shows male.
                info = mUser.getGender() == 0 ? mContext.getString(R.string.gender_female) : mContext.getString(R.string.gender_male);
                break;
            case 2:
                info = mUser.getSignature() != null ? mUser.getSignature() : "";
                break;
            case 3:
                info = mUser.getArea() != null ? mUser.getArea() : "";
                break;
            case 4:
                info = mUser.getJob() != null ? mUser.getJob() : "";
                break;
            case 5:
                info = mUser.getCompany() != null ? mUser.getCompany() : "";
                break;
            case 6:
                // Register time is in seconds; times 1000L gives milliseconds, shown as a numeric
                // date with year in the device's format.
                info = DateUtils.formatDateTime(mContext, mUser.getRegisterTime() * 1000L, DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_NUMERIC_DATE);
                break;
            case 7:
                info = mSocialPlatformsGridAdapter;
                break;
            case 8:
                info = mUser.getHobby() != null ? mUser.getHobby() : "";
                break;
            case 9:
                info = mUser.getDescription() != null ? mUser.getDescription() : "";
                break;
        }
        return info;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 7 uses the social-network layout; every other row uses the text layout.
        return position == 7 ? VIEW_TYPE_INFO_SOCIAL_NETWORK : VIEW_TYPE_INFO;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // Each branch casts the tag of a reused view to its own holder, which holds because the
        // list only recycles views of the same type.
        if (viewType == VIEW_TYPE_INFO) {
            String description;
            ViewHolderInfo viewHolderInfo;
            if (convertView == null) {
                viewHolderInfo = new ViewHolderInfo();
                convertView = mLayoutInflater.inflate(R.layout.list_item_user_info, parent, false);
                viewHolderInfo.titleTv = (TextView) convertView.findViewById(
                        R.id.list_item_user_info_title_tv);
                viewHolderInfo.descriptionTv = (TextView) convertView.findViewById(
                        R.id.list_item_user_info_description_tv);
                convertView.setTag(viewHolderInfo);
            } else {
                viewHolderInfo = (ViewHolderInfo) convertView.getTag();
            }
            // A non-String item falls back to an empty description.
            if (getItem(position) instanceof String) {
                description = (String) getItem(position);
            } else {
                description = "";
            }
            viewHolderInfo.titleTv.setText(INFO_TITLES[position]);
            viewHolderInfo.descriptionTv.setText(description);
        } else if (viewType == VIEW_TYPE_INFO_SOCIAL_NETWORK) {
            ViewHolderInfoSocialNetwork viewHolderInfoSocialNetwork;
            if (convertView == null) {
                viewHolderInfoSocialNetwork = new ViewHolderInfoSocialNetwork();
                convertView = mLayoutInflater.inflate(
                        R.layout.list_item_user_info_social_network, parent, false);
                viewHolderInfoSocialNetwork.titleTv = (TextView) convertView.findViewById(
                        R.id.list_item_user_info_social_network_title_tv);
                viewHolderInfoSocialNetwork.platformsWhgv = (WrapHeightGridView) convertView
                        .findViewById(R.id.list_item_user_info_social_network_platforms_whgv);
                convertView.setTag(viewHolderInfoSocialNetwork);
            } else {
                viewHolderInfoSocialNetwork = (ViewHolderInfoSocialNetwork) convertView.getTag();
            }
            viewHolderInfoSocialNetwork.titleTv.setText(INFO_TITLES[position]);
            // Set on every bind so a recycled row's grid is attached to this adapter.
            if (getItem(position) != null && getItem(position) instanceof SocialPlatformsGridAdapter) {
                viewHolderInfoSocialNetwork.platformsWhgv.setAdapter(mSocialPlatformsGridAdapter);
            }
        }
        return convertView;
    }

    /**
     * Child views of a text row, looked up once per inflation.
     */
    static class ViewHolderInfo {
        TextView titleTv;
        TextView descriptionTv;
    }

    /**
     * Title and grid of the social-network row, looked up once per inflation.
     */
    static class ViewHolderInfoSocialNetwork {
        TextView titleTv;
        WrapHeightGridView platformsWhgv;
    }
}
