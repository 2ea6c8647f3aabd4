/*
 * Shows a compose dialog for sharing one video to one platform, both read from the fragment
 * arguments. It loads the video thumbnail through Universal Image Loader, prefills an editable
 * comment from the uploader's nickname and the video title, and keeps a live counter against a
 * limit of 70. The counter includes the video's short URL, which is appended when sending. OK
 * rejects a comment that fails validation, then checks sign-in. A Sina Weibo platform without a
 * valid sign-in makes the host start sign-in and keeps the dialog open; a signed-in one passes
 * platform, video and final comment to the host and closes.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.SocialPlatform;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ValidUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ShareVideoDialogFragment extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "ShareVideoDialogFragment";

    public static final String ARG_PLATFORM = "platform";
    public static final String ARG_VIDEO = "video";

    /**
     * Host activity callbacks; null if the activity does not implement the interface, and every
     * use checks for that.
     */
    private OnShareVideoInteractionListener mOnShareVideoInteractionListener;

    private TextView mVideoTitleTv;
    private TextView mVideoDescriptionTv;
    private ImageView mVideoThumbIv;
    private EditText mCommentEt;
    private TextView mCommentTextCountTv;

    private SocialPlatform mPlatform;
    private Video mVideo;

    private DisplayImageOptions mThumbOptions;
    private ImageLoadingListener mAnimateFirstListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnShareVideoInteractionListener = (OnShareVideoInteractionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Black is shown while loading, for an empty URI and on failure; images are cached in
        // memory and on disk, and EXIF orientation is honoured.
        mThumbOptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.black)
                .showImageForEmptyUri(android.R.color.black).showImageOnFail(android.R.color.black).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        mAnimateFirstListener = new AnimateFirstDisplayListener();

        Bundle bundle = getArguments();
        mPlatform = bundle.getParcelable(ARG_PLATFORM);
        mVideo = bundle.getParcelable(ARG_VIDEO);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The platform name is appended directly to the share_to string with no separator added.
        dialog.setTitle(getString(R.string.share_to) + mPlatform.getName());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_share_video, null);
        mVideoThumbIv = (ImageView) view.findViewById(R.id.dialog_share_video_thumb_iv);
        mVideoTitleTv = (TextView) view.findViewById(R.id.dialog_share_video_title_tv);
        mVideoDescriptionTv = (TextView) view.findViewById(R.id.dialog_share_video_description_tv);
        mCommentEt = (EditText) view.findViewById(R.id.dialog_share_video_comment_et);
        mCommentTextCountTv = (TextView) view.findViewById(R.id.dialog_share_video_comment_text_count_tv);

        // The video's thumbnail URL is relative and is prefixed with a fixed host.
        ImageLoader.getInstance().displayImage("http://www.xinghe.example" + mVideo.getThumbUrl(),
                mVideoThumbIv, mThumbOptions, mAnimateFirstListener);
        mVideoTitleTv.setText(mVideo.getTitle());
        mVideoDescriptionTv.setText(mVideo.getDescription());
        // The video's user is dereferenced directly; only a null nickname is handled, by using an
        // empty nickname and the shorter joining text.
        String nickname = mVideo.getUser().getNickname();
        String text = "\u7684\u661f\u6cb3\u89c6\u9891\uff1a";
        if (nickname == null) {
            nickname = "";
            text = "\u661f\u6cb3\u89c6\u9891\uff1a";
        }
        // The prefill is a fixed prefix, the nickname, the joining text and the title, with the
        // cursor placed at the end.
        mCommentEt.setText("\u5206\u4eab" + nickname + text + mVideo.getTitle());
        mCommentEt.setSelection(mCommentEt.getText().length());
        // Called once before the watcher is attached so the counter matches the prefilled text;
        // after that the watcher updates it on every edit.
        setCount();
        mCommentEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setCount();
            }
        });

        view.findViewById(R.id.dialog_share_video_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The short URL is appended after trimming, so validation checks exactly the
                // string that setCount measures and that is sent.
                String comment = mCommentEt.getText().toString().trim() + mVideo.getShortUrl();
                // A null result means valid; the validator is called again to get the message for
                // the toast.
                if (ValidUtil.isShareCommentValid(getActivity(), comment) != null) {
                    Toast.makeText(getActivity(),
                            ValidUtil.isShareCommentValid(getActivity(), comment), Toast.LENGTH_SHORT).show();
                } else if (isPlatformSignedIn(getActivity(), mPlatform)) {
                    if (mOnShareVideoInteractionListener != null) {
                        mOnShareVideoInteractionListener.shareVideo(mPlatform, mVideo, comment);
                    }
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.dialog_share_video_cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setView(view);
        return dialog.create();
    }

    /**
     * Measures the trimmed comment plus the short URL with ValidUtil.calculateLength. Above 70 the
     * count is rendered red through HTML, so 75 shows a red "75" then "/70"; at 70 or below it
     * shows plain text such as "70/70".
     */
    private void setCount() {
        final long inputCount = ValidUtil
                .calculateLength(mCommentEt.getText().toString().trim() + mVideo.getShortUrl());
        if (inputCount > 70) {
            mCommentTextCountTv.setText(Html.fromHtml("<font color='red'>" + inputCount + "</font>/70"));
        } else {
            mCommentTextCountTv.setText(String.format("%d/%d", inputCount, 70));
        }
    }

    /**
     * Only a platform whose name equals the sinaweibo string is checked, against the stored
     * preference; for any other name this returns false without a toast or sign-in call.
     */
    private boolean isPlatformSignedIn(Context context, SocialPlatform platform) {
        boolean signedIn = false;
        if (platform.getName().equals(getString(R.string.sinaweibo))) {
            signedIn = Preference.isSinaWeiboValid(context);
            if (!signedIn) {
                Toast.makeText(context, getString(R.string.not_sign_in_prefix) + platform.getName()
                        + getString(R.string.not_sign_in_suffix), Toast.LENGTH_SHORT).show();
                if (mOnShareVideoInteractionListener != null) {
                    mOnShareVideoInteractionListener.signIn(platform);
                }
            }
        }
        return signedIn;
    }

    /**
     * shareVideo receives the final comment with the short URL already appended; signIn is
     * requested when the platform has no valid sign-in.
     */
    public interface OnShareVideoInteractionListener {

        public void shareVideo(SocialPlatform platform, Video video, String comment);

        public void signIn(SocialPlatform platform);
    }

    /**
     * Fades a thumbnail in only the first time its URI is displayed.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so a URI recorded by one dialog suppresses the fade in later dialogs; entries
         * are added once per distinct URI and never removed here.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the image in over 500 milliseconds.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
