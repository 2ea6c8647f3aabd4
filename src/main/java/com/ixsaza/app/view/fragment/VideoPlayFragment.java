/*
 * Lists the users that getNearPersonPlaySameGame returns for the Video given in the "video"
 * argument, and opens UserActivity with the tapped user as the "user" extra. onCreateView finds
 * the list, onActivityCreated attaches a UsersListAdapter and a click handler, and refresh then
 * sends the single request whose callback replaces the adapter's contents.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.UsersListAdapter;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.view.activity.UserActivity;

import java.util.List;

public class VideoPlayFragment extends Fragment {

    private Video mVideo;
    private ListView mUsersLv;

    private UsersListAdapter mUsersListAdapter;

    /**
     * The video travels in the arguments bundle so onCreate can restore it; getPlayingUsers needs
     * its id.
     */
    public static VideoPlayFragment newInstance(Video video) {
        VideoPlayFragment fragment = new VideoPlayFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_play, container, false);
        mUsersLv = (ListView) view.findViewById(R.id.video_play_game_playing_users_lv);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here because it needs the activity; the click handler reads users
        // back from it by position.
        mUsersListAdapter = new UsersListAdapter(getActivity(), 5);
        mUsersLv.setAdapter(mUsersListAdapter);
        mUsersLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intentToUser(mUsersListAdapter.getItem(position));
            }
        });
        refresh();
    }

    /**
     * Only delegates to getPlayingUsers; nothing else calls it, so the list is fetched once per
     * onActivityCreated.
     */
    private void refresh() {
        getPlayingUsers();
    }

    private void getPlayingUsers() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getNearPersonPlaySameGame(mVideo.getId(), new IxsazaResultListner() {
            @SuppressWarnings("unchecked")
            @Override
            public void callBack(IxsazaResult<?> result) {
                try {
                    // Code 1 with a non-null body replaces the list wholesale; a null body keeps
                    // the old entries, and any other code shows the server's message.
                    if (result.getCode() == 1) {
                        List<User> playingUsers = (List<User>) result.getBody();
                        if (playingUsers != null) {
                            mUsersListAdapter.clear();
                            mUsersListAdapter.addAll(playingUsers);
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
                // The toast is wrapped because the failure may arrive after the fragment has lost
                // its activity.
                try {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    private void intentToUser(User user) {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // The user is sent as an intent extra, so User has to match one of putExtra's parcelable
        // or serializable overloads.
        intent.putExtra("user", user);
        getActivity().startActivity(intent);
    }
}
