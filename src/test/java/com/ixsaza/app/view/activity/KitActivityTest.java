package com.ixsaza.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ixsaza.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import uk.org.cysavo.recorder.setup.SetupWelcomeActivity;

/** KitActivity's controls follow the recorder Controller's state. */
@RunWith(RobolectricTestRunner.class)
public class KitActivityTest {

    private static final String A = "uk.org.cysavo.recorder.action.";

    private static Intent next(ShadowActivity shadow, boolean service, String match) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = service ? shadow.getNextStartedService() : shadow.getNextStartedActivity()) != null) {
                String got = service ? intent.getAction() : intent.getComponent().getClassName();
                if (match.equals(got)) return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void reply(Intent request, Bundle data) throws Exception {
        Message msg = Message.obtain();
        msg.setData(data);
        ((Messenger) request.getParcelableExtra(A + "EXTRA_MESSENGER")).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notSetUpOpensTheSetupFlowWithControlsOff() throws Exception {
        KitActivity kit = Robolectric.setupActivity(KitActivity.class);
        assertNotNull(next(shadowOf(kit), false, SetupWelcomeActivity.class.getName()));
        assertFalse(kit.findViewById(R.id.start).isEnabled());
        assertFalse(kit.findViewById(R.id.listen).isEnabled());
        assertTrue(kit.findViewById(R.id.abort).isEnabled());
    }

    @Test
    public void readyControllerEnablesControlsAndStartRecords() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, ".key").createNewFile();
        new File(files, "audioserv").createNewFile();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket video = new ServerSocket(7942, 8, local); ServerSocket input = new ServerSocket(7944, 8, local)) {
            KitActivity kit = Robolectric.setupActivity(KitActivity.class);
            ShadowActivity shadow = shadowOf(kit);
            Bundle version = new Bundle();
            version.putInt("VERSION", 3);
            reply(next(shadow, true, A + "ACTION_VERSION"), version);
            Bundle swap = new Bundle();
            swap.putBoolean("SWAP", false);
            reply(next(shadow, true, A + "ACTION_TEST"), swap);

            assertTrue(kit.findViewById(R.id.start).isEnabled());
            assertTrue(kit.findViewById(R.id.scale).isEnabled());
            kit.findViewById(R.id.start).performClick();
            Intent record = next(shadow, true, A + "ACTION_RECORD");
            assertTrue(record.getStringExtra(A + "EXTRA_FILENAME"), record.getStringExtra(A + "EXTRA_FILENAME").startsWith("/sdcard/Oola/Video/"));
            assertEquals("SCALE_HALF", record.getStringExtra(A + "EXTRA_VIDEO_SCALE"));
        }
    }
}
