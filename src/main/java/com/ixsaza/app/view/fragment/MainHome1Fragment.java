/*
 * Builds a home screen whose video list carries a header (an ad carousel plus tabs of game lists
 * and a users tab) and pull-to-refresh. On refresh it loads ads, refreshes the hot-games tab, and
 * refreshes or clears the two user-dependent game tabs depending on sign-in. It then fills the
 * list one of two ways. If the host MainActivity has a selected game, it pages through that game's
 * hot videos with an endless-scroll footer. Otherwise it does a single request for videos grouped
 * by category. The tab fragments are reached through a position map kept by the pager adapter, and
 * every call on them is skipped while a tab is not yet instantiated.
 */
package com.ixsaza.app.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.CategoryVideosListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.Ad;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.view.activity.CategoryVideosActivity;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.custom.ContainerViewPager;
import com.ixsaza.app.view.custom.DynamicHeightViewPager;
import com.ixsaza.app.view.custom.HighLightLayout;
import com.ixsaza.app.view.custom.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lives inside MainActivity: getSelectedGame casts the host activity to it, and the first-run
 * guide looks up that activity's tab views through the root view.
 */
public class MainHome1Fragment extends Fragment implements FragmentSelectedListener {
    private static final String TAG = "MainHome1Fragment";
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private StickyListHeadersListView mVideosSlhlv;

    /**
     * Inflated apart from the list and added as a non-selectable list header, so the ads and game
     * tabs scroll away together with the videos.
     */
    private View mHeaderView;
    private DynamicHeightViewPager mAdDhvp;
    private AdPagerAdapter mAdPagerAdapter;
    private TextView mAdTitleTv;
    private CirclePageIndicator mAdCpi;
    private PagerSlidingTabStrip mGamesTabs;
    private ContainerViewPager mGamesVp;
    /**
     * The array length sets the tab count and the offscreen page limit. Index 3 is the users tab,
     * and indices 1 and 2 are the tabs that follow sign-in state.
     */
    private static final int[] GAMES_TAB_TITLES = {R.string.oola_hot_games, R.string.my_games, R.string.my_friends_games, R.string.hot_users};
    private GamesPagerAdapter mGamesPagerAdapter;
    /**
     * Starts at 0, the first tab, and is updated only by the tab strip's page listener;
     * getCategoryVideos reads it to choose which tab to reload.
     */
    private int mSelectedGamePage;

    /**
     * Added as a list footer only while another page may exist. It is paired with an
     * EndlessScrollListener so that both are present or both absent.
     */
    private View mFooterLoading;
    private CategoryVideosListAdapter mCategoryVideosListAdapter;

