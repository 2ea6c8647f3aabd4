package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.fragment.HomeGamesFragment;
import com.ixsaza.app.view.fragment.MainDiscoveryFragment;
import com.ixsaza.app.view.fragment.MainHome1Fragment;
import com.ixsaza.app.view.fragment.MainMeFragment;
import com.ixsaza.app.view.fragment.MainStatusFragment;

/**
 * The main screen: a tab bar (home, status, record, discovery, me) over one fragment per tab. The
 * status and me tabs need a signed-in user; without one the sign-in screen opens and the tab is
 * checked once it returns signed in.
 */
public class MainActivity extends BaseActivity implements HomeGamesFragment.OnFragmentInteractionListener,
        MainStatusFragment.OnCommentInteractionListener {

    private static final String TAG = "MainActivity";

    /**
     * Request code of the sign-in screen, the same one MainMeFragment uses.
     */
    private static final int REQUEST_SIGN_IN = 1;
    /**
     * Request code of StatusActivity, opened from a row of the status tab.
     */
    private static final int REQUEST_STATUS = 5;

    private View mTabBarFl;
    private RadioGroup mTabsRg;
    private View mStatusDotV;
    private View mMeDotV;

    /**
     * Id of the tab radio button whose fragment is shown.
     */
    private int mCheckedId;
    /**
     * Id given to the last intentToSignIn call: the tab to show once signed in.
     */
    private int mSignInCheckId;
    /**
     * The game picked in the home tab's games lists; null shows the category overview.
     */
    private Game mSelectedGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTabBarFl = findViewById(R.id.main_tab_bar_fl);
        mTabsRg = (RadioGroup) findViewById(R.id.main_tab_rg);
        mStatusDotV = findViewById(R.id.main_tab_status_dot_v);
        mMeDotV = findViewById(R.id.main_tab_me_dot_v);

        mTabsRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == mCheckedId) {
                    return;
                }
                if ((checkedId == R.id.main_tab_status_rb || checkedId == R.id.main_tab_me_rb)
                        && !Preference.isSignedIn(MainActivity.this)) {
                    group.check(mCheckedId);
                    intentToSignIn(checkedId);
                    return;
                }
                showTab(checkedId);
            }
        });
        findViewById(R.id.main_tab_record_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, StartRecordActivity.class));
            }
        });

        showTab(R.id.main_tab_home_rb);
        setStatusRedDot(Preference.isSignedIn(this) && Preference.getUserHasNewStatus(this));
        setMeRedDot(Preference.isSignedIn(this) && Preference.getUserNewFollowersCount(this) > 0);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A "followed you" notification (type 1) opens the follower's page.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getIntExtra("type", -1) == 1) {
            User user = intent.getParcelableExtra("user");
            if (user != null) {
                Intent i = new Intent(this, UserActivity.class);
                i.putExtra("user", user);
                startActivity(i);
            }
        }
    }

    /**
     * Hides the shown tab's fragment and shows the one of checkedId, added the first time. A
     * fragment already on screen is told it is selected.
     */
    private void showTab(int checkedId) {
        LogUtil.log(Log.DEBUG, TAG, "showTab " + checkedId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment current = fm.findFragmentByTag(tabTag(mCheckedId));
        if (current != null) {
            ft.hide(current);
        }
        Fragment fragment = fm.findFragmentByTag(tabTag(checkedId));
        if (fragment == null) {
            fragment = newTabFragment(checkedId);
            ft.add(R.id.main_content_fl, fragment, tabTag(checkedId));
        } else {
            ft.show(fragment);
        }
        ft.commit();
        fm.executePendingTransactions();
        mCheckedId = checkedId;
        if (mTabsRg.getCheckedRadioButtonId() != checkedId) {
            mTabsRg.check(checkedId);
        }
        if (fragment.getView() != null && fragment instanceof FragmentSelectedListener) {
            ((FragmentSelectedListener) fragment).selected();
        }
        // The status feed loads the first time its tab shows.
        if (fragment instanceof MainStatusFragment && !((MainStatusFragment) fragment).isFirstVisible()) {
            ((MainStatusFragment) fragment).setFirstVisible(true);
        }
    }

    private static String tabTag(int checkedId) {
        return "main_tab_" + checkedId;
    }

    private Fragment newTabFragment(int checkedId) {
        if (checkedId == R.id.main_tab_status_rb) {
            return MainStatusFragment.newInstance();
        } else if (checkedId == R.id.main_tab_discovery_rb) {
            return MainDiscoveryFragment.newInstance();
        } else if (checkedId == R.id.main_tab_me_rb) {
            return MainMeFragment.newInstance();
        }
        return MainHome1Fragment.newInstance();
    }

    private MainHome1Fragment getHomeFragment() {
        return (MainHome1Fragment) getSupportFragmentManager().findFragmentByTag(tabTag(R.id.main_tab_home_rb));
    }

    /**
     * Opens the sign-in screen; checkId is the tab to show once it returns signed in.
     */
    public void intentToSignIn(int checkId) {
        Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
        mSignInCheckId = checkId;
        Intent intent = new Intent(this, SignInUpActivity.class);
        intent.putExtra("checkId", checkId);
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK && Preference.isSignedIn(this)
                && (mSignInCheckId == R.id.main_tab_status_rb || mSignInCheckId == R.id.main_tab_me_rb
                || mSignInCheckId == R.id.main_tab_discovery_rb || mSignInCheckId == R.id.main_tab_home_rb)) {
            mTabsRg.check(mSignInCheckId);
        }
        mSignInCheckId = 0;
        // the status screen hands back its row's position and the status as it left it
        if (requestCode == REQUEST_STATUS && resultCode == RESULT_OK) {
            MainStatusFragment status = (MainStatusFragment) getSupportFragmentManager().findFragmentByTag(tabTag(R.id.main_tab_status_rb));
            status.updateStatus(data.getIntExtra("position", 0), (Status) data.getParcelableExtra("status"));
        }
    }

    public void setStatusRedDot(boolean show) {
        mStatusDotV.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setMeRedDot(boolean show) {
        mMeDotV.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public Game getSelectedGame() {
        return mSelectedGame;
    }

    public void toFirstTab() {
        mTabsRg.check(R.id.main_tab_home_rb);
    }

    /**
     * A game picked in the home tab: its hot videos replace the list.
     */
    @Override
    public void onGameSelected(Game game) {
        mSelectedGame = game;
        MainHome1Fragment home = getHomeFragment();
        if (home != null) {
            if (game != null) {
                home.loadVideos(true);
            } else {
                home.getCategoryVideos();
            }
        }
    }

    /**
     * The status tab's comment box: the tab bar gives it room while it is open.
     */
    @Override
    public void onCommentShow() {
        mTabBarFl.setVisibility(View.GONE);
    }

    @Override
    public void onCommentHide() {
        mTabBarFl.setVisibility(View.VISIBLE);
    }
}
