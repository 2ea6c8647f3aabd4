/*
 * Shows the signed-in user's profile summary on a tab of the main screen and routes taps on its
 * entries to other activities. Each onResume reads the cached user from Preference and renders it
 * at once through setUserInfo. It then asks the API for fresh data, and the callback re-renders,
 * persists the result and updates stored messages. With no user it renders the signed-out state
 * and asks the host MainActivity to switch to its first tab. onClick records the tapped view id,
 * then opens the target activity or sends the user to sign in, and on the first visit a highlight
 * guide points at the records and uploads entries.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.view.activity.EditProfileActivity;
import com.ixsaza.app.view.activity.FindFriendsActivity;
import com.ixsaza.app.view.activity.GamesActivity;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.activity.RecordsActivity;
import com.ixsaza.app.view.activity.SettingsActivity;
import com.ixsaza.app.view.activity.SignInUpActivity;
import com.ixsaza.app.view.activity.StatusesActivity;
import com.ixsaza.app.view.activity.UsersActivity;
import com.ixsaza.app.view.activity.VideosActivity;
import com.ixsaza.app.view.activity.WatchHistoryActivity;
import com.ixsaza.app.view.custom.HighLightLayout;
import com.ixsaza.app.view.custom.Target;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainMeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainMeFragment extends Fragment implements View.OnClickListener, FragmentSelectedListener {
    /**
     * 日志
     */
    private static final String TAG = "MainMeFragment";

    private ScrollView mRootSv;
    private boolean isLoadData = false;

    /**
     * User currently on screen, null while signed out; onResume loads it from Preference and
     * getUserInfo replaces it with the server copy, so the intents that pass it along send
     * whichever is newest.
     */
    private User mUser;

    private boolean isFirstSelected = true;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MainMeFragment.
     */
    public static MainMeFragment newInstance() {
        // Arguments are set to an empty Bundle, so getArguments() in onCreate is never null for
        // instances made here.
        MainMeFragment fragment = new MainMeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }


    }

    private RelativeLayout mProfileRl;
    private ImageView mAvatarIv;
    private TextView mNicknameTv;
    private TextView mClickToSignInTv;
    private TextView mAgeConstellationTv;

    private TextView mFollowingsCountTv;
    private TextView mFollowersCountTv;

    private TextView mFindFriendsTv;
    private TextView mWatchHistoryTv;
    private TextView mStatusTv;
    private TextView mRecordsCountTv;
    private TextView mUploadsCountTv;
    private TextView mGamesTv;
    private TextView mCollectionTv;
    private TextView mSettingsTv;

    /**
     * Built in onCreateView, so setUserInfo can only run after the view exists; the same default
     * avatar covers loading, empty URI and failure, and images are cached in memory and on disk
     * and drawn with rounded corners.
     */
    private DisplayImageOptions mAvatarOptions;
    private ImageLoadingListener mAnimateFirstListener;

    /**
     * Vertical offset the guide scrolls to before it is shown; nothing shown assigns it, so it
     * stays 0 and the scroll view returns to the top.
     */
    private int scorllY = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main_me, container, false);

        mRootSv = (ScrollView) rootView.findViewById(R.id.main_me_root_sv);

        mProfileRl = (RelativeLayout) rootView.findViewById(R.id.main_me_profile_rl);
        mAvatarIv = (ImageView) rootView.findViewById(R.id.main_me_avatar_iv);
        mNicknameTv = (TextView) rootView.findViewById(R.id.main_me_nickname_tv);
        mClickToSignInTv = (TextView) rootView.findViewById(R.id.main_me_click_to_sign_in_tv);
        mAgeConstellationTv = (TextView) rootView.findViewById(R.id.main_me_age_constellation_tv);

        mFollowingsCountTv = (TextView) rootView.findViewById(R.id.main_me_followings_count_tv);
        mFollowersCountTv = (TextView) rootView.findViewById(R.id.main_me_followers_count_tv);

        mFindFriendsTv = (TextView) rootView.findViewById(R.id.main_me_find_friends_tv);
        mWatchHistoryTv = (TextView) rootView.findViewById(R.id.main_me_watch_history_tv);
        mStatusTv = (TextView) rootView.findViewById(R.id.main_me_status_tv);
        mRecordsCountTv = (TextView) rootView.findViewById(R.id.main_me_records_count_tv);
        mUploadsCountTv = (TextView) rootView.findViewById(R.id.main_me_uploads_count_tv);
        mGamesTv = (TextView) rootView.findViewById(R.id.main_me_games_tv);
        mCollectionTv = (TextView) rootView.findViewById(R.id.main_me_collection_tv);
        mSettingsTv = (TextView) rootView.findViewById(R.id.main_me_settings_tv);

        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar_round_medium) // 资源ID
                .showImageForEmptyUri(R.drawable.default_avatar_round_medium)
                .showImageOnFail(R.drawable.default_avatar_round_medium)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.list_item_hot_user_avatar_corner_size)))
                .build();
        mAnimateFirstListener = new AnimateFirstDisplayListener();

        return rootView;
    }

    @Override
    public void selected() {
        // Only resets the view to the signed-out state; a signed-in user is refreshed by onResume
        // instead, not here.
        if (!Preference.isSignedIn(getActivity())) setUserInfo(null);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (Preference.isSignedIn(getActivity())) {
            mUser = Preference.getUser(getActivity());
            // The cached user is rendered right away below, while this request runs in the
            // background and re-renders when its callback arrives, so the screen shows stale data
            // briefly rather than nothing.
            getUserInfo();
        } else {
            mUser = null;
        }
        setUserInfo(mUser);
        isLoadData = true;

        if (mUser == null) {
            // If the host activity is not a MainActivity the cast throws and the exception is only
            // printed, leaving this tab showing the signed-out state.
            try {
                MainActivity activity = (MainActivity) getActivity();
                activity.toFirstTab();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here rather than in onCreateView, but the views they use were all
        // found there, so onCreateView must run first.
        mProfileRl.setOnClickListener(this);
        mAvatarIv.setOnClickListener(this);
        mFollowingsCountTv.setOnClickListener(this);
        mFollowersCountTv.setOnClickListener(this);
        mFindFriendsTv.setOnClickListener(this);
        mWatchHistoryTv.setOnClickListener(this);
        mStatusTv.setOnClickListener(this);
        mRecordsCountTv.setOnClickListener(this);
        mUploadsCountTv.setOnClickListener(this);
        mGamesTv.setOnClickListener(this);
        mCollectionTv.setOnClickListener(this);
        mSettingsTv.setOnClickListener(this);
        checkFirstIn();
    }

    @Override
    public void onClick(View v) {
        // The tapped id is stored before any branch, so even taps that end in a sign-in prompt are
        // recorded.
        Preference.setLastCheckId(getActivity(), v.getId());
        switch (v.getId()) {
            case R.id.main_me_profile_rl:
                // Signing in from the profile area passes the tab's radio button id and no toast,
                // unlike the other protected entries, which pass their own id and show a toast.
                if (Preference.isSignedIn(getActivity())) {
                    intentToEditProfile();
                } else {
                    intentToSignIn(R.id.main_tab_me_rb, false);
                }
                break;
            case R.id.main_me_avatar_iv:
                // When already signed in, tapping the avatar does nothing.
                if (!Preference.isSignedIn(getActivity())) {
                    intentToSignIn(R.id.main_tab_me_rb, true);
                }
                break;
            case R.id.main_me_followings_count_tv:
                if (Preference.isSignedIn(getActivity())) {
                    intentToUsers(2, mUser);
                } else {
                    intentToSignIn(R.id.main_me_followings_count_tv, true);
                }
                break;
            case R.id.main_me_followers_count_tv:
                if (Preference.isSignedIn(getActivity())) {
                    // The unseen-followers counter is cleared before opening the list, so the red
                    // badge is gone when setUserInfo or refreshFollowersCount next runs.
                    Preference.setUserNewFollowersCount(getActivity(), 0);
                    intentToUsers(3, mUser);
                } else {
                    intentToSignIn(R.id.main_me_followers_count_tv, true);
                }
                break;
            case R.id.main_me_find_friends_tv:
                if (Preference.isSignedIn(getActivity())) {
                    intentToFindFriends();
                } else {
                    intentToSignIn(R.id.main_me_find_friends_tv, true);
                }
                break;
            case R.id.main_me_watch_history_tv:
                // Watch history, records and settings open without a sign-in check; every other
                // entry requires one.
                intentToWatchHistory();
                break;
            case R.id.main_me_status_tv:
                if (Preference.isSignedIn(getActivity())) {
                    intentToStatuses();
                } else {
                    intentToSignIn(R.id.main_me_status_tv, true);
                }
                break;
            case R.id.main_me_records_count_tv:
                intentToRecords();
                break;
            case R.id.main_me_uploads_count_tv:
                if (Preference.isSignedIn(getActivity())) {
                    // Type 0 opens the user's uploads and type 1 below their collection, both on
                    // VideosActivity.
                    intentToVideos(0);
                } else {
                    intentToSignIn(R.id.main_me_uploads_count_tv, true);
                }
                break;
            case R.id.main_me_games_tv:
                if (Preference.isSignedIn(getActivity())) {
                    intentToGames();
                } else {
                    intentToSignIn(R.id.main_me_games_tv, true);
                }
                break;
            case R.id.main_me_collection_tv:
                if (Preference.isSignedIn(getActivity())) {
                    intentToVideos(1);
                } else {
                    intentToSignIn(R.id.main_me_collection_tv, true);
                }
                break;
            case R.id.main_me_settings_tv:
                intentToSettings();
                break;
            default:
                break;
        }
    }

    private void getUserInfo() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();

        // Needs mUser to be non-null; onResume only calls this after loading a user while signed
        // in.
        api.getUserInfo("uid", String.valueOf(mUser.getId()), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Code 1 means success; the body replaces mUser, is saved back under the existing
                // user type, re-rendered, and copied into stored chat and message records.
                if (result.getCode() == 1) {
                    // The callback can arrive after the fragment is detached, when getActivity()
                    // returns null, so each branch catches and prints exceptions instead of
                    // crashing.
                    try {
                        mUser = (User) result.getBody();

                        Preference.saveUser(getActivity(), Preference.getUserType(getActivity()), mUser);
                        setUserInfo(mUser);

                        DaoFactory.getChatMessageDao(getActivity()).updateMessageUserInfo(mUser);
                        DaoFactory.getMessageDao(getActivity()).updateMessageUserInfo(mUser);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (result.getCode() == 302) {
                    try {
                        Toast.makeText(getActivity(), "当前登陆用户不存在或已被冻结", Toast.LENGTH_LONG).show();

                        Preference.signOut(getActivity());
                        mUser = null;

                        setUserInfo(mUser);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Any other code shows the server's own message and keeps the cached user on
                    // screen.
                    try {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void exception(Exception e) {
                try {
                    // A transport failure keeps the cached user and only shows the network error
                    // string.
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void setUserInfo(User user) {
        if (user != null) {
            mClickToSignInTv.setVisibility(View.GONE);
            mNicknameTv.setVisibility(View.VISIBLE);
            mAgeConstellationTv.setVisibility(View.VISIBLE);

            mNicknameTv.setText(user.getNickname());
            String age = "";
            // Age and star sign are joined only when both are present: age 25 with star "Leo"
            // gives "25 | Leo", age 0 with star "Leo" gives "Leo", and age 0 with a null star
            // gives an empty line.
            if (user.getAge() > 0) age = String.valueOf(user.getAge());
            String star = "";
            if (user.getStar() != null) star = user.getStar();
            String mid = "";
            if (age.length() > 0 && star.length() > 0) mid = " | ";
            mAgeConstellationTv.setText(age + mid + star);
            mFollowingsCountTv.setText("关注(" + user.getFollowingsCount() + ")");
            int newFollowersCount = Preference.getUserNewFollowersCount(getActivity());
            // With 10 followers and 3 unseen new ones the label reads the follower count (10)
            // followed by a red "+3" rendered from HTML; with 0 unseen it is plain text.
            if (newFollowersCount > 0) {
                mFollowersCountTv.setText(Html.fromHtml("粉丝(" + user.getFollowersCount() + ")<font color='red'>+" + newFollowersCount + "</font>"));
            } else {
                mFollowersCountTv.setText("粉丝(" + user.getFollowersCount() + ")");
            }

            String s;
            // A missing avatar, or one starting with "http:" or "https:", is used as is. Any other
            // value is treated as a path and prefixed with the media host.
            if (user.getAvatar() == null || user.getAvatar().startsWith("http:") || user.getAvatar().startsWith("https:")) {
                s = user.getAvatar();
            } else {
                s = "http://www.media-host.example" + user.getAvatar();
            }
            ImageLoader.getInstance().displayImage(s, mAvatarIv, mAvatarOptions, mAnimateFirstListener);
        } else {
            mClickToSignInTv.setVisibility(View.VISIBLE);
            mNicknameTv.setVisibility(View.GONE);
            mAgeConstellationTv.setVisibility(View.GONE);
            mFollowingsCountTv.setText("关注");
            mFollowersCountTv.setText("粉丝");

            // The default avatar is loaded through ImageLoader with a drawable scheme URI rather
            // than set directly, so it gets the same rounded display and fade-in as a downloaded
            // avatar.
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_avatar_round_medium, mAvatarIv, mAvatarOptions, mAnimateFirstListener);
        }
    }

    /**
     * Updates only the followers label from the current mUser and the stored unseen count, without
     * a network call; it does nothing while signed out.
     */
    public void refreshFollowersCount() {
        if (mUser != null) {
            int newFollowersCount = Preference.getUserNewFollowersCount(getActivity());
            if (newFollowersCount > 0) {
                mFollowersCountTv.setText(Html.fromHtml("粉丝(" + mUser.getFollowersCount() + ")<font color='red'>+" + newFollowersCount + "</font>"));
            } else {
                mFollowersCountTv.setText("粉丝(" + mUser.getFollowersCount() + ")");
            }
        }
    }

    private void intentToEditProfile() {
        Intent intent = new Intent(getActivity(), EditProfileActivity.class);
        intent.putExtra("user", mUser);
        // Started from the activity rather than the fragment, so results with request codes 1 to 4
        // are delivered to the activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 2);
    }

    private void intentToUsers(int type, User user) {
        Intent intent = new Intent(getActivity(), UsersActivity.class);
        intent.putExtra("type", type); // 2:关注, 3:粉丝
        intent.putExtra("user", user);
        getActivity().startActivityForResult(intent, 3);
    }

    private void intentToFindFriends() {
        Intent intent = new Intent(getActivity(), FindFriendsActivity.class);
        getActivity().startActivity(intent);
    }

    private void intentToWatchHistory() {
        Intent intent = new Intent(getActivity(), WatchHistoryActivity.class);
        getActivity().startActivity(intent);
    }

    private void intentToStatuses() {
        Intent intent = new Intent(getActivity(), StatusesActivity.class);
        intent.putExtra("user", mUser);
        getActivity().startActivity(intent);
    }

    private void intentToRecords() {
        Intent intent = new Intent(getActivity(), RecordsActivity.class);
        getActivity().startActivity(intent);
    }

    private void intentToVideos(int type) {
        Intent intent = new Intent(getActivity(), VideosActivity.class);
        intent.putExtra("type", type); // 1:收藏
        intent.putExtra("user", mUser);
        getActivity().startActivity(intent);
    }

    private void intentToGames() {
        Intent intent = new Intent(getActivity(), GamesActivity.class);
        // GamesActivity is always opened with type 3 and the current user.
        intent.putExtra("type", 3);
        intent.putExtra("user", mUser);
        getActivity().startActivity(intent);
    }

    private void intentToSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        getActivity().startActivityForResult(intent, 4);
    }

    private void intentToSignIn(int id, boolean showToast) {
        // The toast is optional; the sign-in screen receives the tapped id as "checkId" and
        // returns its result under request code 1.
        if (showToast) Toast.makeText(getActivity(), R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(getActivity(), SignInUpActivity.class);
        intent.putExtra("checkId", id);
        getActivity().startActivityForResult(intent, 1);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fades in the image view over 500 ms whenever a load completes with a non-null bitmap, not
     * only on the first display.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate((ImageView) view, 500);
            }
        }
    }

    private void checkFirstIn() {
        // The first-visit flag is read and cleared through Preference under a fixed key, so the
        // guide shows at most once after it has been added successfully.
        if (Preference.isUserFirstInXXOO(getActivity(), "com.oola.app.sp_user_first_in_me")) {
            mRootSv.scrollTo(0, scorllY);
            // 显示高亮提示
            try {
                final HighLightLayout guide = new HighLightLayout(getActivity());
                guide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap on the guide moves to the next target while more than one
                        // remains, then removes the guide from the window's decor view.
                        if (guide.getTargets().size() > 1) {
                            guide.drawNext();
                        } else {
                            ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(v);
                        }
                    }
                });
                // Both targets draw their hint image above the records and uploads entries, in
                // that order.
                Target targetRecords = new Target.Builder().setView(mRecordsCountTv).setImageResource(R.drawable.guide_me_records).setPosition(Target.Position.above).build();
                Target targetUploads = new Target.Builder().setView(mUploadsCountTv).setImageResource(R.drawable.guide_me_uploads).setPosition(Target.Position.above).build();
                guide.addTarget(targetRecords, targetUploads);
                // The guide is attached to the decor view after a 200 ms delay, and the flag is
                // cleared only inside this Runnable, so an exception while building the guide
                // leaves the flag set and the guide is tried again on the next visit.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) getActivity().getWindow().getDecorView()).addView(guide);

                        Preference.setUserFirstInXXOO(MainMeFragment.this.getActivity(), "com.oola.app.sp_user_first_in_me", false);
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
