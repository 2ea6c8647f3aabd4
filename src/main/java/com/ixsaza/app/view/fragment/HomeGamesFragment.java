/*
 * Shows a horizontal strip of games whose source depends on the position argument. Position 0
 * loads hot games, 1 the signed-in user's games and 2 friends' games, and the last two load only
 * when signed in. A click on a game item changes the adapter's selected index and reports the game
 * to the host through OnFragmentInteractionListener, which onAttach requires. A click on the
 * add-game item opens AddGameActivity, or asks MainActivity for sign-in when signed out. Each
 * successful response clears and refills the adapter, and reloadSelectedGame moves or clears the
 * highlight after a game changes.
 */
package com.ixsaza.app.view.fragment;

import android.app.Activity;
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
import com.ixsaza.app.controller.HomeGamesListAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.activity.AddGameActivity;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.custom.TwoWayView;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.ixsaza.app.view.fragment.HomeGamesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HomeGamesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeGamesFragment extends Fragment {

    private static final String TAG = "HomeGamesFragment";

    private TwoWayView mGamesTwv;

    private HomeGamesListAdapter mHomeGamesListAdapter;

    /**
     * Host activity, set in onAttach and cleared in onDetach; click handling checks it for null.
     */
    private OnFragmentInteractionListener mListener;

    public static final String ARG_POSITION = "position";
    /**
     * Chooses the data source in refresh and is also passed to the adapter.
     */
    private int mPosition;

    public static HomeGamesFragment newInstance(int position) {
        HomeGamesFragment fragment = new HomeGamesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeGamesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_games, container, false);
        mGamesTwv = (TwoWayView) rootView.findViewById(R.id.home_games_twv);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGamesTwv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View type 0 is a game item and 1 is the add-game item; other types are ignored.
                int viewType = mHomeGamesListAdapter.getItemViewType(position);
                switch (viewType) {
                    // Tapping the game that is already selected does nothing, so the host hears
                    // only of selection changes.
                    case 0:
                        // Game item
                        if (mHomeGamesListAdapter.getSelectedIndex() != position) {
                            mHomeGamesListAdapter.setSelectedIndex(position);
                            if (mListener != null) {
                                mListener.onGameSelected(mHomeGamesListAdapter.getItem(position));
                            }
                        }
                        break;
                    // When signed out, the user is sent to sign-in through MainActivity with the
                    // home tab id, which casts the host to MainActivity.
                    case 1:
                        // Add game item
                        if (Preference.isSignedIn(getActivity())) {
                            intentToAddGame();
                        } else {
                            ((MainActivity) getActivity()).intentToSignIn(R.id.main_tab_home_rb);
                        }
                        break;
                }
            }
        });

        // The click listener is set before the adapter exists, but it reads the field only on a
        // click, after this line has run.
        mHomeGamesListAdapter = new HomeGamesListAdapter(getActivity(), mPosition);
        mGamesTwv.setAdapter(mHomeGamesListAdapter);

        // Starts loading as soon as the activity is created.
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clearer message when the host lacks the listener interface.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the newly selected game from the strip.
         */
        public void onGameSelected(Game game);
    }


    /**
     * Positions 1 and 2 load nothing when signed out, leaving the adapter as it was; other
     * positions do nothing.
     */
    public void refresh() {
        switch (mPosition) {
            case 0:
                getHotGames();
                break;
            case 1:
                if (Preference.isSignedIn(getActivity())) {
                    getUserGames();
                }
                break;
            case 2:
                if (Preference.isSignedIn(getActivity())) {
                    getFriendsGames();
                }
                break;
        }
    }

    /**
     * Empties the strip without making any request.
     */
    public void clear() {
        mHomeGamesListAdapter.clear();
    }

    private void getHotGames() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getHotGames(new IxsazaResultListner() {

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

                    // Only code 1 clears and refills. A null body leaves the strip empty and shows
                    // a toast, and other codes show the server's message. Exceptions during
                    // handling are printed.
                    if (result.getCode() == 1) {

                        // Clear.
                        mHomeGamesListAdapter.clear();

                        // Update adapter.
                        List<Game> games = (List<Game>) result.getBody();
                        if (games != null) {
                            mHomeGamesListAdapter.addAll(games);
                        } else {
                            Toast.makeText(getActivity(), "没有获取到热门游戏", Toast.LENGTH_LONG).show();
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

    private void getUserGames() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Asks for page 1 with a page size of 200 in a single call, so no paging is done here.
        // Failures and non-success codes show nothing.
        api.getUserPlayGames(Preference.getUserId(getActivity()), 1, 200, new IxsazaResultListner() {

            @Override
            public void exception(final Exception e) {

            }

            @SuppressWarnings("unchecked")
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Handle result.
                if (result.getCode() == 1) {
                    // Clear.
                    mHomeGamesListAdapter.clear();
                    List<Game> games = (List<Game>) result.getBody();
                    // Update adapter.
                    if (games != null) {
                        mHomeGamesListAdapter.addAll(games);
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(), "没有获取到我的游戏", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void getFriendsGames() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Same clear-and-refill flow as getUserGames, using the friends' games call for the
        // signed-in user.
        api.getFriendGames(Preference.getUserId(getActivity()), new IxsazaResultListner() {

            @Override
            public void exception(final Exception e) {

            }

            @SuppressWarnings("unchecked")
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Handle result.
                if (result.getCode() == 1) {
                    // Clear.
                    mHomeGamesListAdapter.clear();
                    List<Game> games = (List<Game>) result.getBody();
                    // Update adapter.
                    if (games != null) {
                        mHomeGamesListAdapter.addAll(games);
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(), "没有获取到你好友的游戏哦，去关注一些人吧", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void intentToAddGame() {
        Intent intent = new Intent(getActivity(), AddGameActivity.class);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Works out the new selected index after a game changed. A null game, an out-of-range index or
     * a selected item with the updated game's id each clear the selection to -1. Otherwise the
     * updated game's position is looked up and becomes the selection when it differs from the
     * current index; when it equals the index, the selection is cleared. Example: index 2 holds
     * game id 7 and game id 9 sits at position 4, so the selection moves to 4.
     */
    public void reloadSelectedGame(Game updatedGame) {
        if (updatedGame != null) {
            int selectedIndex = mHomeGamesListAdapter.getSelectedIndex();
            if (selectedIndex == -1) {
                // No current selected view, select the updated one
                int updatedPosition = mHomeGamesListAdapter.getPositionForGame(updatedGame);
                if (updatedPosition != selectedIndex) {
                    // Update the view
                    mHomeGamesListAdapter.setSelectedIndex(updatedPosition);
                } else {
                    // Game not found in the adapter, clear selection
                    mHomeGamesListAdapter.setSelectedIndex(-1);
                }
            } else if (selectedIndex < mHomeGamesListAdapter.getCount()) {
                // Update the previous view and select the updated one
                Game currentSelectedGame = mHomeGamesListAdapter.getItem(selectedIndex);
                // A null item at the selected index is treated like a match and clears the
                // selection.
                if (currentSelectedGame == null || (currentSelectedGame.getId() == updatedGame.getId())) {
                    // No selected game or same game, clear selection
                    mHomeGamesListAdapter.setSelectedIndex(-1);
                } else {
                    // Different game, update the view
                    int updatedPosition = mHomeGamesListAdapter.getPositionForGame(updatedGame);
                    if (updatedPosition != selectedIndex) {
                        // Update the view
                        mHomeGamesListAdapter.setSelectedIndex(updatedPosition);
                    } else {
                        // Same position, clear selection
                        mHomeGamesListAdapter.setSelectedIndex(-1);
                    }
                }
            } else {
                // Selected index out of range, clear selection
                mHomeGamesListAdapter.setSelectedIndex(-1);
            }
        } else {
            // No game, clear selection
            mHomeGamesListAdapter.setSelectedIndex(-1);
        }
    }

    /**
     * Reads the selection kept by the host MainActivity, or null when the fragment is detached.
     */
    private Game getSelectedGame() {
        MainActivity a = (MainActivity) getActivity();
        return a != null ? a.getSelectedGame() : null;
    }
}
