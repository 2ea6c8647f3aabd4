/*
 * Shows a game's details fetched from the server. The Game argument supplies only the id.
 * onActivityCreated attaches the photo adapter and calls refresh. refresh requests the GameInfo
 * and passes it to initData, which fills the photo strip, the HTML description and the size, time
 * and version labels. Server failures show a toast, and errors thrown while handling the reply are
 * caught and logged.
 */
package com.ixsaza.app.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.GamePhotosListAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.GameInfo;
import com.ixsaza.app.util.DateUtil;
import com.ixsaza.app.view.custom.ExpandableTextView;
import com.ixsaza.app.view.custom.TwoWayView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GameDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GameDetailFragment extends Fragment{
    private static final String TAG = "GameDetailFragment";

    private static final String ARG_GAME = "game";

    private Game mGame;

    private TwoWayView mPhotosTwv;
    private ExpandableTextView mGameDetailTv;
    private TextView mGameDetailCatTv;
    private TextView mGameDetailDevTv;
    private TextView mGameDetailSizeTv;
    private TextView mGameDetailSysTv;
    private TextView mGameDetailTimeTv;
    private TextView mGameDetailVersionTv;


    private GamePhotosListAdapter mGamePhotosListAdapter;

    public GameDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given game.
     *
     * @param game the game whose details are shown.
     * @return A new instance of fragment GameDetailFragment.
     */
    public static GameDetailFragment newInstance(Game game) {
        GameDetailFragment fragment = new GameDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GAME, game);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGame = getArguments().getParcelable(ARG_GAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game_detail, container, false);
        mPhotosTwv = (TwoWayView) rootView.findViewById(R.id.game_detail_photos_twv);
        mGameDetailTv = (ExpandableTextView) rootView.findViewById(R.id.game_detail_description_tv);
        mGameDetailCatTv = (TextView) rootView.findViewById(R.id.game_detail_category_tv);
        mGameDetailDevTv = (TextView) rootView.findViewById(R.id.game_detail_device_tv);
        mGameDetailSizeTv = (TextView) rootView.findViewById(R.id.game_detail_size_tv);
        mGameDetailSysTv = (TextView) rootView.findViewById(R.id.game_detail_system_tv);
        mGameDetailTimeTv = (TextView) rootView.findViewById(R.id.game_detail_update_time_tv);
        mGameDetailVersionTv = (TextView) rootView.findViewById(R.id.game_detail_version_tv);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The adapter must be attached before the request, because initData adds photos into it.
        mGamePhotosListAdapter = new GamePhotosListAdapter(getActivity());
        mPhotosTwv.setAdapter(mGamePhotosListAdapter);

        refresh();
    }

    /**
     * Only delegates to getGameInfo.
     */
    private void refresh() {
        getGameInfo();
    }

    private void initData(GameInfo gameInfo) {
        // addAll adds to whatever the adapter already holds.
        mGamePhotosListAdapter.addAll(gameInfo.getImageList());
        // The about text is parsed as HTML so its markup renders as styled text.
        mGameDetailTv.setText(Html.fromHtml(gameInfo.getAbout()));
        // Divides getFilesize() by 1024 twice; with an integer value the result is truncated, so
        // 5,767,168 shows as 5 M.
        mGameDetailSizeTv.setText("大小：" + gameInfo.getFilesize() / 1024L / 1024L + " M");
        // Multiplied by 1000L as a long so a large int value cannot overflow, then formatted with
        // the yyyy-MM-dd pattern.
        mGameDetailTimeTv.setText("时间：" + DateUtil.getDate(gameInfo.getLasttime() * 1000L, "yyyy-MM-dd"));
        mGameDetailVersionTv.setText("版本：" + gameInfo.getVersion());
    }

    private void getGameInfo() {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.getGameInfo(mGame.getId(), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                // Catches anything thrown while handling the reply, such as a failed cast or a
                // null body reaching initData, and only logs it.
                try {
                    if (result.getCode() == 1) {
                        GameInfo gameInfo = (GameInfo) result.getBody();
                        initData(gameInfo);
                    } else {
                        // Codes other than 1 show the server's message in a long toast.
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void exception(Exception e) {
                // Any error raised while showing the toast is caught and only logged.
                try {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
