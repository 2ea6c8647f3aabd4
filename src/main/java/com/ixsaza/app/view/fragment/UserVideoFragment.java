/*
 * Shows a user's videos in a ListView under a transparent spacer header whose height the caller
 * chooses, and fills the list from the network API. newInstance stores the user and the height in
 * the arguments Bundle, and onCreate reads them into fields. onCreateView inflates the list and
 * the header, and onActivityCreated sizes and attaches the header, sets the adapter, forwards
 * scroll events to mOnScrollListener when it is non-null, then calls refresh. refresh asks the API
 * for the user's videos and appends a successful result to the adapter, so the adapter must exist
 * before it runs. testLoad fills the adapter with generated sample videos through an AsyncTask.
 */
package com.ixsaza.app.view.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.VideosListAdapter;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass that lists a user's videos below a transparent header.
 * Use the {@link UserVideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserVideoFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_HEADER_HEIGHT="header_height";

    // TODO: Rename and change types and number of parameters
    private User mUser;
    private int mHeaderHeight;

    private ListView mVideosLv;
    private View mHeaderView;
    private AbsListView.OnScrollListener mOnScrollListener;

    private VideosListAdapter mVideosListAdapter;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param  user  the user whose videos are shown
     * @param headerHeight height of the transparent list header
     * @return A new instance of fragment UserVideoFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static UserVideoFragment newInstance(User user, int headerHeight) {
        UserVideoFragment fragment = new UserVideoFragment();
        Bundle args = new Bundle();
        // The literal key "user" must match the one onCreate reads, while the height goes under
        // ARG_HEADER_HEIGHT.
        args.putParcelable("user", user);
        args.putInt(ARG_HEADER_HEIGHT,headerHeight);
        fragment.setArguments(args);
        return fragment;
    }

    public UserVideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUser = getArguments().getParcelable("user");
            // Missing arguments leave mUser null and mHeaderHeight 0.
            mHeaderHeight=getArguments().getInt(ARG_HEADER_HEIGHT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_user_video, container, false);

        mVideosLv=(ListView) rootView.findViewById(R.id.user_video_lv);
        // Passing the list as parent without attaching gives the header ListView layout params, so
        // lp below is non-null.
        mHeaderView=inflater.inflate(R.layout.header_transparent,mVideosLv,false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mHeaderView.setTag("header");
        ViewGroup.LayoutParams lp=mHeaderView.getLayoutParams();
        lp.height=mHeaderHeight;
        mHeaderView.setLayoutParams(lp);
        // The header is added as a non-selectable row at list position 0 before setAdapter, as
        // older ListView versions require, so adapter item 0 appears at position 1.
        mVideosLv.addHeaderView(mHeaderView,null,false);

        mVideosListAdapter=new VideosListAdapter(getActivity());
        mVideosLv.setAdapter(mVideosListAdapter);

        mVideosLv.setOnScrollListener(new AbsListView.OnScrollListener() {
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

        // This runs after setAdapter because the callback appends to mVideosListAdapter.
        refresh();
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Listener for interaction events of this fragment.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        public void onFragmentInteraction(Uri uri);
    }

    private void refresh(){
        IxsazaAPI api= IxsazaAPIHttpImpl.getInstance();
        // Requests the user's videos with the fixed arguments 1 and 10 and needs mUser from
        // onCreate; results arrive through callBack and errors through exception.
        api.getMyVideo(mUser.getId(), 1, 10, new IxsazaResultListner() {

            /**
             * 返回结果Body类型不一样
             */
            @Override
            public void callBack(IxsazaResult<?> result) {
                LogUtil.log(Log.ERROR, "======",result.toString());
                // A code of 1 is treated as success: the body is cast to List<Video>, and a copy
                // of it is appended to the adapter.
                if (result.getCode() == 1) {
                    final List<Video> videoList=(List<Video>)result.getBody();
                    mVideosListAdapter.addAll(new ArrayList<Video>(videoList));

                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(),"加载数据失败", Toast.LENGTH_LONG).show();
                }
            }


            @Override
            public void exception(Exception ex) {
                // Shows the same attached-only failure toast as a non-success code.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),"加载数据失败", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void testLoad() {
        // Builds the samples in doInBackground off the UI thread and hands them to the adapter in
        // onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, ArrayList<Video>>() {

            @Override
            protected ArrayList<Video> doInBackground(Void... params) {
                ArrayList<Video> videos=new ArrayList<>();
                for (int i=1;i<=20;i++) {
                    Video video = new Video();
                    video.setTitle("game" + i);
                    // For i = 1 the duration is (50 + 1) * 1000 = 51000, and i = 20 gives 70000.
                    video.setDuration((50+i)*1000);

                    User user=new User();
                    user.setAvatar("http://images.example/avatar/1");
                    user.setNickname("高手"+i);
                    video.setUser(user);

                    video.setGameName("游戏"+i);
                    video.setPraisesCount(5000);
                    video.setViewsCount(10000);
                    // Each video is 4 * 3600 = 14400 earlier than the one before: i = 1 gives
                    // 1411116225 - 14400 = 1411101825.
                    video.setUploadedTime(1411116225-i*3600*4);

                    videos.add(video);
                }

                return videos;
            }

            @Override
            protected void onPostExecute(ArrayList<Video> videos) {
                super.onPostExecute(videos);
                mVideosListAdapter.addAll(videos);

            }
        }.execute();
    }
}
