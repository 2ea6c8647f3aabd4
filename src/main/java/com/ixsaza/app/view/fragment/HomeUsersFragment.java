/*
 * Shows a horizontal strip of ranked users fetched by getHomeRanking and opens a user's screen on
 * tap. onActivityCreated sets the click listener, creates the adapter and starts the first load.
 * refresh repeats that load, and each successful response clears the strip and refills it.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.HomeUsersListAdapter;
import com.ixsaza.app.model.User;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.custom.TwoWayView;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeUsersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeUsersFragment extends Fragment {

    private static final String TAG = "HomeUsersFragment";

    private TwoWayView mUsersTwv;

    private HomeUsersListAdapter mHomeUsersListAdapter;

    /**
     * The arguments bundle stays empty because the fragment takes no parameters.
     */
    public static HomeUsersFragment newInstance() {
        HomeUsersFragment fragment = new HomeUsersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeUsersFragment() {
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
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_users, container, false);
        mUsersTwv = (TwoWayView) rootView.findViewById(R.id.home_users_twv);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUsersTwv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the screen of the user at the tapped adapter position.
                intentToUser(mHomeUsersListAdapter.getItem(position));
            }
        });
        mHomeUsersListAdapter = new HomeUsersListAdapter(getActivity());
        mUsersTwv.setAdapter(mHomeUsersListAdapter);
        // The adapter must be set before refresh, because the callback clears and fills it.
        refresh();
    }

    public void refresh() {
        getHotUsers();
    }

    private void getHotUsers() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // A network failure only shows a toast, and the strip keeps its previous users.
        api.getHomeRanking(new IxsazaResultListner() {

            @Override
            public void exception(Exception e) {
                try {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Handle result.
                try {

                    // Code 1 replaces the users. A null body leaves the strip empty and shows a
                    // toast, and other codes show the server's message. Exceptions during handling
                    // are printed.
                    if (result.getCode() == 1) {

                        // Clear.
                        mHomeUsersListAdapter.clear();

                        // Update adapter.
                        List<User> users = (List<User>) result.getBody();
                        if (users != null) {
                            mHomeUsersListAdapter.addAll(users);
                        } else {
                            Toast.makeText(getActivity(), "好像还没有红人哦", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void intentToUser(User user) {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // The user is passed as a parcelable extra under the key "user", and the screen is started
        // without asking for a result.
        intent.putExtra("user", user);
        getActivity().startActivity(intent);
    }

}
