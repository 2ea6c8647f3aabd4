/*
 * Binds a list of chat messages to six row layouts: text, audio and photo, each in one variant for
 * messages whose recipient is the current user and one for all other messages. getItemViewType
 * picks the variant from the recipient id and the message type. getView inflates or reuses a row
 * with a matching holder, fills in the time, avatar, nickname and content, and wires clicks to the
 * user screen, the photo viewer, audio playback and the host's OnMessageInteractionListener.
 * Playback goes through one shared MediaPlayer, and mCurrentPlayingAudioUri decides which audio
 * row shows the playing animation. Every start, stop or completion calls notifyDataSetChanged so
 * the rows redraw.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.ArrayAdapterCompat;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.util.ImageUtil;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.activity.PhotoViewActivity;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.custom.DynamicHeightFImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Items are held by ArrayAdapterCompat. The constructor passes 0 as the layout resource because
 * getView inflates every row itself.
 */
public class ChatMessagesListAdapter extends ArrayAdapterCompat<ChatMessage> {
    private static final String TAG = "ChatMessagesListAdapter";

    /**
     * Must equal the number of distinct values getItemViewType can return (0 through 5). The list
     * recycles views per type and expects each type to be below this count.
     */
    private static final int TYPES_COUNT = 6;

    /**
     * The OTHER types are used when the recipient is the current user. The ME types cover every
     * other message, as decided in getItemViewType.
     */
    private static final int TYPE_TEXT_OTHER = 0;
    private static final int TYPE_TEXT_ME = 1;
    private static final int TYPE_AUDIO_OTHER = 2;
    private static final int TYPE_AUDIO_ME = 3;
    private static final int TYPE_PHOTO_OTHER = 4;
    private static final int TYPE_PHOTO_ME = 5;

    /**
     * Used to inflate rows, read dimensions, start activities and show toasts.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * May be null. Every call site checks for null before forwarding resend or long-click events.
     */
    private OnMessageInteractionListener mOnMessageInteractionListener;

    /**
     * Read once in the constructor and compared with each message's recipient id. If the stored
     * user id changes, only a new adapter picks up the change.
     */
    private int mUserId;

    /**
     * Avatars and the two photo sides each get their own placeholder drawables, so a row never
     * shows the wrong side's placeholder while loading.
     */
    private DisplayImageOptions mAvatarOptions;
    private DisplayImageOptions mPhotoOtherOptions;
    private DisplayImageOptions mPhotoMeOptions;
    /**
     * A single listener instance is shared by every displayImage call, for avatars as well as
     * photos.
     */
    private ImageLoadingListener mAnimateFirstListener;

    // audio playing
    private MediaPlayer mMediaPlayer;
    /**
     * Set only once the player reports it is prepared, and cleared on completion or stop. Each
     * audio row compares its own computed URI with this value to choose between the animated icon
     * and the static icon.
     */
    private String mCurrentPlayingAudioUri;

