package com.ixsaza.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.User;
import com.ixsaza.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxsazaAPIHttpImplTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** Waits on the main looper (where Ion delivers) for the listener's answer. */
    private static IxsazaResult<?> await(final IxsazaResult<?>[] box) throws InterruptedException {
        for (int i = 0; i < 1200 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no answer from the server", box[0]);
        return box[0];
    }

    private static IxsazaResultListner into(final IxsazaResult<?>[] box) {
        return new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {
                box[0] = result;
            }

            @Override
            public void exception(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    private static IxsazaResult<?> login(String account, String password) throws InterruptedException {
        IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().userLogin(account, password, 1, into(box));
        return await(box);
    }

    @Test
    public void signInThenHotGames() throws Exception {
        IxsazaResult<?> result = login("13800000001", "123456");
        assertEquals(IxsazaCode.OK, result.getCode());
        User user = (User) result.getBody();
        assertEquals(1, user.getId());
        assertEquals("游戏达人", user.getNickname());

        IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().getHotGames(into(box));
        List<?> games = (List<?>) await(box).getBody();
        assertFalse(games.isEmpty());
        assertEquals("王者荣耀", ((Game) games.get(0)).getName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        IxsazaResult<?> wrong = login("13800000001", "wrong");
        assertNotEquals(IxsazaCode.OK, wrong.getCode());
        assertEquals("密码错误", wrong.getMessage());

        IxsazaResult<?> empty = login("13800000001", "");
        assertNotEquals(IxsazaCode.OK, empty.getCode());
        assertEquals("账号和密码不能为空", empty.getMessage());
    }
}
