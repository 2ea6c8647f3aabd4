package com.ixsaza.app.view.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.StatusesListAdapter;
import com.ixsaza.app.model.StatusComment;

/**
 * A simple {@link Fragment} subclass that lists statuses below a transparent header.
 * Use the {@link UserStatusFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserStatusFragment extends Fragment implements StatusesListAdapter.OnCommentInteractionListener{

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_HEADER_HEIGHT ="header_height";

    // TODO: Rename and change types and number of parameters
    private String mParam1;

    private ListView mStatusesLv;
    private View mHeaderView;
    private int mHeaderHeight;
    private AbsListView.OnScrollListener mOnScrollListener;

    private StatusesListAdapter mStatusesListAdapter;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param headerHeight height of the transparent list header
     * @return A new instance of fragment UserStatusFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static UserStatusFragment newInstance(String param1, int headerHeight) {
        UserStatusFragment fragment = new UserStatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_HEADER_HEIGHT, headerHeight);

        // Values go through arguments rather than fields because only the Bundle survives the
        // framework re-creating the fragment with the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    public UserStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mParam1 stays null and mHeaderHeight stays 0, so the header gets zero
        // height.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mHeaderHeight = getArguments().getInt(ARG_HEADER_HEIGHT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_user_status, container, false);

        mStatusesLv=(ListView) rootView.findViewById(R.id.user_status_lv);
        // The list is passed as parent only so the header gets list layout params; attachToRoot
        // false leaves the actual adding to addHeaderView.
        mHeaderView=inflater.inflate(R.layout.header_transparent, mStatusesLv, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mHeaderView.setTag("header");
        // Non-null only because of the parent given at inflation.
        ViewGroup.LayoutParams lp=mHeaderView.getLayoutParams();
        lp.height=mHeaderHeight;
        mHeaderView.setLayoutParams(lp);
        // Must precede setAdapter on older platform versions; the list then wraps the adapter, and
        // the header, marked unselectable, takes list position 0.
        mStatusesLv.addHeaderView(mHeaderView,null,false);

        // The adapter reports status and comment clicks back through the callbacks this fragment
        // implements.
        mStatusesListAdapter=new StatusesListAdapter(getActivity(),this);
        mStatusesLv.setAdapter(mStatusesListAdapter);

        // A fixed forwarder is registered once; mOnScrollListener is read at each event, so it can
        // be replaced at any time without touching the list, and null drops events.
        mStatusesLv.setOnScrollListener(new AbsListView.OnScrollListener() {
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

        refresh();
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onStatusClicked(int position) {

    }

    @Override
    public void onCommentClicked(int position) {

    }

    @Override
    public void onCommentItemClicked(int statusPosition, StatusComment comment, int itemPosition) {

    }

    @Override
    public void onCommentItemLongClicked(int statusPosition, StatusComment comment, int itemPosition) {

    }

    /**
     * Listener for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        public void onFragmentInteraction(Uri uri);
    }



    private void refresh(){

    }

}
