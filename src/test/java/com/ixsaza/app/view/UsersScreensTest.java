package com.ixsaza.app.view;

import static com.ixsaza.app.view.SocialTesting.await;
import static com.ixsaza.app.view.SocialTesting.into;
import static com.ixsaza.app.view.SocialTesting.signUp;
import static com.ixsaza.app.view.SocialTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.model.Contact;
import com.ixsaza.app.model.Status;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.LocationHelper1;
import com.ixsaza.app.view.activity.FindFriendsActivity;
import com.ixsaza.app.view.activity.HotUsersActivity;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.activity.SearchUserActivity;
import com.ixsaza.app.view.activity.StatusActivity;
import com.ixsaza.app.view.activity.StatusesActivity;
import com.ixsaza.app.view.activity.UserActivity;
import com.ixsaza.app.view.activity.UsersActivity;
import com.ixsaza.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersScreensTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static User user(int id) {
        User u = new User();
        u.setId(id);
        return u;
    }

    private static void follow(User me, int id) throws Exception {
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().followAndUnfollow(me.getId(), String.valueOf(id), 1, into(box));
        until("follow", () -> box[0] != null);
    }

    private static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void userPageFollowsThenOffersUnfollow() throws Exception {
        signUp(app());
        UserActivity page = Robolectric.buildActivity(UserActivity.class,
                new Intent(app(), UserActivity.class).putExtra("user", user(2))).setup().visible().get();
        await(root(page), "酷跑少女");
        assertFalse(((TextView) page.findViewById(R.id.user_last_distance_signed_in_time_tv)).getText().toString().contains("1970"));
        until("relationship shown", () -> page.findViewById(R.id.user_follow_tv).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.user_follow_tv).performClick();
        until("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, page.findViewById(R.id.user_follow_tv).getVisibility());
        page.findViewById(R.id.user_tab_game_tv).performClick();
        Intent games = shadowOf(page).getNextStartedActivity();
        assertEquals(3, games.getIntExtra("type", 0));
    }

    @Test
    public void followingsListThenUserSearch() throws Exception {
        User me = signUp(app());
        follow(me, 2);
        UsersActivity followings = Robolectric.buildActivity(UsersActivity.class, new Intent(app(), UsersActivity.class)
                .putExtra("type", 2).putExtra("user", me)).setup().get();
        await(followings.findViewById(R.id.users_lv), "酷跑少女");
        assertEquals("我的关注", followings.getSupportActionBar().getTitle());
        shadowOf(followings).clickMenuItem(R.id.action_search);
        Intent searchIntent = shadowOf(followings).getNextStartedActivity();

        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class, searchIntent).setup().get();
        EditText et = (EditText) search.findViewById(R.id.search_user_et);
        et.setText("建造");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(DaoFactory.getSearchUserHistoryDao(search).isKeywordExist("建造"));
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(6, results.getIntExtra("type", 0));
        UsersActivity found = Robolectric.buildActivity(UsersActivity.class, results).setup().get();
        await(found.findViewById(R.id.users_lv), "建造大师");
    }

    @Test
    public void nearbyUsersFromTheLastKnownFix() throws Exception {
        // The location helper is a process-wide singleton: drop one an earlier test's app made.
        java.lang.reflect.Field instance = LocationHelper1.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9150);
        here.setLongitude(116.4040);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        UsersActivity nearby = Robolectric.buildActivity(UsersActivity.class,
                new Intent(app(), UsersActivity.class).putExtra("type", 0)).setup().get();
        ListView list = (ListView) nearby.findViewById(R.id.users_lv);
        await(list, "游戏达人");
        assertEquals("酷跑少女", ((User) list.getItemAtPosition(0)).getNickname());
    }

    @Test
    public void hotUsersHaveATabPerHotGame() throws Exception {
        HotUsersActivity hot = Robolectric.buildActivity(HotUsersActivity.class).setup().visible().get();
        await(root(hot), "王者荣耀");
        await(hot.findViewById(R.id.hot_users_vp), "游戏达人");
    }

    /** The phone's address book, as the contacts provider answers it. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"小李", "138-0000-0002"});
            c.addRow(new Object[]{"老王", "13700000000"});
            c.addRow(new Object[]{"老张", "+86 138 0000 0001"});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void findFriendsMatchesContactsAndRecommends() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signUp(app());
        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().visible().get();
        View pager = find.findViewById(R.id.find_friends_vp);
        await(pager, "老王");
        View found = await(pager, "小李");
        while (!(found.getParent() instanceof ListView)) found = (View) found.getParent();
        final ListView contacts = (ListView) found.getParent();
        until("matched", () -> ((Contact) contacts.getItemAtPosition(0)).getUser() != null);
        // registered contacts show as users (the number in either form), the others are invited
        await(contacts, "酷跑少女");
        await(contacts, "游戏达人");
        assertNull(((Contact) contacts.getItemAtPosition(1)).getUser());
        await(pager, "建造大师");
    }

    @Test
    public void discoveryEntriesOpenTheirScreens() throws Exception {
        signUp(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_discovery_rb)).performClick();
        int[] entries = {R.id.main_discovery_add_friends_tv, R.id.main_discovery_hot_users_tv, R.id.main_discovery_nearby_users_tv};
        Class<?>[] screens = {FindFriendsActivity.class, HotUsersActivity.class, UsersActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.main_discovery_events_tv).performClick();
        assertEquals("精彩活动，即将呈现，敬请期待！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusFeedCommentsAndStatusScreens() throws Exception {
        User me = signUp(app());
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().comment(me.getId(), 1, 0, 0, "好看", 0, into(box));
        until("video comment", () -> box[0] != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((RadioButton) main.findViewById(R.id.main_tab_status_rb)).performClick();
        ListView feed = (ListView) main.findViewById(R.id.main_status_statuses_lv);
        View text = await(feed, "评论了【五杀集锦】");
        View item = text;
        while (item.getParent() != feed) item = (View) item.getParent();
        item.findViewById(R.id.list_item_status_comment_tv).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_status_comment_ll).getVisibility());
        ((EditText) main.findViewById(R.id.main_status_comment_et)).setText("再来一局");
        main.findViewById(R.id.main_status_comment_send_tv).performClick();
        View row = await(feed, me.getNickname() + ":再来一局");

        // the row opens the status's own screen: a comment sent there shows under the status, and back on the row
        while (row.getParent() != feed) row = (View) row.getParent();
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        StatusActivity one = Robolectric.buildActivity(StatusActivity.class, open).setup().get();
        await(one.findViewById(R.id.status_lv), me.getNickname() + ":再来一局");
        assertEquals(View.VISIBLE, one.findViewById(R.id.status_comment_ll).getVisibility());
        ((EditText) one.findViewById(R.id.status_comment_et)).setText("下次带我");
        one.findViewById(R.id.status_comment_send_tv).performClick();
        await(one.findViewById(R.id.status_lv), me.getNickname() + ":下次带我");
        one.onBackPressed();
        shadowOf(main).receiveResult(open, shadowOf(one).getResultCode(), shadowOf(one).getResultIntent());
        await(feed, me.getNickname() + ":下次带我");

        StatusesActivity mine = Robolectric.buildActivity(StatusesActivity.class,
                new Intent(app(), StatusesActivity.class).putExtra("user", me)).setup().get();
        await(mine.findViewById(R.id.statuses_lv), "评论了【五杀集锦】");
        assertEquals("我的动态", mine.getSupportActionBar().getTitle());
    }

    /** The owner's newest status, made by a comment on video 1. */
    @SuppressWarnings("unchecked")
    private static Status newStatus(User owner) throws Exception {
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().comment(owner.getId(), 1, 0, 0, "好看", 0, into(box));
        until("video comment", () -> box[0] != null);
        box[0] = null;
        IxsazaAPIHttpImpl.getInstance().getOwnerDync(owner.getId(), 1, 10, into(box));
        until("statuses", () -> box[0] != null);
        return ((List<Status>) box[0].getBody()).get(0);
    }

    private static void commentOn(Status status, User user, String text) throws Exception {
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().commentDync(status.getId(), user.getId(), 0, text, into(box));
        until("status comment", () -> box[0] != null);
    }

    @Test
    public void statusCommentShowsItsTextAsTyped() throws Exception {
        User me = signUp(app());
        commentOn(newStatus(me), me, "3<5，下局再战");
        StatusesActivity mine = Robolectric.buildActivity(StatusesActivity.class,
                new Intent(app(), StatusesActivity.class).putExtra("user", me)).setup().get();
        await(mine.findViewById(R.id.statuses_lv), me.getNickname() + ":3<5，下局再战");
    }

    @Test
    public void replyKeepsItsTargetWhenTheStatusIsTappedBeforeTheAnswer() throws Exception {
        User other = signUp(app());
        Status status = newStatus(other);
        commentOn(status, other, "来比一局");
        User me = signUp(app());
        Status byId = new Status();
        byId.setId(status.getId());
        StatusActivity one = Robolectric.buildActivity(StatusActivity.class,
                new Intent(app(), StatusActivity.class).putExtra("status", byId)).setup().get();
        ListView lv = (ListView) one.findViewById(R.id.status_lv);
        View row = await(lv, other.getNickname() + ":来比一局");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView comments = (ListView) row.getParent();
        comments.performItemClick(row, comments.getPositionForView(row), 0);
        ((EditText) one.findViewById(R.id.status_comment_et)).setText("好啊");
        one.findViewById(R.id.status_comment_send_tv).performClick();
        // before the answer arrives, a comment on the status itself is started
        lv.getChildAt(0).findViewById(R.id.list_item_status_comment_tv).performClick();
        await(lv, me.getNickname() + "回复" + other.getNickname() + ":好啊");
    }
}
