package com.ixsaza.app.view;

import static com.ixsaza.app.view.SocialTesting.await;
import static com.ixsaza.app.view.SocialTesting.into;
import static com.ixsaza.app.view.SocialTesting.signUp;
import static com.ixsaza.app.view.SocialTesting.until;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.view.activity.GamesActivity;
import com.ixsaza.app.view.activity.SearchGameActivity;
import com.ixsaza.app.view.activity.UsersActivity;
import com.ixsaza.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the games and users screens rest on: search history rows, the playing and follow toggles, empty results. */
@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static View rowOf(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void searchHistoryRowsFilterAndClear() throws Exception {
        DaoFactory.getSearchGameHistoryDao(app()).clearKeywords();
        DaoFactory.getSearchGameHistoryDao(app()).insertKeyword("王者");
        DaoFactory.getSearchGameHistoryDao(app()).insertKeyword("酷跑");
        SearchGameActivity search = Robolectric.buildActivity(SearchGameActivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.search_game_history_lv);
        assertEquals(3, list.getCount());
        await(list, "清除搜索记录");

        ((EditText) search.findViewById(R.id.search_game_et)).setText("酷");
        assertEquals(2, list.getCount());
        await(list, "搜索:酷");
        await(list, "酷跑");

        ((EditText) search.findViewById(R.id.search_game_et)).setText("");
        await(list, "清除搜索记录");
        list.performItemClick(rowOf(list, 2), 2, 2);
        assertEquals(1, list.getCount());
        await(list, "暂无搜索记录");
    }

    @Test
    public void playingToggleAddsThenRemovesTheGame() throws Exception {
        final User me = signUp(app());
        GamesActivity games = Robolectric.buildActivity(GamesActivity.class, new Intent(app(), GamesActivity.class)
                .putExtra("type", 4).putExtra("keyword", "部落")).setup().get();
        final ListView list = (ListView) games.findViewById(R.id.games_lv);
        await(list, "部落冲突");
        final TextView playing = (TextView) rowOf(list, 0).findViewById(R.id.list_item_game_playing_tv);
        assertEquals("在玩", playing.getText().toString());
        playing.performClick();
        until("added", () -> ((Game) list.getItemAtPosition(0)).getPlaying() == 1);
        await(list, "不玩了");
        assertEquals(1, playGames(me));
        ((TextView) rowOf(list, 0).findViewById(R.id.list_item_game_playing_tv)).performClick();
        until("removed", () -> ((Game) list.getItemAtPosition(0)).getPlaying() == 0);
        assertEquals(0, playGames(me));
    }

    private static int playGames(User me) throws Exception {
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().getUserPlayGames(me.getId(), 1, 10, into(box));
        until("my games", () -> box[0] != null);
        return ((java.util.List<?>) box[0].getBody()).size();
    }

    @Test
    public void searchWithoutMatchSaysSo() throws Exception {
        GamesActivity games = Robolectric.buildActivity(GamesActivity.class, new Intent(app(), GamesActivity.class)
                .putExtra("type", 4).putExtra("keyword", "不存在")).setup().get();
        final TextView empty = (TextView) games.findViewById(R.id.games_empty_tv);
        until("empty text", () -> empty.getText().length() > 0);
        assertEquals("没有找到与“不存在”相关的游戏", empty.getText().toString());
    }

    @Test
    public void followIconUnfollowsThenFollowsAgain() throws Exception {
        final User me = signUp(app());
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().followAndUnfollow(me.getId(), "3", 1, into(box));
        until("follow", () -> box[0] != null);
        UsersActivity followings = Robolectric.buildActivity(UsersActivity.class, new Intent(app(), UsersActivity.class)
                .putExtra("type", 2).putExtra("user", me)).setup().get();
        final ListView list = (ListView) followings.findViewById(R.id.users_lv);
        await(list, "建造大师");
        final User shown = (User) list.getItemAtPosition(0);
        assertEquals(1, shown.getRelationship());
        rowOf(list, 0).findViewById(R.id.list_item_user_follow_unfollow_iv).performClick();
        until("unfollowed", () -> shown.getRelationship() == 0);
        await(list, "建造大师");
        rowOf(list, 0).findViewById(R.id.list_item_user_follow_unfollow_iv).performClick();
        until("followed again", () -> shown.getRelationship() == 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unfollowAnswerAfterTheListChangedUpdatesTheTappedUser() throws Exception {
        final User me = signUp(app());
        for (String id : new String[]{"2", "3"}) {
            final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
            IxsazaAPIHttpImpl.getInstance().followAndUnfollow(me.getId(), id, 1, into(box));
            until("follow " + id, () -> box[0] != null);
        }
        UsersActivity followings = Robolectric.buildActivity(UsersActivity.class, new Intent(app(), UsersActivity.class)
                .putExtra("type", 2).putExtra("user", me)).setup().get();
        final ListView list = (ListView) followings.findViewById(R.id.users_lv);
        await(list, "酷跑少女");
        await(list, "建造大师");
        final User first = (User) list.getItemAtPosition(0);
        final User second = (User) list.getItemAtPosition(1);
        rowOf(list, 1).findViewById(R.id.list_item_user_follow_unfollow_iv).performClick();
        // before the answer arrives, a refresh leaves only the first user in the list
        ListAdapter shown = list.getAdapter();
        if (shown instanceof HeaderViewListAdapter) shown = ((HeaderViewListAdapter) shown).getWrappedAdapter();
        ArrayAdapter<User> users = (ArrayAdapter<User>) shown;
        users.clear();
        users.add(first);
        until("unfollowed", () -> second.getRelationship() == 0);
        assertEquals(1, first.getRelationship());
    }
}
