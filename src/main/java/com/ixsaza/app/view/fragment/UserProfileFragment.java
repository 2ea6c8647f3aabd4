/*
 * Shows one user's profile as a ListView whose first row is a transparent spacer header with a
 * height chosen by the caller. newInstance packs the user and the height into the arguments
 * Bundle, and onCreate reads them back into fields. onCreateView inflates the list and the header,
 * and onActivityCreated sizes and attaches the header, sets the adapter and installs a scroll
 * listener. That last step depends on both earlier ones, since it needs the height from onCreate
 * and the views from onCreateView. Scroll events are passed on to mOnScrollListener whenever that
 * field is non-null.
 */
package com.ixsaza.app.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.UserProfileListAdapter;
import com.ixsaza.app.model.User;

public class UserProfileFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_USER = "user";
    /**
     * Argument keys that newInstance and onCreate must share, or the values read back fall to
     * their defaults of null and 0.
     */
    private static final String ARG_HEADER_HEIGHT="header_height";

    private User mUser;
    private int mHeaderHeight;

    private ListView mProfileLv;
    private View mHeaderView;
    private AbsListView.OnScrollListener mOnScrollListener;

    private UserProfileListAdapter mUserInfosListAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param user the user whose profile is shown
     * @param headerHeight height of the transparent list header
     * @return A new instance of fragment UserProfileFragment.
     */
    public static UserProfileFragment newInstance(User user,int headerHeight) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putInt(ARG_HEADER_HEIGHT, headerHeight);

        fragment.setArguments(args);
        return fragment;
    }

    public UserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUser = getArguments().getParcelable(ARG_USER);
            mHeaderHeight = getArguments().getInt(ARG_HEADER_HEIGHT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_user_profile, container, false);

        mProfileLv=(ListView) rootView.findViewById(R.id.user_profile_lv);
        // Inflating against the list without attaching gives the header ListView layout params, so
        // getLayoutParams in onActivityCreated is non-null; the list adds the header itself later.
        mHeaderView=inflater.inflate(R.layout.header_transparent, mProfileLv, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mHeaderView.setTag("header");
        ViewGroup.LayoutParams lp=mHeaderView.getLayoutParams();
        // With no arguments mHeaderHeight stays 0, which gives a zero-height header.
        lp.height=mHeaderHeight;
        mHeaderView.setLayoutParams(lp);
        // The header is not selectable and becomes list position 0, so adapter row 0 shows at
        // position 1; it is added before setAdapter, which older ListView versions require.
        mProfileLv.addHeaderView(mHeaderView,null,false);

        mUserInfosListAdapter=new UserProfileListAdapter(getActivity(),mUser);
        mProfileLv.setAdapter(mUserInfosListAdapter);

        mProfileLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(mOnScrollListener!=null){
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(mOnScrollListener!=null){
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }
}
