/*
 * Fetches a list of hot games from the API and shows one swipeable tab per game, each tab holding
 * a UsersFragment built from that game's id. onCreate finds the tab strip and pager, then getGames
 * starts the request; the tabs stay empty until the response arrives. On a success code with a
 * non-null body, setGames builds the pager adapter and binds the tab strip to the pager. Every
 * failure is reported only by a toast. The up arrow finishes the activity.
 */
package com.ixsaza.app.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.view.fragment.UsersFragment;

import java.util.List;

public class HotUsersActivity extends BaseActivity {

	private static final String TAG = "HotUsersActivity";

	private PagerSlidingTabStrip mTabs;
	private ViewPager mViewPager;
	private HotUsersPagerAdapter mHotUsersPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the icon and shows the up arrow, whose press reaches onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_hot_users);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.hot_users_tabs);
		mViewPager = (ViewPager) findViewById(R.id.hot_users_vp);

		getGames();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void getGames() {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		// A network failure goes to exception() with a network error toast. A code of 1 counts as
		// success. Any other code shows the message the result carries, and a success with a null
		// body shows the generic server error.
		api.getHotGames(new IxsazaResultListner() {

			@Override
			public void exception(Exception e) {
				Toast.makeText(HotUsersActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void callBack(IxsazaResult<?> result) {
				if (result.getCode() == 1) {
					// The cast only checks that the body is a List; the element types are not
					// verified at this point.
					List<Game> games = (List<Game>) result.getBody();
					if (games != null) {
						setGames(games);
					} else {
						Toast.makeText(HotUsersActivity.this, R.string.sever_error, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(HotUsersActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Each call builds a new adapter, so a repeated call replaces all tabs. setAdapter must come
	 * before mTabs.setViewPager, because the strip reads its tab titles from the pager's adapter.
	 */
	public void setGames(List<Game> hotGames) {
		this.mHotUsersPagerAdapter = new HotUsersPagerAdapter(getSupportFragmentManager(), hotGames);
		mViewPager.setAdapter(mHotUsersPagerAdapter);
		mTabs.setViewPager(mViewPager);
	}

	private class HotUsersPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Holds the fragments currently instantiated, keyed by position. instantiateItem fills it
		 * and destroyItem clears it, so getRegisteredFragment returns null for positions the state
		 * adapter has dropped.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		private List<Game> hotGames;

		public HotUsersPagerAdapter(FragmentManager fm, List<Game> hotGames) {
			super(fm);
			this.hotGames = hotGames;
		}

		@Override
		public int getCount() {
			// The tab count equals the number of games in the list held by reference from
			// setGames.
			return hotGames.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Only the first argument and the game id are given; every other argument passes null.
			return UsersFragment.newInstance(1, null, null, null, hotGames.get(position).getId(), null);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return hotGames.get(position).getName();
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