    public ChatMessagesListAdapter(Context context, OnMessageInteractionListener onMessageInteractionListener) {
        super(context, 0);
        this.mContext = context;
        // Rows are inflated through this inflater with attachToRoot false, so the list can attach
        // them itself.
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The current user id is read a single time here and is not refreshed later.
        this.mUserId = Preference.getUserId(mContext);

        // The same default round avatar covers loading, an empty or null URI, and failure. Corners
        // are rounded by a radius taken from a dimension resource.
        this.mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_medium)
                .showImageForEmptyUri(R.drawable.default_avatar_round_medium)
                .showImageOnFail(R.drawable.default_avatar_round_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_hot_user_avatar_corner_size)))
                .build();

        // Photos from others and photos from the current user use separate placeholders. Both are
        // cached in memory and on disk, and both honour EXIF orientation.
        this.mPhotoOtherOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_chat_photo_other)
                .showImageForEmptyUri(R.drawable.default_chat_photo_other)
                .showImageOnFail(R.drawable.default_chat_photo_other)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        this.mPhotoMeOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_chat_photo_me)
                .showImageForEmptyUri(R.drawable.default_chat_photo_me)
                .showImageOnFail(R.drawable.default_chat_photo_me)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        this.mAnimateFirstListener = new AnimateFirstDisplayListener();

        this.mOnMessageInteractionListener = onMessageInteractionListener;
    }

    /**
     * Scans the items linearly and returns the index of the first item whose id matches. Returns
     * -1 when no item matches or the adapter is empty.
     */
    public int getPositionForId(long id) {
        for (int i = 0; i < getCount(); i++) {
            if (id == getItem(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    // 是否是最后一条消息
    public boolean isLastMessage(ChatMessage message) {
        // getPosition returns -1 for a message not in the list. On an empty adapter, getCount() -
        // 1 is also -1, so this returns true in that case.
        return getPosition(message) == getCount() - 1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    /**
     * Maps a message to one of the six view types. For example, a received message of type 1 gives
     * TYPE_AUDIO_OTHER, and a sent message of type 2 gives TYPE_PHOTO_ME.
     */
    @Override
    public int getItemViewType(int position) {
        // A received message whose type is neither 1 nor 2 keeps this initial value, so received
        // text and unknown types both render as TYPE_TEXT_OTHER.
        int type = TYPE_TEXT_OTHER;
        ChatMessage message = getItem(position);
        // Only the recipient id is compared. Any message whose recipient is not the current user
        // falls into the ME branch.
        if (message.getToUser().getId() == mUserId) {
            switch (message.getType()) {
                case 1: // audio
                    type = TYPE_AUDIO_OTHER;
                    break;
                case 2: // photo
                    type = TYPE_PHOTO_OTHER;
                    break;
            }
        } else {
            switch (message.getType()) {
                case 0: // text
                    type = TYPE_TEXT_ME;
                    break;
                case 1: // audio
                    type = TYPE_AUDIO_ME;
                    break;
                case 2: // photo
                    type = TYPE_PHOTO_ME;
                    break;
                // Sent messages of unknown type are shown as sent text.
                default:
                    type = TYPE_TEXT_ME;
                    break;
            }
        }
        return type;
    }

    /**
     * Relies on the list handing back a convertView of the same view type as position, so the cast
     * of getTag() to the matching holder is valid.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TextViewHolder textViewHolder;
        AudioViewHolder audioViewHolder;
        PhotoViewHolder photoViewHolder;

        // The type is computed again here rather than cached, so it always reflects the item's
        // current recipient and type.
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_TEXT_OTHER: {
                // A holder is created only when a new row is inflated. Reused rows get their
                // holder from the tag, which avoids repeated findViewById calls.
                if (convertView == null) {
                    textViewHolder = new TextViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_chat_text_other, parent, false);
                    textViewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_other_created_time_tv);
                    textViewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_text_other_user_avatar_iv);
                    textViewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_other_user_nickname_tv);
                    textViewHolder.textTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_other_tv);
                    convertView.setTag(textViewHolder);
                } else {
                    textViewHolder = (TextViewHolder) convertView.getTag();
                }

                final ChatMessage message = getItem(position);

                // Captured for the listeners below. Each listener calls getItem(tempPosition) at
                // click time, so it acts on whatever item sits at that position when the click
                // happens.
                final int tempPosition = position;

                // The created time is in seconds and is scaled to milliseconds. The 1000L literal
                // makes the product a long, so large second counts do not overflow int arithmetic.
                textViewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));

                // Only avatars beginning with "http:" or "https:" are used as they stand. Other values
                // are treated as server-relative paths and get the host prefix. If the lookup throws,
                // url stays empty and mAvatarOptions shows the default avatar for an empty URI.
                String url = "";
                try {
                    if (message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
                        url = message.getFromUser().getAvatar();
                    } else {
                        url = "http://www.chat-host.example" + message.getFromUser().getAvatar();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The avatar loads asynchronously. While it loads, mAvatarOptions shows the
                // default round avatar.
                ImageLoader.getInstance().displayImage(url,
                        textViewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
                // Tapping the avatar opens the sender's profile through intentToUser.
                textViewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToUser(getItem(tempPosition).getFromUser());
                    }
                });

                textViewHolder.userNicknameTv.setText(message.getFromUser().getNickname());
                textViewHolder.textTv.setText(message.getText());
                // Returning true consumes the long press, so no ordinary click fires after it.
                textViewHolder.textTv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onLongClicked(getItem(tempPosition));
                        }
                        return true;
                    }
                });

                break;
            }
            // Same as the received text row, plus a progress bar and a resend icon that follow the
            // send status.
            case TYPE_TEXT_ME: {
                if (convertView == null) {
                    textViewHolder = new TextViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_chat_text_me, parent, false);
                    textViewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_me_created_time_tv);
                    textViewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_text_me_user_avatar_iv);
                    textViewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_me_user_nickname_tv);
                    textViewHolder.textTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_me_tv);
                    textViewHolder.sendingPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_text_me_sending_pb);
                    textViewHolder.resendIv = (ImageView) convertView.findViewById(R.id.list_item_chat_text_me_resend_iv);
                    convertView.setTag(textViewHolder);
                } else {
                    textViewHolder = (TextViewHolder) convertView.getTag();
                }

                final ChatMessage message = getItem(position);

                final int tempPosition = position;

                textViewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));

                String url;
                // A null avatar is passed to the loader unchanged, where the empty-URI placeholder
                // of mAvatarOptions applies. Only other relative values get the host prefix.
                if (message.getFromUser().getAvatar() == null || message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
                    url = message.getFromUser().getAvatar();
                } else {
                    url = "http://www.chat-host.example" + message.getFromUser().getAvatar();
                }

                ImageLoader.getInstance().displayImage(url,
                        textViewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
                textViewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToUser(getItem(tempPosition).getFromUser());
                    }
                });
                textViewHolder.userNicknameTv.setText(message.getFromUser().getNickname());
                textViewHolder.textTv.setText(message.getText());
                textViewHolder.textTv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onLongClicked(getItem(tempPosition));
                        }
                        return true;
                    }
                });

                // Status 0 shows the spinner, 1 hides both views, and -1 shows the resend icon.
                // Any other status leaves both views as the reused row last set them.
                switch (message.getStatus()) {
                    case 0: // sending
                        textViewHolder.sendingPb.setVisibility(View.VISIBLE);
                        textViewHolder.resendIv.setVisibility(View.GONE);
                        break;
                    case 1: // sent
                        textViewHolder.sendingPb.setVisibility(View.GONE);
                        textViewHolder.resendIv.setVisibility(View.GONE);
                        break;
                    case -1: // send failed
                        textViewHolder.sendingPb.setVisibility(View.GONE);
                        textViewHolder.resendIv.setVisibility(View.VISIBLE);
                        break;
                }
                // The listener is set whether or not the icon is visible. It only takes taps while
                // the failed status has made it visible.
                textViewHolder.resendIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onResendClicked(getItem(tempPosition));
                        }
                    }
                });

                break;
            }
            // The audio bubble's width grows with the clip's duration. Tapping it plays or stops
            // the clip, and a remote clip is downloaded into app storage.
            case TYPE_AUDIO_OTHER: {
                if (convertView == null) {
                    audioViewHolder = new AudioViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_chat_audio_other, parent, false);
                    audioViewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_other_created_time_tv);
                    audioViewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_other_user_avatar_iv);
                    audioViewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_other_user_nickname_tv);
                    audioViewHolder.audioBackgroundFl = (FrameLayout) convertView.findViewById(R.id.list_item_chat_audio_other_background_fl);
                    audioViewHolder.audioIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_other_iv);
                    audioViewHolder.audioDurationTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_other_duration_tv);
                    convertView.setTag(audioViewHolder);
                } else {
                    audioViewHolder = (AudioViewHolder) convertView.getTag();
                }

                final ChatMessage message = getItem(position);

                final int tempPosition = position;

                audioViewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));

                String url;
                if (message.getFromUser().getAvatar() == null || message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
                    url = message.getFromUser().getAvatar();
                } else {
                    url = "http://www.chat-host.example" + message.getFromUser().getAvatar();
                }

                ImageLoader.getInstance().displayImage(url,
                        audioViewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
                audioViewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToUser(getItem(tempPosition).getFromUser());
                    }
                });

                audioViewHolder.userNicknameTv.setText(message.getFromUser().getNickname());

                // Width = default width + xsmall spacing × min(60, duration). For example, a 10 s
                // clip adds 10 spacings and a 90 s clip is capped at 60 spacings.
                ViewGroup.LayoutParams lp = audioViewHolder.audioBackgroundFl.getLayoutParams();
                int maxLength = 60;
                int minLength = Math.min(maxLength, message.getAudio().getDuration());
                lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.chat_audio_default_width)
                        + mContext.getResources().getDimensionPixelSize(R.dimen.spacing_xsmall) * minLength;
                audioViewHolder.audioBackgroundFl.setLayoutParams(lp);
                // Picks the source at click time. A local path overrides the remote URL because it
                // is assigned second. Tapping the clip that is currently playing stops it, and
                // tapping any other clip starts it.
                audioViewHolder.audioBackgroundFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tempUri = null;
                        if (getItem(tempPosition).getAudio() != null) {
                            if (getItem(tempPosition).getAudio().getUrl() != null) {
                                tempUri = "http://msg.chat-host.example:889" + getItem(tempPosition).getAudio().getUrl();
                            }
                            if (getItem(tempPosition).getAudio().getPath() != null) {
                                tempUri = getItem(tempPosition).getAudio().getPath();
                            }
                        }
                        if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(tempUri)) {
                            stopPlayAudio();
                        } else {
                            playAudio(tempUri);
                        }
                    }
                });
                audioViewHolder.audioBackgroundFl.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onLongClicked(getItem(tempPosition));
                        }
                        return true;
                    }
                });

                // The same precedence as the click handler, computed again for the download check
                // and for the playing-icon match below.
                String tempUri = null;
                if (getItem(tempPosition).getAudio() != null) {
                    if (getItem(tempPosition).getAudio().getUrl() != null) {
                        tempUri = "http://msg.chat-host.example:889" + getItem(tempPosition).getAudio().getUrl();
                    }
                    if (getItem(tempPosition).getAudio().getPath() != null) {
                        tempUri = getItem(tempPosition).getAudio().getPath();
                    }
                }
                if (tempUri != null && tempUri.startsWith("http://")) {
                    Ion.with(mContext)
                            .load(tempUri)
                            .write(new File(mContext.getFilesDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".amr"))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    try {
                                        // The callback's error is rethrown so that a failed
                                        // download and a failure in the steps below share the one
                                        // catch.
                                        if (e != null) {
                                            throw e;
                                        }
                                        LogUtil.log(Log.DEBUG, TAG, file.getAbsolutePath());
                                        if (file.exists()) {
                                            // The path is set on the same ChatMessage object held
                                            // by the adapter, saved through the DAO, and then the
                                            // list is redrawn to pick it up.
                                            message.getAudio().setPath(file.getAbsolutePath());
                                            DaoFactory.getChatMessageDao(mContext).updateMessage(message);
                                            notifyDataSetChanged();
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                }

                // The playing drawable must be an animation list, because it is cast to
                // AnimationDrawable and started. The comparison uses the same URI the click
                // handler would pass to playAudio.
                if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(tempUri)) {
                    audioViewHolder.audioIv.setImageResource(R.drawable.ic_audio_other_playing);
                    ((AnimationDrawable) audioViewHolder.audioIv.getDrawable()).start();
                } else {
                    audioViewHolder.audioIv.setImageResource(R.drawable.ic_audio_other3);
                }

                // The duration is shown with a trailing double quote, for example 12" for a 12
                // second clip.
                audioViewHolder.audioDurationTv.setText(message.getAudio().getDuration() + "\"");

                break;
            }
            // Same as the received audio row, plus send-status views matching the text row.
            case TYPE_AUDIO_ME: {

                if (convertView == null) {
                    audioViewHolder = new AudioViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_chat_audio_me, parent, false);
                    audioViewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_me_created_time_tv);
                    audioViewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_me_user_avatar_iv);
                    audioViewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_me_user_nickname_tv);
                    audioViewHolder.audioBackgroundFl = (FrameLayout) convertView.findViewById(R.id.list_item_chat_audio_me_background_fl);
                    audioViewHolder.audioIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_me_iv);
                    audioViewHolder.audioDurationTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_me_duration_tv);
                    audioViewHolder.sendingPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_audio_me_sending_pb);
                    audioViewHolder.resendIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_me_resend_iv);
                    convertView.setTag(audioViewHolder);
                } else {
                    audioViewHolder = (AudioViewHolder) convertView.getTag();
                }

                final ChatMessage message = getItem(position);

                final int tempPosition = position;

                audioViewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));

                String url;
                if (message.getFromUser().getAvatar() == null || message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
                    url = message.getFromUser().getAvatar();
                } else {
                    url = "http://www.chat-host.example" + message.getFromUser().getAvatar();
                }

                ImageLoader.getInstance().displayImage(url,
                        audioViewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
                audioViewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToUser(getItem(tempPosition).getFromUser());
                    }
                });
                audioViewHolder.userNicknameTv.setText(message.getFromUser().getNickname());

                ViewGroup.LayoutParams lp = audioViewHolder.audioBackgroundFl.getLayoutParams();
                int maxLength = 60;
                // The same width rule as the received audio bubble: capped at 60 spacings beyond
                // the default width.
                int minLength = Math.min(maxLength, message.getAudio().getDuration());
                lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.chat_audio_default_width)
                        + mContext.getResources().getDimensionPixelSize(R.dimen.spacing_xsmall) * minLength;
                audioViewHolder.audioBackgroundFl.setLayoutParams(lp);
                audioViewHolder.audioBackgroundFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tempUri = null;
                        if (getItem(tempPosition).getAudio() != null) {
                            if (getItem(tempPosition).getAudio().getUrl() != null) {
                                tempUri = "http://msg.chat-host.example:889" + getItem(tempPosition).getAudio().getUrl();
                            }
                            if (getItem(tempPosition).getAudio().getPath() != null) {
                                tempUri = getItem(tempPosition).getAudio().getPath();
                            }
                        }
                        if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(tempUri)) {
                            stopPlayAudio();
                        } else {
                            playAudio(tempUri);
                        }
                    }
                });
                audioViewHolder.audioBackgroundFl.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onLongClicked(getItem(tempPosition));
                        }
                        return true;
                    }
                });

                // The source precedence here matches the click handler, so the playing icon lines
                // up with the clip being played.
                String tempUri = null;
                if (getItem(tempPosition).getAudio() != null) {
                    if (getItem(tempPosition).getAudio().getUrl() != null) {
                        tempUri = "http://msg.chat-host.example:889" + getItem(tempPosition).getAudio().getUrl();
                    }
                    if (getItem(tempPosition).getAudio().getPath() != null) {
                        tempUri = getItem(tempPosition).getAudio().getPath();
                    }
                }
                // A sent clip that has a local path skips the download, because the path overrides
                // the remote URL.
                if (tempUri != null && tempUri.startsWith("http://")) {
                    Ion.with(mContext)
                            .load(tempUri)
                            .write(new File(mContext.getFilesDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".amr"))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    try {
                                        if (e != null) {
                                            throw e;
                                        }
                                        LogUtil.log(Log.DEBUG, TAG, file.getAbsolutePath());
                                        if (file.exists()) {
                                            message.getAudio().setPath(file.getAbsolutePath());
                                            DaoFactory.getChatMessageDao(mContext).updateMessage(message);
                                            notifyDataSetChanged();
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                }

                // Uses the sender-side drawables. Like the received row, the playing image must be
                // an AnimationDrawable.
                if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(tempUri)) {
                    audioViewHolder.audioIv.setImageResource(R.drawable.ic_audio_me_playing);
                    ((AnimationDrawable) audioViewHolder.audioIv.getDrawable()).start();
                } else {
                    audioViewHolder.audioIv.setImageResource(R.drawable.ic_audio_me3);
                }

                audioViewHolder.audioDurationTv.setText(message.getAudio().getDuration() + "\"");

                // Uses the same status mapping as the sent text row: 0 sending, 1 sent, -1 failed.
                switch (message.getStatus()) {
                    case 0: // sending
                        audioViewHolder.sendingPb.setVisibility(View.VISIBLE);
                        audioViewHolder.resendIv.setVisibility(View.GONE);
                        break;
                    case 1: // sent
                        audioViewHolder.sendingPb.setVisibility(View.GONE);
                        audioViewHolder.resendIv.setVisibility(View.GONE);
                        break;
                    case -1: // send failed
                        audioViewHolder.sendingPb.setVisibility(View.GONE);
                        audioViewHolder.resendIv.setVisibility(View.VISIBLE);
                        break;
                }
                audioViewHolder.resendIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onResendClicked(getItem(tempPosition));
                        }
                    }
                });

                break;
            }
            // Photo rows size the image view from the stored dimensions before the bitmap arrives.
            // Tapping opens the gallery of all chat photos.
            case TYPE_PHOTO_OTHER: {

                if (convertView == null) {
                    photoViewHolder = new PhotoViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_chat_photo_other, parent, false);
                    photoViewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_other_created_time_tv);
                    photoViewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_photo_other_user_avatar_iv);
                    photoViewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_other_user_nickname_tv);
                    photoViewHolder.photoIv = (DynamicHeightFImageView) convertView.findViewById(R.id.list_item_chat_photo_other_iv);
                    photoViewHolder.photoProgressPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_photo_other_progress_pb);
                    photoViewHolder.photoProgressTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_other_progress_tv);
                    convertView.setTag(photoViewHolder);
                } else {
                    photoViewHolder = (PhotoViewHolder) convertView.getTag();
                }

                final ChatMessage message = getItem(position);

                final int tempPosition = position;

                photoViewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));

                String url;
                if (message.getFromUser().getAvatar() == null || message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
                    url = message.getFromUser().getAvatar();
                } else {
                    url = "http://www.chat-host.example" + message.getFromUser().getAvatar();
                }
                ImageLoader.getInstance().displayImage(url,
                        photoViewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
                photoViewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToUser(getItem(tempPosition).getFromUser());
                    }
                });

                photoViewHolder.userNicknameTv.setText(message.getFromUser().getNickname());


                // 控制图片的高宽比
                if (message.getPhoto().getWidth() > 0 && message.getPhoto().getHeight() > 0) {
                    // The height-to-width ratio is clamped. For example, 1000×300 gives 0.3, which
                    // becomes 0.75, and 300×1000 gives about 3.33, which becomes 1.7777778 (16:9).
                    // Ratios from 0.5 to 2.0 are kept as they are.
                    float ratio = (float) message.getPhoto().getHeight() / message.getPhoto().getWidth();
                    if (ratio < 0.5F) {
                        ratio = 0.75F;
                    } else if (ratio > 2.0F) {
                        ratio = 1.7777778F;
                    }
                    // Reserving the height from the stored size keeps the row from changing height
                    // when the bitmap loads.
                    photoViewHolder.photoIv.setHeightRatio(ratio);
                }
                // Opens the viewer at this message's photo among all photos in the list.
                photoViewHolder.photoIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPhoto(getItem(tempPosition).getPhoto());
                    }
                });
                photoViewHolder.photoIv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onLongClicked(getItem(tempPosition));
                        }
                        return true;
                    }
                });

                // Later assignments win, so a thumbnail path beats the original path, which beats
                // the remote URL. For example, a photo with both a URL and a thumbnail path loads
                // the thumbnail from file.
                String tempUri = null;
                if (message.getPhoto() != null) {
                    if (message.getPhoto().getUrl() != null) {
                        tempUri = "http://msg.chat-host.example:889" + message.getPhoto().getUrl();
                    }
                    if (message.getPhoto().getOriginalPath() != null) {
                        tempUri = "file://" + message.getPhoto().getOriginalPath();
                    }
                    if (message.getPhoto().getThumbPath() != null) {
                        tempUri = "file://" + message.getPhoto().getThumbPath();
                    }
                }
                LogUtil.log(Log.DEBUG, "=============", tempUri);

                // With no source at all, a fixed drawable is shown instead of calling the loader.
                if (tempUri != null) {
                    ImageLoader.getInstance().displayImage(tempUri, photoViewHolder.photoIv,
                            mPhotoOtherOptions, mAnimateFirstListener);
                } else {
                    photoViewHolder.photoIv.setImageResource(R.drawable.default_avatar_medium);
                }

                break;
            }
            // Same as the received photo row, with sender placeholders and status views. Here the
            // progress bar used for status is photoProgressPb.
            case TYPE_PHOTO_ME: {

                if (convertView == null) {
                    photoViewHolder = new PhotoViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.list_item_chat_photo_me, parent, false);
                    photoViewHolder.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_me_created_time_tv);
                    photoViewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_photo_me_user_avatar_iv);
                    photoViewHolder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_me_user_nickname_tv);
                    photoViewHolder.photoIv = (DynamicHeightFImageView) convertView.findViewById(R.id.list_item_chat_photo_me_iv);
                    photoViewHolder.photoProgressPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_photo_me_progress_pb);
                    photoViewHolder.photoProgressTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_me_progress_tv);
                    photoViewHolder.resendIv = (ImageView) convertView.findViewById(R.id.list_item_chat_photo_me_resend_iv);
                    convertView.setTag(photoViewHolder);
                } else {
                    photoViewHolder = (PhotoViewHolder) convertView.getTag();
                }

                final ChatMessage message = getItem(position);

                final int tempPosition = position;

                photoViewHolder.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));

                // user avatar and nickname
                String url;
                if (message.getFromUser().getAvatar() == null || message.getFromUser().getAvatar().startsWith("http:") || message.getFromUser().getAvatar().startsWith("https:")) {
                    url = message.getFromUser().getAvatar();
                } else {
                    url = "http://www.chat-host.example" + message.getFromUser().getAvatar();
                }

                ImageLoader.getInstance().displayImage(url,
                        photoViewHolder.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
                photoViewHolder.userAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intentToUser(getItem(tempPosition).getFromUser());
                    }
                });
                photoViewHolder.userNicknameTv.setText(message.getFromUser().getNickname());

                // 控制图片的高宽比
                if ((message.getPhoto().getWidth() > 0) && (message.getPhoto().getHeight() > 0)) {
                    // Same clamp as the received photo: below 0.5 becomes 0.75, above 2.0 becomes
                    // 1.7777778.
                    float ratio = (float) message.getPhoto().getHeight() / message.getPhoto().getWidth();
                    if (ratio < 0.5F) {
                        ratio = 0.75F;
                    } else if (ratio > 2.0F) {
                        ratio = 1.7777778F;
                    }
                    photoViewHolder.photoIv.setHeightRatio(ratio);
                }
                photoViewHolder.photoIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPhoto(getItem(tempPosition).getPhoto());
                    }
                });
                photoViewHolder.photoIv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onLongClicked(getItem(tempPosition));
                        }
                        return true;
                    }
                });

                // Same precedence as the received photo: thumbnail path, then original path, then
                // remote URL.
                String tempUri = null;
                if (message.getPhoto() != null) {
                    if (message.getPhoto().getUrl() != null) {
                        tempUri = "http://msg.chat-host.example:889" + message.getPhoto().getUrl();
                    }
                    if (message.getPhoto().getOriginalPath() != null) {
                        tempUri = "file://" + message.getPhoto().getOriginalPath();
                    }
                    if (message.getPhoto().getThumbPath() != null) {
                        tempUri = "file://" + message.getPhoto().getThumbPath();
                    }
                }

                if (tempUri != null) {
                    ImageLoader.getInstance().displayImage(tempUri, photoViewHolder.photoIv,
                            mPhotoMeOptions, mAnimateFirstListener);
                } else {
                    photoViewHolder.photoIv.setImageResource(R.drawable.default_avatar_medium);
                }

                // Status 0 shows photoProgressPb, 1 hides both views, and -1 shows the resend
                // icon. Other values leave the views as they were.
                switch (message.getStatus()) {
                    case 0: // sending
                        photoViewHolder.photoProgressPb.setVisibility(View.VISIBLE);
                        photoViewHolder.resendIv.setVisibility(View.GONE);
                        break;
                    case 1: // sent
                        photoViewHolder.photoProgressPb.setVisibility(View.GONE);
                        photoViewHolder.resendIv.setVisibility(View.GONE);
                        break;
                    case -1: // send failed
                        photoViewHolder.photoProgressPb.setVisibility(View.GONE);
                        photoViewHolder.resendIv.setVisibility(View.VISIBLE);
                        break;
                }
                photoViewHolder.resendIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMessageInteractionListener != null) {
                            mOnMessageInteractionListener.onResendClicked(getItem(tempPosition));
                        }
                    }
                });

                break;
            }
        }

        return convertView;
    }

    /**
     * Passes the User object as an intent extra, so User must be Serializable or Parcelable for
     * putExtra to accept it.
     */
    private void intentToUser(User user) {
        Intent intent = new Intent(mContext, UserActivity.class);
        intent.putExtra("user", user);
        mContext.startActivity(intent);
    }

    /**
     * Replaces the sender and the recipient separately, so a message sent to oneself gets both
     * updated. A single refresh after the loop redraws nicknames and avatars.
     */
    public void updateUserInfo(User user) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getToUser().getId() == user.getId()) {
                getItem(i).setToUser(user);
            }
            if (getItem(i).getFromUser().getId() == user.getId()) {
                getItem(i).setFromUser(user);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Holds a text row's views. sendingPb and resendIv stay null for received rows, whose layout
     * does not have them.
     */
    private static class TextViewHolder {
        TextView createdTimeTv;
        ImageView userAvatarIv;
        TextView userNicknameTv;
        TextView textTv;
        ProgressBar sendingPb;
        ImageView resendIv;
    }

    /**
     * Holds an audio row's views. The status views are filled only for the sender layout.
     */
    private static class AudioViewHolder {
        TextView createdTimeTv;
        ImageView userAvatarIv;
        TextView userNicknameTv;
        FrameLayout audioBackgroundFl;
        ImageView audioIv;
        TextView audioDurationTv;
        ProgressBar sendingPb;
        ImageView resendIv;
    }

    /**
     * Holds a photo row's views. resendIv is filled only for the sender layout.
     */
    private static class PhotoViewHolder {
        TextView createdTimeTv;
        ImageView userAvatarIv;
        TextView userNicknameTv;
        DynamicHeightFImageView photoIv;
        ProgressBar photoProgressPb;
        TextView photoProgressTv;
        ImageView resendIv;
    }

    /**
     * Fades each image in the first time its URI is shown, and center-crops bitmaps whose shape is
     * outside the 0.5 to 2.0 ratio range.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by every adapter instance and safe for loader
         * callbacks on other threads. No code here removes entries, so each URI fades in at most
         * once per process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade is skipped for URIs already in the list, so scrolling back to a
                    // loaded row does not animate it again.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }

                // do scale crop
                try {
                    // A wide bitmap is cropped to a 4:3 width, for example 1200×400 (ratio 0.33)
                    // becomes 533×400. A tall bitmap is cropped to a 16:9 height, for example
                    // 400×1200 (ratio 3) becomes 400×711. Because this listener serves avatars
                    // too, the crop applies to them as well.
                    float ratio = (float) loadedImage.getHeight() / loadedImage.getWidth();
                    if (ratio < 0.5F) {
                        ratio = 0.75F;
                        int width = (int) (loadedImage.getHeight() / ratio);
                        int height = loadedImage.getHeight();
                        imageView.setImageBitmap(ImageUtil.scaleCenterCrop(loadedImage, width, height));
                    } else if (ratio > 2.0F) {
                        ratio = 1.7777778F;
                        int width = loadedImage.getWidth();
                        int height = (int) (loadedImage.getWidth() * ratio);
                        imageView.setImageBitmap(ImageUtil.scaleCenterCrop(loadedImage, width, height));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Playback state becomes visible only once preparation finishes. The URI saved by playAudio is
     * published here, then playback starts, then the list redraws to start the row's animation.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mCurrentPlayingAudioUri = uri;

            mMediaPlayer.start();
            notifyDataSetChanged();
        }
    };

    /**
     * A normal end releases audio focus and clears the playing URI, so the row's icon returns to
     * the static image on redraw.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            am.abandonAudioFocus(null);
            mCurrentPlayingAudioUri = null;
            notifyDataSetChanged();
        }
    };

    /**
     * Returning false tells MediaPlayer the error was not handled, so the completion listener then
     * runs and clears the playing state and audio focus.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int arg1, int arg2) {
            if (mContext != null) {
                if (arg1 == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    Toast.makeText(mContext, "播放失败，未知错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "播放失败，播放器出错", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            return false;
        }
    };

    /**
     * am is kept so clearPlay and the completion listener can release focus. uri holds the
     * requested source until onPrepared copies it.
     */
    private AudioManager am;
    private String uri;

    /**
     * Releases any previous player first, so only one clip plays at a time. It then requests
     * transient focus, builds a fresh player, attaches the listeners, and prepares asynchronously.
     */
    private void playAudio(String audioUri) {
        LogUtil.log(Log.DEBUG, TAG, "play:" + audioUri);
        uri = audioUri;

        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Set to null in finally, so a failed stop or release still leaves no stale player
                // reference.
                mMediaPlayer = null;
            }
        }

        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // A null listener is passed here, and abandonAudioFocus is called later with null to match
        // it.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Listeners are attached before prepareAsync, so the prepared, completion and error
        // callbacks are all in place when preparation finishes.
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);

        try {
            // If setDataSource throws, the player stays idle. prepareAsync then throws as well and
            // lands in the catch below, which also releases audio focus.
            mMediaPlayer.setDataSource(uri);
        } catch (IOException e) {
            e.printStackTrace();
            if (mContext != null) {
                Toast.makeText(mContext, "播放失败，语音文件出错", Toast.LENGTH_SHORT).show();
            }
        }

        try {
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            am.abandonAudioFocus(null);

            Toast.makeText(mContext, "播放失败，语音文件出错", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player and focus, then clears the playing URI so that the animated row returns
     * to its static icon on redraw.
     */
    private void stopPlayAudio() {
        LogUtil.log(Log.DEBUG, TAG, "stop:" + mCurrentPlayingAudioUri);
        clearPlay();
        mCurrentPlayingAudioUri = null;
        notifyDataSetChanged();
    }

    /**
     * 清理mMediaPlayer
     */
    public void clearPlay() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMediaPlayer = null;
            }
        }
        if (am != null) {
            am.abandonAudioFocus(null);
        }
    }

    /**
     * Gathers photos in list order and opens the viewer at this photo's index. indexOf uses
     * equals, so a photo not found gives -1 as pos.
     */
    private void viewPhoto(Photo photo) {

        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int j = 0; j < getCount(); j++) {
            ChatMessage message2 = getItem(j);
            if (message2.getPhoto() != null) {
                photos.add(message2.getPhoto());
            }
        }

        int pos = photos.indexOf(photo);

        Intent intent = new Intent(mContext, PhotoViewActivity.class);
        // The whole list is passed as a parcelable list, so Photo must be Parcelable.
        intent.putParcelableArrayListExtra("photos", photos);
        intent.putExtra("type", 1);
        intent.putExtra("pos", pos);
        mContext.startActivity(intent);

    }

    /**
     * Implemented by the host screen. Both methods receive the message at the tapped position at
     * the moment of the tap.
     */
    public interface OnMessageInteractionListener {
        void onResendClicked(ChatMessage chatMessage);

        void onLongClicked(ChatMessage chatMessage);
    }
}
