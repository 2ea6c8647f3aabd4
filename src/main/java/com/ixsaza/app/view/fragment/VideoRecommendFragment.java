/*
 * Shows one video's detail header (title, upload time, uploader with a follow button, and a game
 * card) above a list of recommended videos fetched from the API. The video arrives through
 * newInstance's arguments and is read in onCreate. Once the views exist, onActivityCreated wires
 * the list and header, fills the header through setVideoInfo, and then requests recommendations
 * for that video's id. mVideo is the shared state: click handlers, the follow call and the header
 * fillers all read it, and a successful follow changes its user's relationship and follower count
 * before the button is redrawn.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.VideosListAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.view.activity.GameActivity;
import com.ixsaza.app.view.activity.SignInUpActivity;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.activity.Video1Activity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 首次加载需要获取网络视频
 */
public class VideoRecommendFragment extends Fragment implements View.OnClickListener {

    /**
     * Video whose details fill the header; click handlers, the follow request and the
     * recommendation request all read it, so it must be non-null before onActivityCreated runs.
     */
    private Video mVideo;
    private boolean mSetInfo;

    private ListView mVideosLv;
    /**
     * Header row holding the video, uploader and game views; it is inflated separately from the
     * root layout and later attached as the ListView's first row.
     */
    private View mHeaderView;
    private ImageView mUserAvatarIv;
    private TextView mVideoTitleTv;
    private TextView mUserNickNameTv;
    private TextView mVideoUploadTimeDescriptionTv;
    private RelativeLayout mGameInfoRl;
    private ImageView mGameLogoIv;
    private TextView mGameNameTv;
    private RatingBar mGameRateRb;
    private TextView mGamePlaysCountTv;
    private DisplayImageOptions mAvatarOptions;
    /**
     * Shared fade-in listener, passed only to the game logo load.
     */
    private ImageLoadingListener mAnimateFirstListener;
    private DisplayImageOptions mGameOptions;
    private VideosListAdapter mVideosListAdapter;
    private TextView mUserFollowUnfollowTv;

