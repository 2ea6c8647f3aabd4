/*
 * Renders each StatusComment as one TextView of styled HTML: the commenter's nickname in a
 * coloured font, then for a reply the localized reply string and the replied-to nickname, then a
 * colon and the content. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.StatusComment;
import com.ixsaza.app.util.ArrayAdapterCompat;

public class StatusCommentsListAdapter extends ArrayAdapterCompat<StatusComment> {
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public StatusCommentsListAdapter(Context context) {
        super(context, 0);

        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.list_item_status_comment, parent, false);

            viewHolder.userNicknameTextTv = (TextView) convertView.findViewById(R.id.list_item_status_comment_user_nickname_text_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        StatusComment statusComment = getItem(position);

        // A reply user id above zero selects the reply form; zero or below gives
        // "nickname:content". Each user value goes through String.valueOf, so null appears as the
        // text null. Each also goes through htmlEncode, so markup typed into a name or comment is
        // shown literally rather than parsed by Html.fromHtml. Example: content "<b>hi" is encoded
        // to "&lt;b&gt;hi" and displays as "<b>hi". The reply string comes from resources and is
        // not encoded.
        if (statusComment.getReplyUserId() > 0) {
            viewHolder.userNicknameTextTv.setText(Html.fromHtml(
                    "<font color='#ad2d13'>" + TextUtils.htmlEncode(String.valueOf(statusComment.getNickname())) + "</font>" +
                            mContext.getString(R.string.reply) +
                            "<font color='#ad2d13'>" + TextUtils.htmlEncode(String.valueOf(statusComment.getReplyUserNickname())) + "</font>" +
                            ":" + TextUtils.htmlEncode(String.valueOf(statusComment.getContent()))));
        } else {
            viewHolder.userNicknameTextTv.setText(Html.fromHtml(
                    "<font color='#ad2d13'>" + TextUtils.htmlEncode(String.valueOf(statusComment.getNickname())) + "</font>" +
                            ":" + TextUtils.htmlEncode(String.valueOf(statusComment.getContent()))));
        }

        return convertView;
    }

    static class ViewHolder {
        TextView userNicknameTextTv;
    }
}
