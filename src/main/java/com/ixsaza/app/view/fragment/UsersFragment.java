/*
 * Shows a paged list of users in a swipe-to-refresh ListView. An integer type from the fragment
 * arguments picks which server list to load. onCreate reads the arguments, onCreateView inflates
 * the views, and onActivityCreated wires the refresh gesture, adapter and item clicks before
 * starting the first load; type 0 first obtains a location. loadUsers sends each type to one API
 * call, and every success callback funnels into handleCallBack. That method replaces or appends
 * rows, adds or removes the load-more footer depending on whether a full page of 10 came back, and
 * sets the empty-list text.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.UsersListAdapter;
import com.ixsaza.app.listener.EndlessScrollListener;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LocationHelper1;
import com.ixsaza.app.util.PageUtils;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.custom.SwipeVerticalRefreshLayout;

import java.util.List;

public class UsersFragment extends Fragment {

    private static final String TAG = "UsersFragment";

    private SwipeVerticalRefreshLayout mSwipeRefreshLayout;
    private ListView mUsersLv;
    private TextView mEmptyTv;
    private View mFooterLoading;

    private UsersListAdapter mUsersListAdapter;

    /**
     * Selects the data source in loadUsers and the empty text in handleCallBack; 0, 1, 2, 3, 4 and
     * 6 are handled, and any other value loads nothing.
     */
    private int mType;
    /**
     * For types 2 and 3 this user's id is the owner of the list; for type 0 its id is sent as uid,
     * or -1 when absent.
     */
    private User mUser;
    private Video mVideo;
    private String mKeyword;
    private int mGameId;
    /**
     * Coordinates for the nearby query; either passed in or filled later by requestLocation before
     * the first load.
     */
    private BDLocation mLocation;

    private ProgressDialogFragment mProgressDialogFragment;

    /**
     * Values go through the arguments Bundle so they are restored when the framework recreates the
     * fragment; the keys must match those read in onCreate.
     */
    public static UsersFragment newInstance(int type, User user, Video video,
                                            String keyword, int gameId, BDLocation location) {
        UsersFragment fragment = new UsersFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelable("user", user);
        args.putParcelable("video", video);
        args.putString("keyword", keyword);
        args.putInt("game", gameId);
        args.putParcelable("location", location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, so mType stays 0 and the nearby path is
        // taken.
        if (getArguments() != null) {
            mType = getArguments().getInt("type");
            mUser = getArguments().getParcelable("user");
            mVideo = getArguments().getParcelable("video");
            mKeyword = getArguments().getString("keyword");
            mGameId = getArguments().getInt("game");
            mLocation = getArguments().getParcelable("location");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);
        mSwipeRefreshLayout = (SwipeVerticalRefreshLayout) rootView
                .findViewById(R.id.users_svrl);
        mUsersLv = (ListView) rootView.findViewById(R.id.users_lv);
        mEmptyTv = (TextView) rootView.findViewById(R.id.users_empty_tv);
        // Inflated once with no parent so it is not attached here; addLoadMore and removeLoadMore
        // attach and detach this same instance.
        mFooterLoading = inflater.inflate(R.layout.footer_loading, null, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2);

        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadUsers(true);
                    }
                });

        // The ListView shows mEmptyTv whenever the adapter has no rows; handleCallBack fills its
        // text after an empty refresh.
        mUsersLv.setEmptyView(mEmptyTv);
        mUsersListAdapter = new UsersListAdapter(getActivity(), mType);
        mUsersLv.setAdapter(mUsersListAdapter);
        mUsersLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The footer is added as non-selectable, so positions reaching here map to adapter
                // rows.
                intentToUser(mUsersListAdapter.getItem(position));
            }
        });

        // The nearby list needs coordinates, so without a passed location one is fetched first and
        // the load starts from that callback.
        if (mType == 0) {
            if (mLocation == null) {
                // 重新获取一次GPS
                requestLocation();
            } else {
                manuallyRefresh();
            }
        } else {
            manuallyRefresh();
        }
    }

    private void manuallyRefresh() {
        // Deferred on the view's queue by 100 ms so setRefreshing runs after the layout is
        // attached, which lets the spinner appear; the first page is then loaded as a refresh.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadUsers(true);
            }
        }, 100);
    }

    private void showGPSProgressDialog() {
        mProgressDialogFragment = new ProgressDialogFragment();
        // Not cancelable, so the dialog stays up until the location callback dismisses it.
        mProgressDialogFragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.get_ing_location));
        mProgressDialogFragment.setArguments(bundle);
        mProgressDialogFragment.show(getChildFragmentManager(), "GPSProgressDialog");
    }

    private void requestLocation() {
        showGPSProgressDialog();
        LocationHelper1.getInstance(getActivity()).getLocationOnce(getActivity(), new LocationHelper1.OnReceiveLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation mBDLocation) {
                // The callback can arrive after the fragment has detached; with no activity,
                // showing a toast or finishing would fail, so it returns early.
                if (getActivity() == null) {
                    return;
                }
                try {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                    // A null location means the nearby list cannot be queried, so the host
                    // activity is closed after a toast.
                    if (mBDLocation != null) {
                        mLocation = mBDLocation;
                        manuallyRefresh();
                    } else {
                        try {
                            Toast.makeText(getActivity(), "获取位置信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "获取位置信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });
    }

    private void intentToUser(User user) {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        intent.putExtra("user", user);
        getActivity().startActivity(intent);
    }

    /**
     * refresh true requests page 1 and replaces the rows; false requests the next page and appends
     * it.
     */
    private void loadUsers(boolean refresh) {
        switch (mType) {
            case 0: // 附近的人
                getNearbyUsers(refresh);
                break;

            case 1: // 游戏排行榜
                getHotUsers(refresh);
                break;

            case 2: // 关注的人
                getFollowsOrFansList(1, refresh);
                break;

            case 3: // 粉丝
                getFollowsOrFansList(2, refresh);
                break;

            case 4: // 为你推荐
                getFriendBySystem(refresh);
                break;

            case 6: // 搜索
                searchUser(mKeyword, refresh);
                break;

            default:
                break;
        }
    }

    private void addLoadMore() {
        // Passing false as isSelectable keeps the footer out of item clicks; the scroll listener
        // calls loadUsers(false) when the list nears its end.
        mUsersLv.addFooterView(mFooterLoading, null, false);
        mUsersLv.setOnScrollListener(new EndlessScrollListener(10, 0) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadUsers(false);
            }
        });
    }

    private void removeLoadMore() {
        // Removal is guarded so a failure here still lets the scroll listener be cleared, which
        // stops further page requests.
        try {
            mUsersLv.removeFooterView(mFooterLoading);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mUsersLv.setOnScrollListener(null);
    }

    private void getNearbyUsers(final boolean refresh) {
        // Paging is derived from how many rows the adapter already holds; each request asks for
        // 10.
        int pageNum = 1;
        if (!refresh) {
            pageNum = PageUtils.getNextPageNum(mUsersListAdapter.getCount());
        }
        int uid = -1;
        if (mUser != null) {
            uid = mUser.getId();
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Latitude and longitude are sent as decimal strings.
        api.getNearPerson(uid, String.valueOf(mLocation.getLatitude()), String.valueOf(mLocation.getLongitude()), pageNum, 10, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> res) {
                handleCallBack(res, refresh);
            }

            // On a network failure the spinner is stopped and a toast shown; the try keeps a
            // failing toast, for example after detaching, from escaping the callback.
            @Override
            public void exception(Exception e) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(),
                            R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * type is the list kind sent to the API: mType 2 passes 1 and mType 3 passes 2.
     */
    private void getFollowsOrFansList(int type, final boolean refresh) {
        int pageNum = 1;
        if (!refresh) {
            pageNum = PageUtils.getNextPageNum(mUsersListAdapter.getCount());
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // mUser supplies the list owner, so it must be set for these types.
        api.getFollowsOrFansList(mUser.getId(), type, pageNum, 10, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> res) {
                handleCallBack(res, refresh);
            }

            @Override
            public void exception(Exception e) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(),
                            R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void getFriendBySystem(final boolean refresh) {
        int pageNum = 1;
        if (!refresh) {
            pageNum = PageUtils.getNextPageNum(mUsersListAdapter.getCount());
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Uses the logged-in user's id; page size 10 is passed before the page number in this
        // call, the reverse of the other paged calls.
        api.getFriendBySystem(Preference.getUserId(getActivity()), 10, pageNum, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> res) {
                handleCallBack(res, refresh);
            }

            @Override
            public void exception(Exception e) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(),
                            R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void searchUser(String keyword, final boolean refresh) {
        int pageNum = 1;
        if (!refresh) {
            pageNum = PageUtils.getNextPageNum(mUsersListAdapter.getCount());
        }
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Searches for the keyword stored in mKeyword, on behalf of the logged-in user.
        api.searchUser(Preference.getUserId(getActivity()), keyword, pageNum, 10, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> res) {
                handleCallBack(res, refresh);
            }

            @Override
            public void exception(Exception e) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(),
                            R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The ranking call has no page number; handleCallBack never adds a load-more footer for type
     * 1, so this list is loaded in one request.
     */
    private void getHotUsers(final boolean refresh) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getUserRanking(Preference.getUserId(getActivity()), mGameId, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> res) {
                handleCallBack(res, refresh);
            }

            @Override
            public void exception(Exception e) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(),
                            R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * A code of 1 is treated as success, and the body is then cast unchecked to a list of users.
     */
    private void handleCallBack(IxsazaResult<?> res, boolean refresh) {
        try {
            // The spinner is stopped first so it ends on every path, including errors.
            mSwipeRefreshLayout.setRefreshing(false);
            if (res.getCode() == 1) {
                List<User> users = (List<User>) res.getBody();
                if (users != null) {
                    try {
                        if (refresh) {
                            // Clearing only on refresh makes pull-to-refresh replace the list
                            // while paging appends to it.
                            mUsersListAdapter.clear();
                        }
                        mUsersListAdapter.addAll(users);
                        if (mType != 1) {
                            // A page shorter than 10 is taken as the last one: 7 rows removes the
                            // footer, while 10 rows adds it if no footer is present. The footer
                            // count check keeps it from being added twice.
                            if (users.size() < 10) {
                                if (mUsersLv.getFooterViewsCount() > 0) {
                                    removeLoadMore();
                                }
                            } else {
                                if (mUsersLv.getFooterViewsCount() == 0) {
                                    addLoadMore();
                                }
                            }
                        }
                        // The empty text is set only after a refresh that leaves no rows; an empty
                        // later page leaves the list as it was.
                        if (refresh) {
                            if (mUsersListAdapter.getCount() == 0) {
                                switch (mType) {
                                    case 0:
                                        mEmptyTv.setText("你附近没有玩家哦...");
                                        break;

                                    case 1:
                                        mEmptyTv.setText("此游戏还没有人上榜呢...");
                                        break;

                                    case 2:
                                        // Compares the list owner with the logged-in user to
                                        // choose between wording about another user and wording
                                        // addressed to the viewer.
                                        if (mUser.getId() != Preference.getUserId(getActivity())) {
                                            mEmptyTv.setText(mUser.getNickname() + "还没有关注的人...");
                                        } else {
                                            mEmptyTv.setText("你还没有关注的人，去关注一些吧...");
                                        }
                                        break;

                                    case 3:
                                        if (mUser.getId() != Preference.getUserId(getActivity())) {
                                            mEmptyTv.setText(mUser.getNickname() + "还没有粉丝...");
                                        } else {
                                            mEmptyTv.setText("你还没有粉丝，多多努力啊...");
                                        }
                                        break;

                                    case 4:
                                        mEmptyTv.setText("还没有推荐的用户...");
                                        break;

                                    case 6:
                                        // The search message wraps the keyword between two string
                                        // resources.
                                        mEmptyTv.setText(getString(R.string.search_not_found_prefix) + mKeyword
                                                + getString(R.string.search_user_not_found_suffix));
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } else {
                            // A short later page, for example 3 rows, tells the user that nothing
                            // more is left to load.
                            if (users.size() < 10) {
                                Toast.makeText(getActivity(),
                                        R.string.no_more_data, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // 返回不正确的结果
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                R.string.sever_error, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // 错误处理
                if (getActivity() != null) {
                    // For a non-success code the server's own message is shown.
                    Toast.makeText(getActivity(),
                            res.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
