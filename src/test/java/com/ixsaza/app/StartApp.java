package com.ixsaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.view.activity.AppStartTest;
import com.ixsaza.app.view.custom.HighLightLayout;
import com.ixsaza.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app as its host runs it (README, "Start"): the stand-in servers up, a user signed in on an
 * earlier run, the launcher activity, the splash on to MainActivity, and a screenshot of each tab
 * in target/. Not a test of the suite: run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int[] TABS = {R.id.main_tab_home_rb, R.id.main_tab_status_rb, R.id.main_tab_discovery_rb, R.id.main_tab_me_rb};
    private static final String[] NAMES = {"home", "status", "discovery", "me"};

    @Test
    public void start() throws Exception {
        StandInServer.start();
        AppStartTest.saveSignedInUser(RuntimeEnvironment.getApplication());
        // on that earlier run the user sent a flower to a video: a status of the feed
        final boolean[] sent = new boolean[1];
        IxsazaAPIHttpImpl.getInstance().sendFollowerVideo(1, 3, new IxsazaResultListner() {
            public void callBack(IxsazaResult<?> result) {
                sent[0] = true;
            }

            public void exception(Exception e) {
                sent[0] = true;
            }
        });
        AppStartTest.waitUntil(() -> sent[0]);
        Activity main = AppStartTest.launch();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab_rg);
        for (int i = 0; i < TABS.length; i++) {
            main.findViewById(TABS[i]).performClick();
            settle(main);
            RadioButton checked = (RadioButton) main.findViewById(tabs.getCheckedRadioButtonId());
            System.out.println("[start] on screen: " + main.getClass().getSimpleName() + ", tab " + checked.getText());
            File png = new File("target/start-" + (i + 1) + "-" + NAMES[i] + ".png");
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("[start] screenshot: " + png.getAbsolutePath());
        }
    }

    /** Lets the server's answers and the images arrive (3 s), taking away the first-run guide as a user would. */
    private static void settle(Activity activity) throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            for (int j = decor.getChildCount() - 1; j >= 0; j--) {
                if (decor.getChildAt(j) instanceof HighLightLayout) {
                    decor.getChildAt(j).performClick();
                }
            }
        }
    }
}
