/*
 * Builds the home screen: a pull-to-refresh video grid whose scrolling header holds an ad pager
 * with a dot indicator and a horizontal strip of games. Each refresh, including the one started
 * automatically shortly after the activity is created, requests ads and hot games in parallel.
 * When hot games arrive the strip is rebuilt, and for a signed-in user the played games are then
 * fetched and appended after the hot games. The selected game id is kept across every rebuild, so
 * the selection is restored by id; when it cannot be found the first entry is selected and its
 * videos are loaded into the grid. Most network callbacks return early when the fragment is no
 * longer attached to an activity.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeaderGridView;
import com.handmark.pulltorefresh.library.custom.HeaderGridView;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.HotGamesListAdapter;
import com.ixsaza.app.controller.VideosGridAdapter;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.Ad;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.activity.AddGameActivity;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.custom.DynamicHeightViewPager;
import com.ixsaza.app.view.custom.TwoWayView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainHomeFragment extends Fragment implements FragmentSelectedListener {

    private ImageView mAddGameIv;
    private HotGamesListAdapter mHotGamesListAdapter;
    private VideosGridAdapter mVideosGridAdapter;
    private PullToRefreshHeaderGridView mVideosPtrhgv;
    private View mHeaderView;
    private TwoWayView mHotGamesTwv;
    /**
     * Last hot game list from the server; it is cleared and refilled in place, never replaced.
     */
    private List<Game> mHotGames = new ArrayList<>();
    /**
     * Replaced by reference when user games arrive and set to null on sign-out; null and empty
     * both mean the strip shows hot games only.
     */
    private List<Game> mUserGames = new ArrayList<>();

    /**
     * Id of the game whose videos are shown, or -1 before anything is selected; stored as an id
     * rather than a position so it survives the strip being rebuilt in a different order.
     */
    private int mSelectedGameId = -1;

    public MainHomeFragment() {
    }

    /**
     * Attaches an empty argument Bundle; onCreate reads nothing from it.
     */
    public static MainHomeFragment newInstance() {
        MainHomeFragment fragment = new MainHomeFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_home, container, false);
        mVideosPtrhgv = (PullToRefreshHeaderGridView) rootView.findViewById(R.id.main_home_videos_ptrhgv);
        // The grid is passed only so the header gets matching layout params; it is attached later
        // as a grid header in onActivityCreated.
        mHeaderView = inflater.inflate(R.layout.header_home, mVideosPtrhgv, false);
        // The game strip and the add button live inside the header, so they are looked up there
        // rather than in rootView.
        mHotGamesTwv = (TwoWayView) mHeaderView.findViewById(R.id.header_home_hot_games_twv);
        mAddGameIv = (ImageView) mHeaderView.findViewById(R.id.header_home_hot_games_add_iv);


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAddGameIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentToAddGame();
            }
        });

        mVideosPtrhgv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HeaderGridView>() {
            @Override
            public void onRefresh(
                    PullToRefreshBase<HeaderGridView> refreshView) {
                // The label shows the current date and time in abbreviated form, marking when this
                // refresh started.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                mVideosPtrhgv.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refresh();
            }
        });

        // Added with null data and not selectable, so the header scrolls with the grid but cannot
        // be clicked as an item.
        mVideosPtrhgv.getRefreshableView().addHeaderView(mHeaderView, null, false);

        mVideosGridAdapter = new VideosGridAdapter(getActivity());
        mVideosPtrhgv.getRefreshableView().setAdapter(mVideosGridAdapter);

        mHotGamesTwv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored in the adapter first and the game is read back through
                // it, so the highlighted entry and the loaded game always match.
                mHotGamesListAdapter.setSelectedIndex(position);
                int gid = mHotGamesListAdapter.getItem(mHotGamesListAdapter.getSelectedIndex()).getId();
                // Remembered so that later rebuilds of the strip keep this game selected.
                mSelectedGameId = gid;
                loadVideos(gid);
            }
        });

        // Created after the click listener is set; the listener reads this field only when a click
        // happens, by which time it is assigned.
        mHotGamesListAdapter = new HotGamesListAdapter(getActivity());
        mHotGamesTwv.setAdapter(mHotGamesListAdapter);

        // Starting the refresh indicator programmatically runs the refresh listener above, which
        // performs the first load of ads and games about 200 ms after setup.
        mVideosPtrhgv.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideosPtrhgv.setRefreshing();
            }
        }, 200);
    }

    @Override
    public void selected() {
        // Called when this page is shown. Signed out, the user games are dropped and
        // resetUserGames falls through to setHotGames(false), which keeps the current game if it
        // is still a hot game.
        if(Preference.isSignedIn(getActivity())){
            getUserGames();
        }else{
            mUserGames = null;
            resetUserGames();
        }
    }

    /**
     * The two requests are independent; the refresh indicator is stopped by the hot games and
     * video callbacks, never by the ads callback.
     */
    private void refresh() {
        getAds();
        getHotGames();
    }

    private void getAds() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getAdvc(5, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (getActivity() == null) {
                    return;
                }
                // A code of 1 is treated as success here and in every other callback in this
                // class.
                if (result.getCode() == 1) {
                    List<Ad> ads = (List<Ad>) result.getBody();
                    setAds(ads);
                } else {
                    Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "加载数据异常", Toast.LENGTH_LONG).show();
            }
        });

    }

    private void setAds(final List<Ad> ads) {
        final TextView adTitleTv = (TextView) mHeaderView.findViewById(R.id.header_home_ad_title_tv);
        // The title is set only for a non-empty list; later pages update it through the page
        // listener below.
        if (ads.size() > 0) {
            adTitleTv.setText(ads.get(0).getName());
        }
        // A new adapter is built on each refresh; the child fragment manager is used because the
        // pages are fragments nested inside this fragment.
        AdPagerAdapter adPagerAdapter = new AdPagerAdapter(getChildFragmentManager(), ads);
        final DynamicHeightViewPager viewPager = (DynamicHeightViewPager) mHeaderView.findViewById(R.id.header_home_ad_dhvp);
        viewPager.setAdapter(adPagerAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) mHeaderView.findViewById(R.id.header_home_ad_cpi);

        // Three indicator sizes per page plus two small spacings, e.g. 5 ads with an 8 px dot and
        // 4 px spacing give 5*8*3 + 2*4 = 128 px.
        int width = adPagerAdapter.getCount()
                * getResources().getDimensionPixelSize(R.dimen.circle_indicator_size) * 3 + 2
                * getResources().getDimensionPixelSize(R.dimen.spacing_small);

        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        lp.width = width;
        indicator.setLayoutParams(lp);

        indicator.setViewPager(viewPager);

        // Registered on the indicator rather than the pager because setViewPager makes the
        // indicator the pager's listener and it forwards page events to this one.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reads the ads list captured for this adapter, so positions always match the
                // pages shown.
                adTitleTv.setText(ads.get(position).getName());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void getHotGames() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getHotGames(new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (getActivity() == null) {
                    return;
                }
                // Stopped before the result is inspected, so the indicator ends whether the
                // request succeeded or not.
                mVideosPtrhgv.onRefreshComplete();
                if (result.getCode() == 1) {
                    List<Game> games = (List<Game>) result.getBody();
                    if (games != null && games.size() > 0) {
                        // Refilled only when the list is non-empty; an empty response keeps the
                        // previous strip.
                        mHotGames.clear();
                        mHotGames.addAll(games);
                        // Passing true reloads the selected game's videos even when that game is
                        // still in the list.
                        setHotGames(true);
                        // User games are requested only after hot games are in place, because the
                        // merge needs the hot games first.
                        if(Preference.isSignedIn(getActivity())){
                            getUserGames();
                        }
                    } else {
                        Toast.makeText(getActivity(), "没有获取到热门游戏", Toast.LENGTH_LONG).show();
                    }
                } else {
                    mVideosPtrhgv.onRefreshComplete();
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                if (getActivity() == null) {
                    return;
                }
                mVideosPtrhgv.onRefreshComplete();
                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void getUserGames(){
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Unlike the other callbacks this one does not check for a detached activity before
        // touching the strip.
        api.getUserPlayGames(Preference.getUserId(getActivity()), 1, 200, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (result.getCode() == 1) {
                    List<Game> games = (List<Game>) result.getBody();
                    // Only a non-empty successful result replaces mUserGames; an empty or failed
                    // response leaves the previous user games in place.
                    if (games != null && games.size() > 0) {
                        mUserGames = games;
                        resetUserGames();
                    }
                }
            }

            @Override
            public void exception(Exception e) {

            }
        });
    }

    // Hot games first, followed by named user games that are not already among the hot games.
    private List<Game> combineGames(List<Game> hotGames,List<Game> userGames){
        // Copies the hot games into a new list, so the adapter's contents never alias mHotGames.
        List<Game> lastGames = new ArrayList<>();
        for(Game game : hotGames){
            lastGames.add(game);
        }

        for(Game ug : userGames){
            boolean exist = false;
            // exist is overwritten on each hot game but the loop breaks on the first id match, so
            // it ends true only if some hot game shares the id. Hot ids [3, 7] with user ids [7,
            // 9] give [3, 7, 9].
            for(Game hg :hotGames){
                if(hg.getId()== ug.getId()){
                    exist = true;
                }else{
                    exist = false;
                }
                if(exist){
                    break;
                }
            }
            if(!exist){
                // Unnamed user games are dropped; two user games sharing an id are both kept.
                if(ug.getName()!=null){
                    lastGames.add(ug);
                }
            }
        }

        return lastGames;
    }

    public void resetUserGames(){
        if(mUserGames!=null && mUserGames.size()>0){
            List<Game> games = combineGames(mHotGames, mUserGames);
            mHotGamesListAdapter.clear();
            mHotGamesListAdapter.addAll(games);

            boolean refresh = false;
            int selectedPosition = -1;
            // The combined list is searched, so a match index is also the adapter index, for a
            // game that exists only among the user games too.
            if (mSelectedGameId != -1) {
                // The loop does not stop at a match, so if an id appears twice the later index
                // wins.
                for (int i = 0; i < games.size(); i++) {
                    Game g = games.get(i);
                    if (g.getId() == mSelectedGameId) {
                        selectedPosition = i;
                    }
                }
            }

            // If the last selected game is no longer in the list, the first entry is selected
            // and its videos are loaded. Otherwise the current selection stays and no reload
            // happens.
            if (selectedPosition == -1) {
                refresh = true;
                selectedPosition = 0;
            }

            if (refresh) {
                // An exception thrown while selecting, for instance when the merged list is empty,
                // is printed and mSelectedGameId keeps its old value.
                try {
                    mHotGamesListAdapter.setSelectedIndex(selectedPosition);
                    Game hg = mHotGamesListAdapter.getItem(mHotGamesListAdapter.getSelectedIndex());
                    mSelectedGameId = hg.getId();
                    loadVideos(mSelectedGameId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Without user games the strip is rebuilt from hot games alone, reloading videos only
            // if the selection was lost.
            setHotGames(false);
        }

    }

    /**
     * refresh set to true forces the videos of the selected game to reload; set to false, they
     * reload only when the remembered game is gone and index 0 is picked instead.
     */
    private void setHotGames(boolean refresh) {
        mHotGamesListAdapter.clear();
        if(mUserGames!=null && mUserGames.size()>0){
            List<Game> games = combineGames(mHotGames,mUserGames);
            mHotGamesListAdapter.addAll(games);
        }else{
            mHotGamesListAdapter.addAll(mHotGames);
        }

        int selectedPosition = -1;
        if (mSelectedGameId != -1) {
            // Searches the adapter's contents, which is either the merged list or the hot games
            // alone, so the index found is a valid adapter position.
            for (int i = 0; i < mHotGamesListAdapter.getCount(); i++) {
                Game g = mHotGamesListAdapter.getItem(i);
                if (g.getId() == mSelectedGameId) {
                    selectedPosition = i;
                }
            }
        }

        if (selectedPosition == -1) {
            refresh = true;
            selectedPosition = 0;
        }

        if (refresh) {
            try {
                mHotGamesListAdapter.setSelectedIndex(selectedPosition);
                Game hg = mHotGamesListAdapter.getItem(mHotGamesListAdapter.getSelectedIndex());
                mSelectedGameId = hg.getId();
                loadVideos(mSelectedGameId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for every selection change; responses are not matched to the request, so the grid
     * shows whichever answer arrives last.
     */
    private void loadVideos(int gid) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getHotVideo(gid, 1, 10, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                if (getActivity() == null) {
                    return;
                }
                mVideosPtrhgv.onRefreshComplete();
                // Cleared on both success and failure, so a failed load leaves an empty grid
                // rather than the previous game's videos.
                mVideosGridAdapter.clear();
                if (result.getCode() == 1) {
                    List<Video> videos = (List<Video>) result.getBody();
                    mVideosGridAdapter.addAll(videos);
                } else {
                    Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                if (getActivity() == null) {
                    return;
                }
                mVideosPtrhgv.onRefreshComplete();
                mVideosGridAdapter.clear();
                Toast.makeText(getActivity(), "加载数据异常", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void intentToAddGame() {
        Intent intent = new Intent(getActivity(), AddGameActivity.class);
        // Started through the activity with request code 0, so the result goes to the activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent,0);
    }

    private void intentToUser(User user){
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // The User is passed under the "user" key, so it must be Serializable or Parcelable for
        // putExtra to accept it.
        intent.putExtra("user",user);
        getActivity().startActivity(intent);
    }

    /**
     * Supplies one AdFragment per ad; as a state adapter it destroys off-screen pages and keeps
     * only their saved state.
     */
    private class AdPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the page fragments that currently exist by position: filled in instantiateItem,
         * emptied in destroyItem.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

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
            // Returns null for any position whose page is not currently instantiated.
            return registeredFragments.get(position);
        }

    }

}
