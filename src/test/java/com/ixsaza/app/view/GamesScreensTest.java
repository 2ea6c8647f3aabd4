package com.ixsaza.app.view;

import static com.ixsaza.app.view.SocialTesting.await;
import static com.ixsaza.app.view.SocialTesting.clickRow;
import static com.ixsaza.app.view.SocialTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.controller.GameCommentsListAdapter;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.GameComment;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.view.activity.AddGameActivity;
import com.ixsaza.app.view.activity.GameActivity;
import com.ixsaza.app.view.activity.GamesActivity;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.activity.SearchGameActivity;
import com.ixsaza.app.view.activity.SelectGameActivity;
import com.ixsaza.app.view.activity.TopGamesActivity;
import com.ixsaza.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GamesScreensTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    private static Intent games(int type, User user, String keyword) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("user", user);
        intent.putExtra("keyword", keyword);
        return intent;
    }

    /** A finger on the letter A of the grid's alphabet header reaches that letter, not a game tile over it: A's games open. */
    private static void assertLetterATakesATap(Activity activity, GridView grid) throws Exception {
        View letter = SocialTesting.find(grid, "A");
        Rect at = new Rect(0, 0, letter.getWidth(), letter.getHeight());
        grid.offsetDescendantRectToMyCoords(letter, at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.exactCenterX(), at.exactCenterY(), 0));
        }
        until("the letter's games", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent games = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamesActivity.class.getName(), games.getComponent().getClassName());
        assertEquals("A", games.getStringExtra("keyword"));
    }

    private static Game game(int id, String name) {
        Game g = new Game();
        g.setId(id);
        g.setName(name);
        return g;
    }

    @Test
    public void aUsersGamesAreListed() throws Exception {
        User builder = new User();
        builder.setId(3);
        builder.setNickname("建造大师");
        GamesActivity activity = Robolectric.buildActivity(GamesActivity.class,
                games(3, builder, null).setClass(org.robolectric.RuntimeEnvironment.getApplication(), GamesActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.games_lv);
        await(list, "部落冲突");
        await(list, "我的世界");
        assertEquals("建造大师的游戏", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void topGamesOpenFromDiscoveryRankedByPlaysAndRise() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.RadioButton) main.findViewById(R.id.main_tab_discovery_rb)).performClick();
        until("discovery tab", () -> main.findViewById(R.id.main_discovery_top_games_tv) != null);
        main.findViewById(R.id.main_discovery_top_games_tv).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TopGamesActivity.class.getName(), next.getComponent().getClassName());

        TopGamesActivity top = Robolectric.buildActivity(TopGamesActivity.class, next).setup().get();
        View row = await(top.findViewById(R.id.top_games_vp), "王者荣耀");
        while (!(row instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row;
        assertEquals("王者荣耀", ((Game) list.getItemAtPosition(0)).getName());
        assertEquals("天天酷跑", ((Game) list.getItemAtPosition(1)).getName());

        // 上升榜 ranks by the plays gained since the period before
        ((ViewPager) top.findViewById(R.id.top_games_vp)).setCurrentItem(2, false);
        final ListView rising = (ListView) top.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.top_games_vp + ":2").getView().findViewById(R.id.games_lv);
        until("rising list", () -> rising.getCount() > 0);
        assertEquals("我的世界", ((Game) rising.getItemAtPosition(0)).getName());
        assertEquals("开心消消乐", ((Game) rising.getItemAtPosition(1)).getName());
    }

    @Test
    public void gamePageShowsVideosDetailsAndTakesAComment() throws Exception {
        SocialTesting.signUp(org.robolectric.RuntimeEnvironment.getApplication());
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("game", game(1, "王者荣耀"));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().visible().get();
        View root = activity.findViewById(R.id.game_vp);
        await(root, "五杀集锦");
        await(root, "版本：1.8.1");
        root.findViewById(R.id.list_item_add_comment_tv).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.game_comment_ll).getVisibility());
        String text = "好玩" + System.nanoTime();
        ((EditText) root.findViewById(R.id.game_comment_et)).setText(text);
        root.findViewById(R.id.game_comment_send_tv).performClick();
        await(root.findViewById(R.id.game_comment_comments_lv), text);
        assertEquals(View.GONE, root.findViewById(R.id.game_comment_ll).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCommentRowShowsItsRating() {
        GameComment comment = new GameComment();
        comment.setRate(4);
        comment.setUser(new User());
        GameCommentsListAdapter adapter = new GameCommentsListAdapter(org.robolectric.RuntimeEnvironment.getApplication(), null);
        adapter.addAll(java.util.Collections.singletonList(comment));
        View row = adapter.getView(1, null, new android.widget.FrameLayout(org.robolectric.RuntimeEnvironment.getApplication()));
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.list_item_game_comment_rate_rb)).getRating(), 0f);
    }

    @Test
    public void addGameSendsTheChosenGamesOnLeaving() throws Exception {
        final User me = SocialTesting.signUp(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<AddGameActivity> controller = Robolectric.buildActivity(AddGameActivity.class).setup();
        GridView grid = (GridView) controller.get().findViewById(R.id.add_game_games_gv);
        View cell = await(grid, "我的世界");
        assertLetterATakesATap(controller.get(), grid);
        while (cell.getParent() != grid) cell = (View) cell.getParent();
        cell.performClick();
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        controller.pause().stop().destroy();

        // the add goes out on leaving, its answer unseen: ask again until the server has it
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        until("my games", () -> {
            if (box[0] != null && box[0].getBody() instanceof List && !((List<?>) box[0].getBody()).isEmpty()) return true;
            box[0] = null;
            IxsazaAPIHttpImpl.getInstance().getUserPlayGames(me.getId(), 1, 10, SocialTesting.into(box));
            return false;
        });
        List<?> mine = (List<?>) box[0].getBody();
        assertEquals(1, mine.size());
        assertEquals("我的世界", ((Game) mine.get(0)).getName());
    }

    @Test
    public void selectGameReturnsTheTappedGame() throws Exception {
        SocialTesting.signUp(org.robolectric.RuntimeEnvironment.getApplication());
        SelectGameActivity activity = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.select_game_games_gv);
        View cell = await(grid, "部落冲突");
        assertLetterATakesATap(activity, grid);
        while (cell.getParent() != grid) cell = (View) cell.getParent();
        cell.performClick();
        assertTrue(activity.isFinishing());
        Game picked = shadowOf(activity).getResultIntent().getParcelableExtra("game");
        assertEquals(3, picked.getId());
    }

    @Test
    public void searchGameKeepsTheKeywordAndHandsThePickBack() throws Exception {
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SearchGameActivity.class).putExtra("type", 5);
        SearchGameActivity search = Robolectric.buildActivity(SearchGameActivity.class, start).setup().get();
        EditText et = (EditText) search.findViewById(R.id.search_game_et);
        et.setText("酷跑");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(DaoFactory.getSearchGameHistoryDao(search).isKeywordExist("酷跑"));
        Intent results = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(GamesActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(5, results.getIntExtra("type", 0));

        GamesActivity games = Robolectric.buildActivity(GamesActivity.class, results).setup().get();
        ListView list = (ListView) games.findViewById(R.id.games_lv);
        View row = await(list, "天天酷跑");
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        Intent picked = shadowOf(games).getResultIntent();
        assertEquals(2, ((Game) picked.getParcelableExtra("game")).getId());

        shadowOf(search).receiveResult(results, Activity.RESULT_OK, picked);
        assertTrue(search.isFinishing());
        assertEquals(2, ((Game) shadowOf(search).getResultIntent().getParcelableExtra("game")).getId());
    }
}
