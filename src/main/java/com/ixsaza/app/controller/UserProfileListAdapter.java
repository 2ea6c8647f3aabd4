/*
 * Lists text-only profile rows for one User: nine rows, with no platforms row. The user can be
 * replaced later. setUser swaps the user and calls notifyDataSetChanged so the list rebuilds.
 * While the user is null, getCount reports zero rows, so the list does not call getItem or
 * getView, both of which read mUser. A row's position indexes both INFO_TITLES and the switch in
 * getItem, so the two must stay in the same order.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.User;

public class UserProfileListAdapter extends BaseAdapter {

    /**
     * Index i is the title of row i; hobby and self description sit at 7 and 8 here, so they must
     * move in step with the cases in getItem.
     */
    private static final int[] INFO_TITLES = new int[]{
            R.string.oola_id,
            R.string.gender,
            R.string.signature,
            R.string.area,
            R.string.job,
            R.string.company,
            R.string.register_time,
            R.string.hobby,
            R.string.self_description
    };

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private User mUser;

    public UserProfileListAdapter(Context context, User user) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mUser = user;
    }

    /**
     * Accepts null, which empties the list through getCount.
     */
    public void setUser(User user) {
        mUser = user;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero rows while there is no user, otherwise one row per title.
        return mUser != null ? INFO_TITLES.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Every case yields a String, and missing fields become ""; any position outside 0 to 8
        // gives null, which getView shows as "".
        String info = null;
        switch (position) {
            case 0:
                info = mUser.getOolaId() != null ? mUser.getOolaId() : "";
                break;
            case 1:
                // Gender 0 shows the female string; any other value shows male.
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
                // Seconds times 1000L gives milliseconds, formatted as a numeric date with year.
                info = DateUtils.formatDateTime(mContext, mUser.getRegisterTime() * 1000L, DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_NUMERIC_DATE);
                break;
            case 7:
                info = mUser.getHobby() != null ? mUser.getHobby() : "";
                break;
            case 8:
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
    public View getView(int position, View convertView, ViewGroup parent) {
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
        // getItem runs twice here, and each call builds the value again, including the date
        // formatting for row 6.
        if (getItem(position) instanceof String) {
            description = (String) getItem(position);
        } else {
            description = "";
        }
        viewHolderInfo.titleTv.setText(INFO_TITLES[position]);
        viewHolderInfo.descriptionTv.setText(description);

        return convertView;
    }

    /**
     * Child views of one row, looked up once per inflation and kept in the tag.
     */
    static class ViewHolderInfo {
        TextView titleTv;
        TextView descriptionTv;
    }
}