    public MainHome1Fragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument Bundle, so getArguments() is non-null in onCreate.
     */
    public static MainHome1Fragment newInstance() {
        MainHome1Fragment fragment = new MainHome1Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_home1, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_home_srl);
        mVideosSlhlv = (StickyListHeadersListView) rootView.findViewById(R.id.main_home_videos_slhlv);
        // Inflated with a null parent because the list, not a layout container, owns this view
        // once addHeaderView runs.
        mHeaderView = inflater.inflate(R.layout.header_home1, null, false);
        mAdDhvp = (DynamicHeightViewPager) mHeaderView.findViewById(R.id.header_home_ad_dhvp);
        mAdTitleTv = (TextView) mHeaderView.findViewById(R.id.header_home_ad_title_tv);
        mAdCpi = (CirclePageIndicator) mHeaderView.findViewById(R.id.header_home_ad_cpi);
        mGamesTabs = (PagerSlidingTabStrip) mHeaderView.findViewById(R.id.header_home_games_tabs);
        mGamesVp = (ContainerViewPager) mHeaderView.findViewById(R.id.header_home_games_vp);
        mFooterLoading = inflater.inflate(R.layout.footer_loading, null, false);
        return rootView;
    }

    /**
     * Wiring happens here rather than in onCreateView because getActivity and child fragment
     * managers are needed. The first refresh runs at the end, once adapters exist.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // List
        mVideosSlhlv.setAreHeadersSticky(false);
        // The null data and false selectable flag keep the header from counting as a clickable
        // list item.
        mVideosSlhlv.addHeaderView(mHeaderView, null, false);
        mVideosSlhlv.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // A zero header id is ignored. Any other id is narrowed from long to int and
                // passed on as a category id, with the name taken from the adapter at the clicked
                // item position.
                if (headerId != 0) {
                    intentToCategoryVideos((int) headerId, mCategoryVideosListAdapter.getCategoryName(itemPosition));
                }
            }
        });
        mCategoryVideosListAdapter = new CategoryVideosListAdapter(getActivity());
        mVideosSlhlv.setAdapter(mCategoryVideosListAdapter);
        // Games
        mGamesPagerAdapter = new GamesPagerAdapter(getChildFragmentManager());
        // A limit equal to the tab count keeps every tab alive once created, so
        // getRegisteredFragment keeps returning them after the user swipes away.
        mGamesVp.setOffscreenPageLimit(GAMES_TAB_TITLES.length);
        mGamesVp.setAdapter(mGamesPagerAdapter);
        mGamesTabs.setViewPager(mGamesVp);
        mGamesTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedGamePage = position;
                // Position 3 holds a HomeUsersFragment, so the cast to HomeGamesFragment is done
                // only for the game tabs.
                if (position != 3) {
                    HomeGamesFragment fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(position);
                    if (null != fragment) {
                        fragment.reloadSelectedGame(getSelectedGame());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        refresh();
        checkFirstIn();
    }

    /**
     * Does the same sign-in check as onResume, so the user game tabs stay in step when this screen
     * is selected again without a resume.
     */
    @Override
    public void selected() {
        if (Preference.isSignedIn(getActivity())) {
            refreshUserGames();
        } else {
            clearUserGames();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log(Log.DEBUG, TAG, "onResume");
        if (Preference.isSignedIn(getActivity())) {
            refreshUserGames();
        } else {
            clearUserGames();
        }
    }

    /**
     * Chooses the video source each time. With a selected game, loadVideos(true) fetches page 1 of
     * that game's videos. With none, the category overview replaces the list and the paging footer
     * is removed.
     */
    private void refresh() {
        getAds();
        refreshHotGames();
        if (Preference.isSignedIn(getActivity())) {
            refreshUserGames();
        } else {
            clearUserGames();
        }
        if (getSelectedGame() != null) {
            loadVideos(true);
        } else {
            getCategoryVideos();
        }
    }

    private void getAds() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // A code of 1 means success. Any other code shows the server's message, but only while the
        // fragment is still attached, because getActivity can be null after detaching.
        api.getAdvc(5, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    List<Ad> ads = (List<Ad>) result.getBody();
                    if (ads != null) {
                        setAds(ads);
                    }
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                try {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the ad adapter on every call. The title shows the first ad's name, or is blanked
     * for an empty list, and then follows the page the user swipes to.
     */
    private void setAds(final List<Ad> ads) {
        try {
            if (ads.size() > 0) {
                mAdTitleTv.setText(ads.get(0).getName());
            } else {
                mAdTitleTv.setText("");
            }
            mAdPagerAdapter = new AdPagerAdapter(getChildFragmentManager(), ads);
            mAdDhvp.setAdapter(mAdPagerAdapter);
            // The indicator width grows with the ad count. For example, a 10px dot with 4 ads and
            // 8px spacing gives 10 × 4 × 3 + 8 × 2 = 136px.
            int width = getResources().getDimensionPixelSize(R.dimen.circle_indicator_size) * mAdPagerAdapter.getCount() * 3
                    + getResources().getDimensionPixelSize(R.dimen.spacing_small) * 2;
            ViewGroup.LayoutParams lp = mAdCpi.getLayoutParams();
            lp.width = width;
            mAdCpi.setLayoutParams(lp);
            mAdCpi.setViewPager(mAdDhvp);
            mAdCpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Guarded on size because get(position) would throw on an empty list. It reads
                    // the same list the adapter was built from, so positions match.
                    if (ads.size() > 0) {
                        mAdTitleTv.setText(ads.get(position).getName());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so callers outside this class can reload the category overview. That overview is not
     * paged, so the load-more footer is removed first, and the current game tab is told the
     * selected game before the request starts.
     */
    public void getCategoryVideos() {
        removeLoadMore();
        if (mSelectedGamePage != 3) {
            HomeGamesFragment fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(mSelectedGamePage);
            if (null != fragment) {
                fragment.reloadSelectedGame(getSelectedGame());
            }
        }
        String url = "http://www.api-host.example/index.php?s=API/Other/getClassByOrder";
        LogUtil.log(Log.DEBUG, TAG, url);
        Ion.with(getActivity()).load("POST", url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The spinner is stopped before any parsing, so it ends on success, failure and
                // malformed replies alike.
                mSwipeRefreshLayout.setRefreshing(false);
                try {
                    if (e != null) {
                        // Rethrowing the transport error sends it to the same catch block as
                        // parsing failures, so both show the network-error toast.
                        throw e;
                    }
                    LogUtil.log(Log.DEBUG, TAG, result.toString());
                    int code = result.get("code").getAsInt();
                    if (code == 1) {
                        Gson gson = new Gson();
                        List<Video> videos = new ArrayList<Video>();
                        JsonArray jsonArray = result.getAsJsonArray("body");
                        // Flattens the categories into one list in response order. Each video is
                        // tagged with its category id and name so the list adapter can group and
                        // title the entries.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            int categoryId = jsonObject.get("class_id").getAsInt();
                            String categoryName = jsonObject.get("class_name").getAsString();
                            // A failure inside one category is caught here. That category's
                            // entries added so far stay, its padding is skipped, and later
                            // categories still load.
                            try {
                                JsonArray videosJson = jsonObject.get("list").getAsJsonArray();
                                for (int j = 0; j < videosJson.size(); j++) {
                                    Video video = gson.fromJson(videosJson.get(j), Video.class);
                                    video.setCategoryId(categoryId);
                                    video.setCategoryName(categoryName);
                                    video.setUrl(video.getVideoUrl());
                                    video.setThumbUrl(video.getVideoImage());
                                    videos.add(video);
                                }
                                // An odd count gets one empty Video carrying only the category
                                // fields. For example, 3 videos become 4 entries, so every
                                // category contributes an even number of entries.
                                if (videosJson.size() % 2 == 1) {
                                    Video video = new Video();
                                    video.setCategoryId(categoryId);
                                    video.setCategoryName(categoryName);
                                    videos.add(video);
                                }
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }
                        }
                        // The adapter is cleared only after the whole response is parsed, so a
                        // failed request leaves the previous list on screen.
                        mCategoryVideosListAdapter.clear();
                        mCategoryVideosListAdapter.addAll(videos);
                    } else {
                        Toast.makeText(getActivity(), result.get("message").getAsString(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    try {
                        mSwipeRefreshLayout.setRefreshing(false);
                        ex.printStackTrace();
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        });
    }

    private void addLoadMore() {
        // Checking the footer count keeps repeated calls from adding a second footer or replacing
        // the scroll listener mid-paging.
        if (mVideosSlhlv.getFooterViewsCount() == 0) {
            mVideosSlhlv.addFooterView(mFooterLoading, null, false);
            mVideosSlhlv.setOnScrollListener(new EndlessScrollListener(5, 2) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadVideos(false);
                }
            });
        }
    }

    private void removeLoadMore() {
        // Clearing the scroll listener along with the footer stops further onLoadMore calls once
        // the last page is reached or the list switches to categories.
        if (mVideosSlhlv.getFooterViewsCount() > 0) {
            try {
                mVideosSlhlv.removeFooterView(mFooterLoading);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mVideosSlhlv.setOnScrollListener(null);
        }
    }

    /**
     * Does nothing when no game is selected. A refresh asks for page 1. A continuation derives the
     * next page from how many videos the adapter already holds, and each request asks for 10.
     */
    public void loadVideos(boolean refresh) {
        final Game game = getSelectedGame();
        if (game != null) {
            // A refresh takes the footer and the endless scroll listener away until its page has
            // arrived, so the listener never asks for more from the previous list. After the
            // response, the page size decides whether they come back.
            if (refresh) {
                removeLoadMore();
            }
            int nextPage = 1;
            if (!refresh) {
                nextPage = PageUtils.getNextPageNum(mCategoryVideosListAdapter.getVideosCount());
            }
            IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
            api.getHotVideo(game.getId(), nextPage, 10, new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> result) {
                    try {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // A reply is applied only if the same game is still selected. This drops
                        // pages that arrive for a game the user has since switched away from.
                        if (game.getId() == getSelectedGame().getId()) {
                            if (result.getCode() == 1) {
                                List<Video> videos = (List<Video>) result.getBody();
                                if (videos != null) {
                                    LogUtil.log(Log.DEBUG, TAG, "获取到的视频数量：" + videos.size());
                                    // On refresh the new page replaces the list; otherwise it is
                                    // appended after the earlier pages.
                                    if (refresh) {
                                        mCategoryVideosListAdapter.clear();
                                    }
                                    mCategoryVideosListAdapter.addAll(videos);
                                    // A page shorter than the 10 requested is taken as the last
                                    // one. For example, 7 results remove the footer, while exactly
                                    // 10 keep it so scrolling asks for the next page.
                                    if (videos.size() < 10) {
                                        removeLoadMore();
                                    } else {
                                        addLoadMore();
                                    }
                                    // After a refresh an empty list gets a toast naming the game.
                                    // After a continuation a short page gets a no-more-data toast
                                    // instead.
                                    if (refresh) {
                                        if (mCategoryVideosListAdapter.getVideosCount() == 0) {
                                            Toast.makeText(getActivity(), game.getName() + "下还没有精品视频", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (videos.size() < 10) {
                                        Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.sever_error, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void exception(Exception e) {
                    try {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the first-run guide once. The preference flag is cleared only after the overlay has
     * been added, so if adding it throws, the guide is tried again on a later start.
     */
    private void checkFirstIn() {
        if (Preference.isUserFirstInXXOO(getActivity(), "com.oola.app.sp_user_first_in_main")) {
            try {
                final HighLightLayout guide = new HighLightLayout(getActivity());
                guide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the guide reports more than one target it draws the next one.
                        // Otherwise the click removes the overlay from the decor view.
                        if (guide.getTargets().size() > 1) {
                            guide.drawNext();
                        } else {
                            ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(v);
                        }
                    }
                });
                // Looks the target up through the root view because the record button belongs to
                // the activity's layout, not this fragment's.
                Target targetRecord = new Target.Builder()
                        .setView(getView().getRootView().findViewById(R.id.main_tab_record_iv))
                        .setImageResource(R.drawable.guide_main_record)
                        .setPosition(Target.Position.above)
                        .build();
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) getActivity().getApplication().getSystemService(
                        Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int mScreenWidth = metrics.widthPixels;
                Target targetStatus = new Target.Builder()
                        .setView(getView().getRootView().findViewById(R.id.main_tab_status_rb))
                        .setImageResource(R.drawable.guide_main_status)
                        .setPosition(Target.Position.above)
                        .setXOffset((int) (mScreenWidth / 5.68))
                        .build();
                guide.addTarget(targetRecord, targetStatus);
                // The overlay is added after a 200ms delay rather than at once, and the delayed
                // work catches its own exceptions.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((ViewGroup) getActivity().getWindow().getDecorView()).addView(guide);
                            Preference.setUserFirstInXXOO(getActivity(), "com.oola.app.sp_user_first_in_main", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the fragment is detached, so callers treat null as the category path.
     */
    private Game getSelectedGame() {
        MainActivity activity = (MainActivity) getActivity();
        return (activity != null) ? activity.getSelectedGame() : null;
    }

    private void refreshHotGames() {
        // Index 0 is the hot-games tab. The lookup is null until the pager has created that page,
        // and the call is skipped in that case.
        HomeGamesFragment fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(0);
        if (null != fragment) {
            fragment.refresh();
        }
    }

    /**
     * Tabs 1 and 2 depend on the signed-in user. Each is refreshed only if it has been created.
     */
    private void refreshUserGames() {
        HomeGamesFragment fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(1);
        if (null != fragment) {
            fragment.refresh();
        }
        fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(2);
        if (null != fragment) {
            fragment.refresh();
        }
    }

    /**
     * The signed-out counterpart of refreshUserGames: it empties tabs 1 and 2 instead of reloading
     * them.
     */
    private void clearUserGames() {
        HomeGamesFragment fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(1);
        if (null != fragment) {
            fragment.clear();
        }
        fragment = (HomeGamesFragment) mGamesPagerAdapter.getRegisteredFragment(2);
        if (null != fragment) {
            fragment.clear();
        }
    }

    private void intentToCategoryVideos(int categoryId, String categoryName) {
        Intent intent = new Intent(getActivity(), CategoryVideosActivity.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        getActivity().startActivity(intent);
    }

    /**
     * Keeps a position-to-fragment map alongside the state adapter. Entries are added when a page
     * is instantiated and removed when it is destroyed, so lookups return only fragments that are
     * currently attached.
     */
    private class GamesPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public GamesPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return GAMES_TAB_TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 3 yields a users list. Every other position gets a game list built
            // with its own index, which the created fragment receives.
            if (position == 3) {
                return HomeUsersFragment.newInstance();
            }
            return HomeGamesFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(GAMES_TAB_TITLES[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The super call may return a fragment restored from saved state instead of calling
            // getItem, so recording here also covers restored tabs.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the super call, so a page being destroyed can no longer
            // be reached through getRegisteredFragment.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    // Ads
    private class AdPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Filled and emptied the same way as in GamesPagerAdapter.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        /**
         * Holds the list passed in by setAds. The count, each page and its title are all read from
         * it, so the adapter shows exactly those ads in that order.
         */
        private List<Ad> mAds;

        public AdPagerAdapter(FragmentManager fragmentManager, List<Ad> ads) {
            super(fragmentManager);
            mAds = ads;
        }

        @Override
        public int getCount() {
            return mAds.size();
        }

        @Override
        public Fragment getItem(int position) {
            return AdFragment.newInstance(mAds.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAds.get(position).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
