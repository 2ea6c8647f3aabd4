package com.ixsaza.app.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.dao.biz.IMyGameDao;
import com.ixsaza.app.model.dao.biz.ISearchGameHistoryDao;
import com.ixsaza.app.model.dao.biz.ISearchUserHistoryDao;
import com.ixsaza.app.model.dao.biz.ISearchVideoHistoryDao;
import com.ixsaza.app.model.dao.biz.IUserDao;
import com.ixsaza.app.model.dao.biz.IWatchHistoryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Search histories, watch history, my games and cached users. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private static void checkHistory(Runnable clear, Consumer<String> insert, Supplier<List<String>> keywords,
            Function<String, Cursor> byKeyword) {
        clear.run();
        insert.accept("star wars");
        insert.accept("arena");
        insert.accept("star wars");
        assertEquals(Arrays.asList("star wars", "arena"), keywords.get());
        assertEquals(2, count(byKeyword.apply("ar")));
        assertEquals(1, count(byKeyword.apply("wars")));
    }

    /** The three histories are separate tables with the same rules. */
    @Test
    public void aRepeatedSearchMovesToTheTopAndKeywordsMatchBySubstring() {
        ISearchVideoHistoryDao videos = DaoFactory.getSearchVideoHistoryDao(context);
        ISearchGameHistoryDao games = DaoFactory.getSearchGameHistoryDao(context);
        ISearchUserHistoryDao users = DaoFactory.getSearchUserHistoryDao(context);
        checkHistory(videos::clearKeywords, videos::insertKeyword, videos::getKeywords, videos::getCursorByKeyword);
        checkHistory(games::clearKeywords, games::insertKeyword, games::getKeywords, games::getCursorByKeyword);
        checkHistory(users::clearKeywords, users::insertKeyword, users::getKeywords, users::getCursorByKeyword);

        assertEquals(1, games.deleteKeyword("arena"));
        assertFalse(games.isKeywordExist("arena"));
        videos.clearKeywords();
        assertEquals(0, count(videos.getCursor()));
        assertEquals(2, count(users.getCursor()));
    }

    private static Video video(int id, String title, int lastWatchDuration) {
        Video video = new Video();
        video.setId(id);
        video.setTitle(title);
        video.setUserNickname("maker");
        video.setDuration(90);
        video.setLastWatchDuration(lastWatchDuration);
        return video;
    }

    @Test
    public void aVideoWatchedAgainIsStoredOnceAndComesFirst() {
        IWatchHistoryDao dao = DaoFactory.getWatchHistoryVideoDao(context);
        dao.clearVideos();
        dao.insertVideo(video(1, "one", 10));
        dao.insertVideo(video(2, "two", 20));
        dao.insertVideo(video(1, "one", 30));

        ArrayList<Video> videos = dao.getVideos();
        assertEquals(2, dao.getVideosCount());
        assertEquals(1, videos.get(0).getId());
        assertEquals(30, videos.get(0).getLastWatchDuration());
        assertEquals("one", videos.get(0).getTitle());
        assertEquals("maker", videos.get(0).getUserNickname());
        assertEquals(90, videos.get(0).getDuration());
        assertEquals(2, videos.get(1).getId());

        assertEquals(1, dao.updateVideo(video(2, "two again", 25)));
        assertEquals("two again", dao.getVideos().get(1).getTitle());
        assertEquals(1, dao.deleteVideo(video(1, null, 0)));
        assertEquals(1, dao.getVideosCount());
    }

    private static Game game(int id, String name, int rate) {
        Game game = new Game();
        game.setId(id);
        game.setName(name);
        game.setLogo("logo" + id);
        game.setPackageName("pkg." + id);
        game.setRate(rate);
        game.setPlaying(1);
        game.setPlaysCount(500 + id);
        return game;
    }

    @Test
    public void aGameIsStoredOnceAndReadBackFieldByField() {
        IMyGameDao dao = DaoFactory.getMyGameDao(context);
        dao.clearGames();
        dao.insertGame(game(3, "three", 4));
        dao.insertGame(game(3, "three renamed", 5));
        assertTrue(dao.insertGames(new ArrayList<>(Arrays.asList(game(3, "three again", 2), game(4, "four", 1)))));

        ArrayList<Game> games = dao.getGames();
        assertEquals(2, dao.getGamesCount());
        Game three = games.get(1);
        assertEquals(3, three.getId());
        assertEquals("three again", three.getName());
        assertEquals("logo3", three.getLogo());
        assertEquals("pkg.3", three.getPackageName());
        assertEquals(2, three.getRate());
        assertEquals(1, three.getPlaying());
        assertEquals(503, three.getPlaysCount());
        assertEquals(4, games.get(0).getId());

        assertEquals(1, dao.deleteGame(three));
        assertFalse(dao.isGameExist(three));
        assertTrue(dao.isGameExist(games.get(0)));
    }

    @Test
    public void aUserIsCachedOnceByIdAndUpdatedInPlace() {
        IUserDao dao = DaoFactory.getUserDao(context);
        dao.clearUser();
        User user = new User();
        user.setId(12);
        user.setOolaId("oola12");
        user.setNickname("nick");
        user.setStar("Leo");
        user.setDistance(1.5);
        user.setUploadsCount(6);
        user.setRelationship(2);
        assertFalse(dao.isUserExist(user));
        assertTrue(dao.insertUser(user) > 0);
        assertEquals(-1, dao.insertUser(user));

        User read = dao.getUserByUserId(12);
        assertEquals(12, read.getId());
        assertEquals("oola12", read.getOolaId());
        assertEquals("nick", read.getNickname());
        assertEquals("Leo", read.getStar());
        assertEquals(1.5, read.getDistance(), 0);
        assertEquals(6, read.getUploadsCount());
        assertEquals(2, read.getRelationship());
        assertNull(dao.getUserByUserId(13));

        user.setNickname("renamed");
        assertEquals(1, dao.updateUser(user));
        assertEquals("renamed", dao.getUserByUserId(12).getNickname());
        assertEquals(1, dao.deleteUser(user));
        assertFalse(dao.isUserExist(user));
    }
}
