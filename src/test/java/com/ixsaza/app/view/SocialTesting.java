package com.ixsaza.app.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;

import java.util.concurrent.Callable;

/** Waits and look-ups shared by the games and users screen tests. */
public final class SocialTesting {

    private static int sPhone = (int) (System.nanoTime() % 1000000);

    private SocialTesting() {
    }

    /** Idles the main looper (where Ion and the image loader deliver) until the condition holds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out: " + what + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    public static IxsazaResult<?> call(Callable<IxsazaResultListner> request, final IxsazaResult<?>[] box) throws Exception {
        request.call();
        until("server answer", new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        return box[0];
    }

    public static IxsazaResultListner into(final IxsazaResult<?>[] box) {
        return new IxsazaResultListner() {
            public void callBack(IxsazaResult<?> result) {
                box[0] = result;
            }

            public void exception(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /** Registers a new user on the stand-in server and signs the app in as that user. */
    public static User signUp(Context context) throws Exception {
        final String phone = "139" + String.format("%08d", ++sPhone % 100000000);
        final IxsazaResult<?>[] box = new IxsazaResult<?>[1];
        IxsazaAPIHttpImpl.getInstance().userRegister("phone", phone, "123456", 1, into(box));
        until("register", new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        box[0] = null;
        IxsazaAPIHttpImpl.getInstance().userLogin(phone, "123456", 1, into(box));
        until("login", new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        User user = (User) box[0].getBody();
        assertNotNull(box[0].getMessage(), user);
        Preference.saveUser(context, Preference.USER_TYPE_OOLA, user);
        return user;
    }

    /** The first view under root showing exactly this text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Waits until the view under root shows the text, and returns it. */
    public static View await(final View root, final String text) throws Exception {
        until("text " + text, new Callable<Boolean>() {
            public Boolean call() {
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 4000);
                return find(root, text) != null;
            }
        });
        return find(root, text);
    }

    /** Clicks the row of an adapter view holding the view with this text. */
    public static void clickRow(AdapterView<?> list, String text) throws Exception {
        View v = await(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        int position = list.getPositionForView(v);
        assertTrue(position >= 0);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }
}
