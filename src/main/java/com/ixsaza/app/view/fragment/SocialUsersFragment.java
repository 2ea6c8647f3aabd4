/*
 * Shows a pull-to-refresh list of social users for a user and a type taken from the fragment
 * arguments; the type is passed to the list adapter. The list starts empty. The first call to
 * selected() starts a refresh after 200 ms. Every refresh, pulled or started in code, stamps the
 * last-updated label and reloads the list in a background task. When the task finishes, the task
 * replaces the adapter contents.
 */
package com.ixsaza.app.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixsaza.app.R;
import com.ixsaza.app.controller.SocialUsersListAdapter;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.SocialUser;
import com.ixsaza.app.model.User;

import java.util.ArrayList;

public class SocialUsersFragment extends Fragment implements FragmentSelectedListener {

    @SuppressWarnings("unused")
    private static final String TAG = "SocialsFragment";

    private PullToRefreshListView mSocialUsersPtrlv;

    private SocialUsersListAdapter mSocialUsersListAdapter;

    private User mUser;
    private int mType;

    /**
     * Stores both values in the arguments, so they survive the fragment being recreated.
     */
    public static SocialUsersFragment newInstance(User user, int type) {
        SocialUsersFragment fragment = new SocialUsersFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public SocialUsersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mUser stays null and mType stays 0.
        if (getArguments() != null) {
            mUser = getArguments().getParcelable("user");
            mType = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_users, container, false);
        mSocialUsersPtrlv = (PullToRefreshListView) rootView.findViewById(R.id.social_users_ptrlv);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSocialUsersPtrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The label is the current date and time in abbreviated form, shown in the pull
                // header.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mSocialUsersPtrlv.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refresh();
            }
        });

        // Built here, after the view exists and the activity is attached, because it needs the
        // activity context and mType.
        mSocialUsersListAdapter = new SocialUsersListAdapter(getActivity(), mType);
        mSocialUsersPtrlv.getRefreshableView().setAdapter(mSocialUsersListAdapter);
    }

    /**
     * Ensures that only the first selection triggers the automatic refresh; later selections keep
     * the loaded list.
     */
    private boolean isFirstLoad = true;

    @Override
    public void selected() {
        if (isFirstLoad) {
            isFirstLoad = false;
            // Delayed by 200 ms and posted to the list view. In the pull-to-refresh library,
            // setRefreshing also fires the refresh listener, which performs the load.
            mSocialUsersPtrlv.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSocialUsersPtrlv.setRefreshing();
                }
            }, 200);
        }
    }

    private void refresh() {
        testLoad();
    }

    /**
     * Builds 20 entries off the main thread, each with a numbered name and an avatar. When i is
     * odd ((i + 3) % 2 == 0) the entry gets a linked User, and since i % 2 is then 1, every linked
     * user has relationship 1. For example, i = 1 is linked and i = 2 is not, giving 10 linked
     * entries.
     */
    private void testLoad() {
        AsyncTask<Void, Void, ArrayList<SocialUser>> task = new AsyncTask<Void, Void, ArrayList<SocialUser>>() {

            @Override
            protected ArrayList<SocialUser> doInBackground(Void... params) {
                ArrayList<SocialUser> users = new ArrayList<SocialUser>();
                for (int i = 1; i <= 20; i++) {
                    User user = new User();
                    user.setAvatar("http://tp1.sinaimg.cn/1000000000/180/10000000000/1");
                    user.setNickname("Nickname" + i);
                    user.setRelationship(i%2);

                    SocialUser socialUser = new SocialUser();
                    socialUser.setName("微博好友" + i);
                    socialUser.setAvatar("http://tp1.sinaimg.cn/1000000000/180/10000000000/1");
                    if((i+3)%2 == 0){
                        socialUser.setUser(user);
                    }
                    users.add(socialUser);
                }
                return users;
            }

            @Override
            protected void onPostExecute(ArrayList<SocialUser> users) {
                super.onPostExecute(users);
                // Ends the refresh indicator, then clears before adding, so each load replaces the
                // list instead of appending.
                mSocialUsersPtrlv.onRefreshComplete();
                mSocialUsersListAdapter.clear();
                mSocialUsersListAdapter.addAll(users);
            }
        };
        task.execute();
    }
}
