/*
 * Shows a discovery screen whose five text entries each open a different activity or show a short
 * notice. Views are found in onCreateView, and click handling is attached in onActivityCreated.
 * When the host calls selected(), a one-shot location request starts. On arrival the location is
 * stored in mLocation and, if the user is signed in, sent to the server through IxsazaAPI.
 * mLocation is later handed to the nearby-users screen, so it stays null there until a location
 * has arrived.
 */
package com.ixsaza.app.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LocationHelper1;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.activity.FindFriendsActivity;
import com.ixsaza.app.view.activity.HotUsersActivity;
import com.ixsaza.app.view.activity.SignInUpActivity;
import com.ixsaza.app.view.activity.TopGamesActivity;
import com.ixsaza.app.view.activity.UsersActivity;

public class MainDiscoveryFragment extends Fragment implements
        View.OnClickListener, FragmentSelectedListener {

    private TextView mTopGamesTv;
    private TextView mAddFriendsTv;
    private TextView mHotUsersTv;
    private TextView mNearbayUsersTv;
    private TextView mEventsTv;

    public MainDiscoveryFragment() {
        // Required empty public constructor
    }

    /**
     * Latest location from requestLocation, null until the first callback; both updateLocation and
     * intentToNearbyUsers read it.
     */
    private BDLocation mLocation;

    /**
     * The arguments bundle is empty, and onCreate reads nothing from it.
     */
    public static MainDiscoveryFragment newInstance() {
        MainDiscoveryFragment fragment = new MainDiscoveryFragment();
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
        View rootView = inflater.inflate(
                R.layout.fragment_main_discovery, container, false);

        mTopGamesTv = (TextView) rootView.findViewById(R.id.main_discovery_top_games_tv);
        mAddFriendsTv = (TextView) rootView.findViewById(R.id.main_discovery_add_friends_tv);
        mHotUsersTv = (TextView) rootView.findViewById(R.id.main_discovery_hot_users_tv);
        mNearbayUsersTv = (TextView) rootView.findViewById(R.id.main_discovery_nearby_users_tv);
        mEventsTv = (TextView) rootView.findViewById(R.id.main_discovery_events_tv);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This fragment handles all five clicks itself, telling them apart by view id in onClick.
        mTopGamesTv.setOnClickListener(this);
        mAddFriendsTv.setOnClickListener(this);
        mHotUsersTv.setOnClickListener(this);
        mNearbayUsersTv.setOnClickListener(this);
        mEventsTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_discovery_top_games_tv:
                intentToTopGames();
                break;
            case R.id.main_discovery_add_friends_tv:
                // Adding friends needs a signed-in user; otherwise the sign-in screen opens with
                // the discovery tab's radio-button id.
                if (Preference.isSignedIn(getActivity())) {
                    intentToAddFriends();
                } else {
                    intentToSignInUp(R.id.main_tab_discovery_rb);
                }
                break;
            case R.id.main_discovery_hot_users_tv:
                intentToHotUsers();
                break;
            case R.id.main_discovery_nearby_users_tv:
                intentToNearbyUsers();
                break;
            case R.id.main_discovery_events_tv:
                // The events entry has no screen of its own and only shows a fixed short toast.
                Toast.makeText(getActivity(), "精彩活动，即将呈现，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Runs each time the host selects this tab, so every selection starts a new location request
     * and, when signed in, possibly a new upload.
     */
    @Override
    public void selected() {
        requestLocation();

    }

    private void intentToTopGames() {
        Intent intent = new Intent(getActivity(), TopGamesActivity.class);
        getActivity().startActivity(intent);
    }

    private void intentToAddFriends() {
        Intent intent = new Intent(getActivity(), FindFriendsActivity.class);
        getActivity().startActivity(intent);
    }

    private void intentToHotUsers() {
        Intent intent = new Intent(getActivity(), HotUsersActivity.class);
        getActivity().startActivity(intent);
    }

    private void intentToNearbyUsers() {
        Intent intent = new Intent(getActivity(), UsersActivity.class);
        // The location extra may be null, and the user extra is added only when signed in, so the
        // receiving activity must cope with either being absent.
        intent.putExtra("type", 0);
        intent.putExtra("location", mLocation);
        if (Preference.isSignedIn(getActivity())) {
            intent.putExtra("user", Preference.getUser(getActivity()));
        }
        getActivity().startActivity(intent);
    }

    /**
     * Passes the tab id as "checkId" and starts through the fragment with request code 0, so any
     * result is routed back to this fragment.
     */
    private void intentToSignInUp(int id) {
        Toast.makeText(getActivity(), R.string.no_sign_in_no_operate,
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getActivity(), SignInUpActivity.class);
        intent.putExtra("checkId", id);
        startActivityForResult(intent, 0);
    }

    /**
     * Asks the shared LocationHelper1 for a single fix; the answer arrives later in the callback,
     * which stores it and then tries the upload.
     */
    private void requestLocation() {
        LocationHelper1.getInstance(getActivity()).getLocationOnce(getActivity(),
                new LocationHelper1.OnReceiveLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        mLocation = location;
                        updateLocation();
                    }

                });
    }

    private void updateLocation() {
        try {
            // Nothing is sent unless the user is signed in and a location exists.
            if (Preference.isSignedIn(getActivity()) && mLocation != null) {
                IxsazaAPI mIxsazaAPI = IxsazaAPIHttpImpl
                        .getInstance();
                // Latitude and longitude go out as decimal strings from String.valueOf, for
                // example 39.9 becomes "39.9".
                mIxsazaAPI.updateLocation(Preference.getUserId(getActivity()), String.valueOf(mLocation.getLatitude()),
                        String.valueOf(mLocation.getLongitude()), new IxsazaResultListner() {
                            @Override
                            public void callBack(IxsazaResult<?> result) {
                                // A result code of 1 counts as success and any other code as
                                // failure; either way the outcome is only logged.
                                if (result.getCode() == 1) {
                                    LogUtil.log(Log.DEBUG, "updateLocation", "OK");
                                } else {
                                    LogUtil.log(Log.DEBUG, "updateLocation", "Fail");
                                }
                            }

                            @Override
                            public void exception(Exception e) {
                                LogUtil.log(Log.DEBUG, "updateLocation", "Exception");
                            }
                        });
            }
        } catch (Exception ex) {
            // Any exception while starting the request is printed and swallowed, so a failed
            // upload does not stop the location callback.
            ex.printStackTrace();
        }
    }
}
