package com.ixsaza.app.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.ixsaza.app.R;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.view.fragment.GamesFragment;

/**
 * The top-ranked games: one tab per ranking (GamesFragment types 0, 1 and 2).
 */
public class TopGamesActivity extends BaseActivity {

    private PagerSlidingTabStrip mTabs;
    private ViewPager mViewPager;
    private TopGamesPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_top_games);

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.top_games_tabs);
        mViewPager = (ViewPager) findViewById(R.id.top_games_vp);

        mPagerAdapter = new TopGamesPagerAdapter(getSupportFragmentManager(),
                getResources().getStringArray(R.array.top_games_tabs));
        mViewPager.setAdapter(mPagerAdapter);
        mTabs.setViewPager(mViewPager);
        mTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void select(int position) {
        Fragment fragment = mPagerAdapter.getRegisteredFragment(position);
        if (fragment instanceof FragmentSelectedListener) {
            ((FragmentSelectedListener) fragment).selected();
        }
    }

    private static class TopGamesPagerAdapter extends FragmentPagerAdapter {

        private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        private final String[] titles;

        public TopGamesPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The first tab loads as soon as it is created, the others when first shown.
            return GamesFragment.newInstance(position, null, null, position == 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
