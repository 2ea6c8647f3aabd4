package com.ixsaza.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.ixsaza.app.R;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.custom.HighLightLayout;
import com.ixsaza.app.view.fragment.HomeGamesFragment;
import com.ixsaza.app.view.fragment.HomeUsersFragment;
import com.ixsaza.app.view.fragment.MainDiscoveryFragment;
import com.ixsaza.app.view.fragment.MainHome1Fragment;
import com.ixsaza.app.view.fragment.MainMeFragment;
import com.ixsaza.app.view.fragment.MainStatusFragment;
import com.ixsaza.server.StandInServer;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startServer() {
        StandInServer.start();
    }

    /** Idles the main looper (where Ion and UIL answer) until done holds, for up to about 30 s. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /** A user signed in on an earlier run: the seed user 13800000001 (password 123456). */
    public static void saveSignedInUser(Context c) {
        User user = new User();
        user.setId(1);
        user.setUsername("13800000001");
        Preference.saveUser(c, Preference.USER_TYPE_OOLA, user);
        Preference.savePassword(c, "123456");
    }

    /** Starts the manifest's launcher activity and follows the splash to the activity it opens. */
    public static Activity launch() throws Exception {
        final Context c = RuntimeEnvironment.getApplication();
        // the launcher entry under the app's own name (the recorder kit has one of its own)
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
        String name = null;
        for (ResolveInfo info : c.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.loadLabel(c.getPackageManager()).toString().equals(c.getString(R.string.app_name))) {
                name = info.activityInfo.name;
            }
        }
        launcher.setClassName(c, name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("[start] launcher activity: " + splash.getClass().getSimpleName());
        if (Preference.isSignedIn(c)) {
            // auto sign-in answers once push registration has: the server's profile, saved with the push token
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return XGPushConfig.getToken(c) != null && XGPushConfig.getToken(c).equals(Preference.getUser(c).getXgToken());
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> nextCls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(nextCls, next).setup().get();
    }

    private static Fragment tab(MainActivity main, int checkId) {
        return main.getSupportFragmentManager().findFragmentByTag("main_tab_" + checkId);
    }

    private static int count(Fragment f, int id) {
        Adapter adapter = ((AdapterView<?>) f.getView().findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Test
    public void launcherSignsInSavedUserAndOpensMainWithHomeFromServer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        saveSignedInUser(c);
        final MainActivity main = (MainActivity) launch();
        assertTrue(c.getDatabasePath("ixsaza.db").exists());
        assertEquals("游戏达人", Preference.getUser(c).getNickname());

        final MainHome1Fragment home = (MainHome1Fragment) tab(main, R.id.main_tab_home_rb);
        assertTrue(home.isVisible());
        final View header = home.getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager ads = (ViewPager) header.findViewById(R.id.header_home_ad_dhvp);
                StickyListHeadersListView videos = (StickyListHeadersListView) header.findViewById(R.id.main_home_videos_slhlv);
                boolean filled = ads.getAdapter() != null && ads.getAdapter().getCount() == 3 && videos.getAdapter().getCount() > 0;
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof HomeGamesFragment && f.getArguments().getInt(HomeGamesFragment.ARG_POSITION) == 0) {
                        filled &= count(f, R.id.home_games_twv) == 6;
                    } else if (f instanceof HomeGamesFragment && f.getArguments().getInt(HomeGamesFragment.ARG_POSITION) == 1) {
                        filled &= count(f, R.id.home_games_twv) == 3; // the user's two games and the add cell
                    } else if (f instanceof HomeUsersFragment) {
                        filled &= count(f, R.id.home_users_twv) > 0;
                    }
                }
                return filled;
            }
        });
    }

    /** The first-run guide over the window, after its 200 ms; null when none shows. */
    private static HighLightLayout guide(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof HighLightLayout) return (HighLightLayout) decor.getChildAt(i);
        }
        return null;
    }

    /** Shows the guide's two targets, one tap each; the last tap takes it away. */
    private static void tapThrough(Activity a) {
        HighLightLayout guide = guide(a);
        guide.performClick();
        assertEquals(1, guide.getTargets().size());
        guide.performClick();
        assertEquals(null, guide(a));
    }

    @Test
    public void firstRunGuidesShowOnceOnHomeAndMe() throws Exception {
        MainActivity main = (MainActivity) launch();
        tapThrough(main);
        saveSignedInUser(RuntimeEnvironment.getApplication());
        main.findViewById(R.id.main_tab_me_rb).performClick();
        tapThrough(main);

        main = (MainActivity) launch();
        assertEquals(null, guide(main));
        main.findViewById(R.id.main_tab_me_rb).performClick();
        assertEquals(null, guide(main));
    }

    @Test
    public void tabsSwitchAndSignInGatesStatusAndMe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.main_tab_me_rb).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(SignInUpActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(tab(main, R.id.main_tab_home_rb).isVisible());
        assertEquals(null, tab(main, R.id.main_tab_me_rb));

        main.findViewById(R.id.main_tab_discovery_rb).performClick();
        assertTrue(tab(main, R.id.main_tab_discovery_rb) instanceof MainDiscoveryFragment);
        assertTrue(tab(main, R.id.main_tab_discovery_rb).isVisible());
        assertFalse(tab(main, R.id.main_tab_home_rb).isVisible());

        main.findViewById(R.id.main_tab_status_rb).performClick();
        signIn = shadowOf(main).getNextStartedActivity();
        saveSignedInUser(c);
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertTrue(tab(main, R.id.main_tab_status_rb) instanceof MainStatusFragment);
        assertTrue(tab(main, R.id.main_tab_status_rb).isVisible());
        assertFalse(tab(main, R.id.main_tab_discovery_rb).isVisible());

        main.findViewById(R.id.main_tab_me_rb).performClick();
        assertTrue(tab(main, R.id.main_tab_me_rb) instanceof MainMeFragment);
        assertTrue(tab(main, R.id.main_tab_me_rb).isVisible());

        main.toFirstTab();
        assertTrue(tab(main, R.id.main_tab_home_rb).isVisible());
        assertFalse(tab(main, R.id.main_tab_me_rb).isVisible());
    }
}
