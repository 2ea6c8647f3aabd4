/*
 * Shows one Ad's image and routes taps on it. newInstance stores the Ad as a Parcelable argument
 * and onCreate reads it back. onCreateView binds the ImageView and builds the loader options, and
 * onActivityCreated wires the click handler and starts the image load. A tap opens a video list, a
 * single video or an in-app web page, chosen from substrings of the ad link.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.model.Ad;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.view.activity.Video1Activity;
import com.ixsaza.app.view.activity.VideosActivity;
import com.ixsaza.app.view.activity.WebActivity;

import java.net.URLDecoder;

/**
 * A simple {@link Fragment} subclass showing a single ad image.
 * Use the {@link AdFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AdFragment extends Fragment {
    private static final String ARG_AD = "ad";

    private ImageView mAdIv;

    private OnFragmentInteractionListener mListener;
    private Ad mAd;
    private DisplayImageOptions mOptions;
    private ImageLoadingListener mAnimateFirstListener;

    public AdFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given ad.
     *
     * @param ad the ad to show.
     * @return A new instance of fragment AdFragment.
     */
    public static AdFragment newInstance(Ad ad) {
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_AD, ad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments are set only by newInstance; later lifecycle steps read mAd without a null
            // check, so that factory is the entry point to use.
            mAd = getArguments().getParcelable(ARG_AD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ad, container, false);
        mAdIv = (ImageView) rootView.findViewById(R.id.ad_iv);

        // Images are cached in memory and on disk and are rotated according to their EXIF
        // orientation.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        mAnimateFirstListener = new AnimateFirstDisplayListener();


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword test runs first, so a link that contains both keyword= and vid=
                // opens the video list.
                if (mAd.getLink().contains("keyword=")) {
                    // 跳到视频列表
                    intentToVideos(mAd.getLink());
                } else if (mAd.getLink().contains("vid=")) {
                    // 跳到视频详情
                    intentToVideo(mAd.getLink());
                } else {
                    // 跳到外链
                    intentToWeb(mAd);
                }
            }
        });

        // The ad's image path is appended to a fixed host, so getImage must be a path relative to
        // that host; the listener fades the image in once it loads.
        ImageLoader.getInstance().displayImage("http://www.gameportal.example" + mAd.getImage(), mAdIv, mOptions, mAnimateFirstListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private void intentToVideo(String link) {
        try {
            // Takes everything after the last vid= up to the end of the link; for example,
            // "...?vid=42" gives "42". A non-numeric tail such as "42&p=1" makes Integer.valueOf
            // throw, which is caught and logged, so no screen opens.
            int startIndex = link.lastIndexOf("vid=") + 4;
            String vid = link.substring(startIndex);

            // Only the id is set; the detail screen receives this sparse Video in the "video"
            // extra.
            Video video = new Video();
            video.setId(Integer.valueOf(vid));

            Intent intent = new Intent(getActivity(), Video1Activity.class);
            intent.putExtra("video", video);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void intentToWeb(Ad ad) {
        // The web screen gets the ad name as its title, the sign-in flag and sign-in URL, and the
        // ad link as the page to load.
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("title", ad.getName());
        intent.putExtra("need_sign_in", ad.getNeedSignedIn());
        intent.putExtra("sign_in_url", ad.getSignInLink());
        intent.putExtra("url", ad.getLink());
        startActivity(intent);
    }

    private void intentToVideos(String link) {
        try {
            // Everything after the last keyword= is URL-decoded as UTF-8; for example,
            // "keyword=a%20b" yields "a b". A decoding failure is caught and logged without
            // navigating.
            int startIndex = link.lastIndexOf("keyword=") + 8;
            String keyword = URLDecoder.decode(link.substring(startIndex), "utf-8");

            Intent intent = new Intent(getActivity(), VideosActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("keyword", keyword);

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for passing interaction events from this fragment
     * to the listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The 500 ms fade runs only when a bitmap actually loaded.
            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate((ImageView) view, 500);
            }
        }
    }
}
