/*
 * Shows one list of games whose source is picked by an integer type read from the fragment
 * arguments. Types 0 to 2 load a hot ranking, 3 loads the games a given user plays, and 4 and 5
 * run a keyword search. Every load goes through loadGames, which calls one API method whose
 * listener passes the result to handleCallBack. That method fills or replaces the adapter, decides
 * whether the load-more footer and endless scroll listener stay, and sets the empty-view text. The
 * first load starts in onActivityCreated when the init flag is set, or on the first selected()
 * call otherwise.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.GamesListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.view.activity.GameActivity;
import com.ixsaza.app.view.custom.SwipeVerticalRefreshLayout;

import java.util.List;

public class GamesFragment extends Fragment implements GamesListAdapter.OnGameSelectedListener, FragmentSelectedListener {

    private static final String TAG = "GamesFragment";

    private SwipeVerticalRefreshLayout mSwipeRefreshLayout;
    private ListView mGamesLv;
    private TextView mEmptyTv;
    private View mFooterLoading;

    /**
     * Picks both the API call in loadGames and the paging and empty-text rules in handleCallBack;
     * a value outside 0 to 5 makes loadGames do nothing.
     */
    private int mType;
    /**
     * Owner of the list for type 3. Its id is sent to the API and compared with the signed-in id
     * to choose the empty text, so type 3 needs a non-null user.
     */
    private User mUser;
    private String mKeyword;

    private GamesListAdapter mGamesListAdapter;

    /**
     * isFirstLoad lets selected() start only one load. When isInitLoadData is true,
     * onActivityCreated loads the data itself and selected() never does.
     */
    private boolean isFirstLoad = true;
    private boolean isInitLoadData = false;

    public static GamesFragment newInstance(int categoryType, User user, String keyword) {
        GamesFragment fragment = new GamesFragment();
        Bundle args = new Bundle();
        args.putInt("type", categoryType);
        args.putParcelable("user", user);
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the init-load flag to the arguments bundle set by the three-argument factory, so
     * onCreate reads it back; other callers get false from getBoolean.
     */
    public static GamesFragment newInstance(int categoryType, User user, String keyword, boolean isInitLoadData) {
        GamesFragment fragment = newInstance(categoryType, user, keyword);
        fragment.getArguments().putBoolean("isInitLoadData", isInitLoadData);
        return fragment;
    }

    public GamesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt("type");
            mUser = getArguments().getParcelable("user");
            mKeyword = getArguments().getString("keyword");
            isInitLoadData = getArguments().getBoolean("isInitLoadData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_games, container, false);
        mSwipeRefreshLayout = (SwipeVerticalRefreshLayout) rootView.findViewById(R.id.games_svrl);
        mGamesLv = (ListView) rootView.findViewById(R.id.games_lv);
        mEmptyTv = (TextView) rootView.findViewById(R.id.games_empty_tv);

        // Inflated against the list to get its layout params but not attached; addLoadMore
        // attaches it only after a full page arrives.
        mFooterLoading = inflater.inflate(R.layout.footer_loading, mGamesLv, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // SwipeVerticalRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGames(true);
            }
        });

        // EmptyView
        mGamesLv.setEmptyView(mEmptyTv);

        // The adapter needs the activity and the type, so it is made here. It must exist before
        // manuallyRefresh, because paging reads its count.
        mGamesListAdapter = new GamesListAdapter(getActivity(), mType, this);
        mGamesLv.setAdapter(mGamesListAdapter);

        if (isInitLoadData) {
            manuallyRefresh();
        }
    }

    /**
     * Defers the first network load until this page is shown, unless the creator asked for loading
     * at start; later calls do nothing.
     */
    @Override
    public void selected() {
        if (isFirstLoad && !isInitLoadData) {
            isFirstLoad = false;
            manuallyRefresh();
        }
    }

    @Override
    public void onGameSelected(int position, Game game) {
        // Type 5: searching to pick a game, return it to the caller
        if (mType == 5) {
            Intent intent = new Intent();
            intent.putExtra("game", game);
            // The picked game goes back under the same extra key used to open GameActivity, and
            // the hosting activity then closes.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            intentToGame(position, game);
        }

    }

    public void manuallyRefresh() {
        // Runs after 200 ms on the refresh layout's queue, turns the spinner on and reloads from
        // the first page.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadGames(true);
            }
        }, 200);
    }

    /**
     * refresh true restarts at page one and replaces the list, false appends the next page.
     * Exceptions thrown while dispatching are printed and otherwise ignored.
     */
    private void loadGames(final boolean refresh) {
        try {
            switch (mType) {
                // Types 0, 1 and 2 map to ranking types 1, 2 and 3 in the hot ranking request.
                case 0:
                    getHotGames(refresh, 1);
                    break;
                case 1:
                    getHotGames(refresh, 2);
                    break;
                case 2:
                    getHotGames(refresh, 3);
                    break;
                case 3:
                    getMyGames(refresh);
                    break;
                case 4:
                case 5:
                    searchGames(refresh);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLoadMore() {
        // The footer count keeps a second footer and scroll listener from being added on every
        // full page, since with the footer present the listener is already set.
        if (mGamesLv.getFooterViewsCount() == 0) {
            mGamesLv.addFooterView(mFooterLoading, null, false);
            // The page argument from the listener is ignored; the request methods derive the next
            // page from the adapter count.
            mGamesLv.setOnScrollListener(new EndlessScrollListener(
                    10, 0) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadGames(false);
                }
            });
        }
    }

    private void removeLoadMore() {
        // Runs on a short page and also drops the scroll listener, so no further page is asked for
        // until addLoadMore runs again.
        if (mGamesLv.getFooterViewsCount() > 0) {
            try {
                mGamesLv.removeFooterView(mFooterLoading);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mGamesLv.setOnScrollListener(null);
        }
    }

    private void searchGames(final boolean refresh) {
        // A refresh always asks for page 1. Otherwise the page comes from PageUtils.getNextPageNum
        // applied to the adapter count. The page size of 10 matches the size checks in
        // handleCallBack.
        int nextPageNum = 1;
        if (!refresh) {
            nextPageNum = PageUtils.getNextPageNum(mGamesListAdapter.getCount());
        }

        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.searchGames(Preference.getUserId(getActivity()), mKeyword, nextPageNum, 10,
                new IxsazaResultListner() {

                    @Override
                    public void exception(Exception e) {
                        // A network failure stops the spinner and shows a toast; errors while
                        // reporting are printed rather than thrown.
                        try {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void callBack(IxsazaResult<?> result) {
                        // Handle result.
                        handleCallBack(result, refresh);
                    }
                });
    }

    private void getHotGames(final boolean refresh, int type) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // The ranking call takes no page number, so a ranking loads in one request and
        // handleCallBack never adds a footer for it.
        api.getHotRankingGame(Preference.getUserId(getActivity()), type, new IxsazaResultListner() {
            @Override
            public void exception(Exception e) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void callBack(IxsazaResult<?> result) {
                // Handle result.
                handleCallBack(result, refresh);
            }
        });
    }

    private void getMyGames(final boolean refresh) {
        int nextPageNum = 1;
        if (!refresh) {
            nextPageNum = PageUtils.getNextPageNum(mGamesListAdapter.getCount());
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Loads the games of mUser rather than the signed-in user, so another user's list works
        // the same way.
        api.getUserPlayGames(mUser.getId(), nextPageNum, 10, new IxsazaResultListner() {
            @Override
            public void exception(Exception e) {

                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }

            @Override
            public void callBack(IxsazaResult<?> result) {
                // Handle result.
                try {
                    handleCallBack(result, refresh);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void handleCallBack(IxsazaResult<?> result, boolean refresh) {
        try {
            // The spinner is stopped first, so it stops on success, on an error code and on an
            // empty body alike.
            mSwipeRefreshLayout.setRefreshing(false);

            // Code 1 counts as success. Any other code shows the server's message and leaves the
            // list as it was.
            if (result.getCode() == 1) {

                List<Game> games = (List<Game>) result.getBody();

                // On refresh the old items are cleared before adding, so a pull replaces the list
                // while a page load appends to it.
                if (games != null) {
                    // Add to list first.
                    if (refresh) mGamesListAdapter.clear();
                    mGamesListAdapter.addAll(games);

                    // Add load more.
                    if (mType == 3 || mType == 4 || mType == 5) {
                        // A page shorter than 10 is taken as the last one. Example: a full page of
                        // 10 keeps the footer; a later page of 4 removes it and, because refresh
                        // is false, shows the no-more-data toast.
                        if (games.size() < 10) {
                            removeLoadMore();
                        } else {
                            addLoadMore();
                        }
                    }

                    // The empty text is set only when a refresh leaves the adapter empty; the list
                    // shows mEmptyTv itself through setEmptyView.
                    if (refresh) {
                        // Update empty view.
                        if (mGamesListAdapter.getCount() == 0) {
                            switch (mType) {
                                case 0:
                                    mEmptyTv.setText("该榜单还没有游戏...");
                                    break;
                                case 1:
                                    mEmptyTv.setText("该榜单还没有游戏...");
                                    break;
                                case 2:
                                    mEmptyTv.setText("该榜单还没有游戏...");
                                    break;
                                case 3:
                                    // Compares the owner's id with the signed-in id to choose
                                    // between a hint for the user's own list and a message naming
                                    // the other user.
                                    if (mUser.getId() == Preference.getUserId(getActivity())) {
                                        mEmptyTv.setText("你还没有在玩的游戏，点击右上角加号去添加一些吧...");
                                    } else {
                                        mEmptyTv.setText(mUser.getNickname() + "还没有在玩的游戏...");
                                    }
                                    break;
                                case 4:
                                case 5:
                                    mEmptyTv.setText(getString(R.string.search_not_found_prefix) + mKeyword + getString(R.string.search_game_not_found_suffix));
                                    break;
                            }
                        }
                    } else {
                        // Last page reached.
                        if (games.size() < 10) {
                            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // A success code with no body is reported as a server error, and the list is
                    // left unchanged.
                    Toast.makeText(getActivity(), R.string.sever_error, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Navigation

    private void intentToGame(int position, Game game) {
        Intent intent = new Intent(getActivity(), GameActivity.class);
        intent.putExtra("game", game);
        // Started from the activity, so the result for request code 0 reaches the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Update single game.
     */
    public void updateGame(Game g) {
        // Copies only the playing state into the item at the position the adapter reports as
        // selected, then redraws the list.
        mGamesListAdapter.getItem(mGamesListAdapter.getSelectedPosition()).setPlaying(g.getPlaying());
        mGamesListAdapter.notifyDataSetChanged();
    }
}
