package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.GameVideosListAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.view.fragment.GameCommentFragment;
import com.ixsaza.app.view.fragment.GameDetailFragment;

import java.util.List;

/**
 * One game's page, from the "game" extra: its videos (with the game at the top), its details and
 * its comments, one tab each. The game goes back to the caller as the "game" extra.
 */
public class GameActivity extends BaseActivity {

    private static final int[] TAB_TITLES = {R.string.game_tab_videos, R.string.game_tab_detail, R.string.game_tab_comment};

    private Game mGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_game);

        mGame = getIntent().getExtras().getParcelable("game");
        getSupportActionBar().setTitle(mGame.getName());

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.game_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.game_vp);
        viewPager.setAdapter(new GamePagerAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        tabs.setViewPager(viewPager);

        Intent data = new Intent();
        data.putExtra("game", mGame);
        setResult(RESULT_OK, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GamePagerAdapter extends FragmentPagerAdapter {

        public GamePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return GameVideosFragment.newInstance(mGame);
                case 1:
                    return GameDetailFragment.newInstance(mGame);
                default:
                    return GameCommentFragment.newInstance(mGame);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }

    /**
     * The game's hot videos under a row showing the game; a tap on a video plays it.
     */
    public static class GameVideosFragment extends ListFragment {

        private GameVideosListAdapter mAdapter;

        public static GameVideosFragment newInstance(Game game) {
            GameVideosFragment fragment = new GameVideosFragment();
            Bundle args = new Bundle();
            args.putParcelable("game", game);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final Game game = getArguments().getParcelable("game");
            mAdapter = new GameVideosListAdapter(getActivity(), game);
            setListAdapter(mAdapter);

            IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
            api.getHotVideo(game.getId(), 1, 20, new IxsazaResultListner() {
                @SuppressWarnings("unchecked")
                @Override
                public void callBack(IxsazaResult<?> result) {
                    try {
                        if (result.getCode() == 1 && result.getBody() != null) {
                            mAdapter.addAll((List<Video>) result.getBody());
                        } else if (result.getCode() != 1) {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void exception(Exception e) {
                    try {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Video video = mAdapter.getItem(position);
            if (video != null) {
                Intent intent = new Intent(getActivity(), Video1Activity.class);
                intent.putExtra("video", video);
                startActivity(intent);
            }
        }
    }
}