    /**
     * Stores the video under the "video" key so that onCreate can read it back, including when the
     * system recreates the fragment from its saved arguments.
     */
    public static VideoRecommendFragment newInstance(Video video) {
        VideoRecommendFragment fragment = new VideoRecommendFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVideo = getArguments().getParcelable("video");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_recommend, container, false);
        mVideosLv = (ListView) rootView.findViewById(R.id.video_recommend_videos_lv);
        // Inflated with no parent so that it can be handed to addHeaderView; all header widgets
        // below are looked up inside it rather than in rootView.
        mHeaderView = inflater.inflate(R.layout.list_item_video_header, null, false);
        mUserAvatarIv = (ImageView) mHeaderView.findViewById(R.id.list_item_video_header_user_avatar_iv);
        mVideoTitleTv = (TextView) mHeaderView.findViewById(R.id.list_item_video_header_title_tv);
        mUserNickNameTv = (TextView) mHeaderView.findViewById(R.id.list_item_video_header_user_nickname_tv);
        mVideoUploadTimeDescriptionTv = (TextView) mHeaderView.findViewById(R.id.list_item_video_header_uploaded_time_description_tv);
        mUserFollowUnfollowTv = (TextView) mHeaderView.findViewById(R.id.list_item_video_header_user_follow_unfollow_tv);
        mGameInfoRl = (RelativeLayout) mHeaderView.findViewById(R.id.list_item_video_header_game_info_rl);
        mGameLogoIv = (ImageView) mHeaderView.findViewById(R.id.list_item_video_header_game_logo_iv);
        mGameNameTv = (TextView) mHeaderView.findViewById(R.id.list_item_video_header_game_name_tv);
        mGameRateRb = (RatingBar) mHeaderView.findViewById(R.id.list_item_video_header_game_rate_rb);
        mGamePlaysCountTv = (TextView) mHeaderView.findViewById(R.id.list_item_video_header_game_plays_count_tv);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Avatar and game logo each get placeholders for loading, empty and failed URIs, memory
        // and disk caching, and rounded corners sized from their own dimension resources.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_medium)
                .showImageForEmptyUri(R.drawable.default_avatar_round_medium)
                .showImageOnFail(R.drawable.default_avatar_round_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
                .build();
        mGameOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_game)
                .showImageForEmptyUri(R.drawable.default_game)
                .showImageOnFail(R.drawable.default_game)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.game_logo_size_medium_corner_size)))
                .build();

        mAnimateFirstListener = new AnimateFirstDisplayListener();


        // The header is added before setAdapter, the order older Android versions require. Passing
        // false makes the header row not selectable, so taps on it do not reach the item listener.
        mVideosLv.addHeaderView(mHeaderView, null, false);
        mVideosListAdapter = new VideosListAdapter(getActivity());
        mVideosLv.setAdapter(mVideosListAdapter);
        mVideosLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the header, so the adapter index is one less. For example, a
                    // tap on list position 3 opens adapter item 2. A failure while opening is only
                    // printed.
                    intentToVideo(mVideosListAdapter.getItem(position - 1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mUserAvatarIv.setOnClickListener(this);
        mUserNickNameTv.setOnClickListener(this);
        mUserFollowUnfollowTv.setOnClickListener(this);
        mGameInfoRl.setOnClickListener(this);

        //加载数据
        setVideoInfo(mVideo);
        refresh();
    }

    @Override
    public void onClick(View v) {
        // The avatar and the nickname both open the uploader's page, and the game card opens the
        // game page.
        switch (v.getId()) {
            case R.id.list_item_video_header_user_avatar_iv:
                intentToUser(mVideo.getUser());
                break;
            case R.id.list_item_video_header_user_follow_unfollow_tv:
                // Signed-out users are sent to sign in instead of a request being made.
                // Relationship 0 or 2 means the viewer does not yet follow the uploader, so the
                // tap follows. Relationship 1 or 3 means the viewer already follows, so the tap
                // unfollows.
                if (Preference.isSignedIn(getActivity())) {
                    int relationship = mVideo.getUser().getRelationship();
                    follow(relationship == 0 || relationship == 2);
                } else {
                    intentToSignInUp();
                }
                break;
            case R.id.list_item_video_header_user_nickname_tv:
                intentToUser(mVideo.getUser());
                break;
            case R.id.list_item_video_header_game_info_rl:
                intentToGame(mVideo.getVideoGame());
                break;
            default:
                break;
        }
    }

    public boolean isSetInfo() {
        return mSetInfo;
    }

    public void setSetInfo(boolean setInfo) {
        mSetInfo = setInfo;
    }

    /**
     * Replaces mVideo and redraws the whole header. A null title leaves the previous title text in
     * place. Upload time is in seconds and is scaled to milliseconds for DateUtil, so 1500000000
     * becomes 1500000000000. A description, when present, follows the bracketed time.
     */
    public void setVideoInfo(Video video) {
        mVideo = video;
        if (mVideo.getTitle() != null) {
            mVideoTitleTv.setText(mVideo.getTitle());
        }
        if (mVideo.getDescription() != null) {
            mVideoUploadTimeDescriptionTv.setText("(" + DateUtil.getReadableDateTime(mVideo.getUploadedTime() * 1000) + ") " + mVideo.getDescription());
        } else {
            mVideoUploadTimeDescriptionTv.setText("(" + DateUtil.getReadableDateTime(mVideo.getUploadedTime() * 1000) + ")");
        }

        // Uploader and game parts run in their own try blocks, so a missing user or game leaves
        // only that part of the header unfilled.
        setUserInfo();
        setGameInfo();
    }

    private void setUserInfo() {
        try {
            String avatarUrl;
            // Avatars are either absolute "http:" or "https:" URLs, used as they are, or
            // site-relative paths that get the site host prefixed.
            if (mVideo.getUser().getAvatar().startsWith("http:") || mVideo.getUser().getAvatar().startsWith("https:")) {
                avatarUrl = mVideo.getUser().getAvatar();
            } else {
                avatarUrl = "http://www.videohub.example" + mVideo.getUser().getAvatar();
            }
            ImageLoader.getInstance().displayImage(avatarUrl, mUserAvatarIv, mAvatarOptions);
            mUserNickNameTv.setText(mVideo.getUser().getNickname());
            // The upload time and description line is written again here with the same content,
            // using long arithmetic for the millisecond value.
            setRelationShip(mVideo.getUser().getRelationship());
            if (mVideo.getDescription() != null) {
                mVideoUploadTimeDescriptionTv.setText("(" + DateUtil.getReadableDateTime(mVideo.getUploadedTime() * 1000L) + ") " + mVideo.getDescription());
            } else {
                mVideoUploadTimeDescriptionTv.setText("(" + DateUtil.getReadableDateTime(mVideo.getUploadedTime() * 1000L) + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param relationship 用户关系：0：没关注 1：已关注 2：被关注 3：互相关注
     */
    private void setRelationShip(int relationship) {

        // Only 1 and 3 count as following. Values 0, 2 and any unknown value show the follow
        // label.
        boolean following = false;

        if (relationship == 1 || relationship == 3) {
            following = true;
        }
        try {
            mUserFollowUnfollowTv.setText(following ? getString(R.string.unfollow) : getString(R.string.follow));
            // The button is hidden when the signed-in user is the uploader, so nobody is offered
            // to follow themselves.
            if (Preference.isSignedIn(getActivity()) && Preference.getUserId(getActivity()) == mVideo.getUserId()) {
                mUserFollowUnfollowTv.setVisibility(View.GONE);
            } else {
                mUserFollowUnfollowTv.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGameInfo() {
        try {
            // Unlike the avatar, the game logo is always treated as a site-relative path and
            // prefixed with the host.
            ImageLoader.getInstance().displayImage("http://www.videohub.example"
                    + mVideo.getVideoGame().getLogo(), mGameLogoIv, mGameOptions, mAnimateFirstListener);
            mGameNameTv.setText(mVideo.getVideoGame().getName());
            // Play count is concatenated with the localized label, so 42 becomes "42" followed by
            // that label.
            mGamePlaysCountTv.setText(mVideo.getVideoGame().getPlaysCount() + getString(R.string.people_playing));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转到user页面
     */
    private void intentToUser(User user) {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        intent.putExtra("user", user);
        getActivity().startActivity(intent);
    }

    /**
     * 跳转到游戏详情页面
     */
    private void intentToGame(Game game) {
        Intent intent = new Intent(getActivity(), GameActivity.class);
        intent.putExtra("game", game);
        getActivity().startActivity(intent);
    }

    /**
     * 跳转到登录注册界面
     */
    private void intentToSignInUp() {
        // Shows why the action was refused, then opens the sign-in screen.
        Toast.makeText(getActivity(), R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getActivity(), SignInUpActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转到播放视频页面
     */
    private void intentToVideo(Video video) {
        Intent intent = new Intent(getActivity(), Video1Activity.class);
        intent.putExtra("video", video);
        getActivity().startActivity(intent);
    }

    /**
     * 更新界面数据
     */
    private void refresh() {
        getRecommendVideos();
    }

    private void getRecommendVideos() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // The callbacks run after the request returns. A code of 1 means success. Any exception,
        // such as one raised by a toast when the fragment is no longer attached, is only printed.
        api.getYouWillLikeVideo(mVideo.getId(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                try {
                    if (result.getCode() == 1) {
                        @SuppressWarnings("unchecked")
                        List<Video> videos = (List<Video>) result.getBody();
                        // A successful response replaces the whole list. A null body leaves the
                        // current entries as they were.
                        if (videos != null) {
                            mVideosListAdapter.clear();
                            mVideosListAdapter.addAll(videos);
                        }
                    } else {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void exception(Exception e) {
                try {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * @param follow 是否是要关注
     */
    private void follow(final boolean follow) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        int followId = mVideo.getUserId();
        int userId = Preference.getUserId(getActivity());
        api.followAndUnfollow(userId, String.valueOf(followId), follow ? 1 : 0, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // The response can arrive after the fragment is detached. In that case nothing is
                // updated or shown.
                if (getActivity() == null) {
                    return;
                }
                if (result.getCode() == 1) {
                    int currentRelationship = mVideo.getUser().getRelationship();
                    // Following adds the viewer's side: 0 becomes 1 and 2 becomes 3. Unfollowing
                    // removes it: 1 becomes 0 and 3 becomes 2. States that already match, and
                    // unknown values, stay as they are.
                    if (follow) {
                        switch (currentRelationship) {
                            case 0:
                                mVideo.getUser().setRelationship(1);
                                break;
                            case 1:
                                mVideo.getUser().setRelationship(1);
                                break;
                            case 2:
                                mVideo.getUser().setRelationship(3);
                                break;
                            case 3:
                                mVideo.getUser().setRelationship(3);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (currentRelationship) {
                            case 0:
                                mVideo.getUser().setRelationship(0);
                                break;
                            case 1:
                                mVideo.getUser().setRelationship(0);
                                break;
                            case 2:
                                mVideo.getUser().setRelationship(2);
                                break;
                            case 3:
                                mVideo.getUser().setRelationship(2);
                                break;
                            default:
                                break;
                        }
                    }

                    if (follow) {
                        Toast.makeText(getActivity(), "关注成功", Toast.LENGTH_LONG).show();
                        // The count moves by one per successful request, for example 10 becomes 11
                        // on follow and 10 becomes 9 on unfollow.
                        mVideo.getUser().setFollowersCount(mVideo.getUser().getFollowersCount() + 1);
                    } else {
                        Toast.makeText(getActivity(), "取消关注成功", Toast.LENGTH_LONG).show();
                        mVideo.getUser().setFollowersCount(mVideo.getUser().getFollowersCount() - 1);
                    }
                    ((Video1Activity) getActivity()).setUserFollowersCount(mVideo.getUser().getFollowersCount());

                    //更新
                    setRelationShip(mVideo.getUser().getRelationship());
                } else {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fades in an image only the first time its URI finishes loading. Later loads of the same URI,
     * such as from cache, appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so one record is shared by every listener in the process. The list is
         * synchronized, and entries are never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Runs a 500 ms fade-in on the view the loader just filled, then records the
                    // URI so later loads skip it.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
