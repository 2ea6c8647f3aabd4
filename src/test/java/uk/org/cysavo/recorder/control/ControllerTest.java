package uk.org.cysavo.recorder.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ixsaza.app.service.KitService;
import com.ixsaza.app.util.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private Activity activity;
    private Controller controller;
    private ShadowActivity shadow;
    private final List<String> calls = new ArrayList<String>();
    private final Client client = new Client() {
        public void notifyReady() { calls.add("ready"); }
        public void notifyInProgress() { calls.add("progress"); }
        public void notifyComplete() { calls.add("complete"); }
        public void notifyNeedsActivation() { calls.add("activate"); }
        public void notifyTick(String t) { calls.add("tick " + t); }
        public void notifyError(String e) { calls.add("error " + e); }
        public void notifyAudioPeak(float p) { calls.add("peak " + p); }
    };

    @Before
    public void setUp() {
        Resources.copy();
        activity = Robolectric.setupActivity(Activity.class);
        shadow = shadowOf(activity);
    }

    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 50 && !calls.contains(call); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls + " lacks " + call, calls.contains(call));
    }

    private Intent nextService(String action) {
        Intent intent = shadow.getNextStartedService();
        while (intent != null && !action.equals(intent.getAction()))
            intent = shadow.getNextStartedService();
        return intent;
    }

    private static void reply(Intent request, Bundle data) throws Exception {
        Message msg = Message.obtain();
        msg.setData(data);
        ((Messenger) request.getParcelableExtra("uk.org.cysavo.recorder.action.EXTRA_MESSENGER")).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle bundle(String key, int version, boolean swap) {
        Bundle data = new Bundle();
        if (key.equals("SWAP"))
            data.putBoolean(key, swap);
        else
            data.putInt(key, version);
        return data;
    }

    /** Installed, with both ports up: the controller asks the service for its version. */
    private Intent askVersion() throws Exception {
        File files = activity.getFilesDir();
        new File(files, ".key").createNewFile();
        new File(files, "audioserv").createNewFile();
        controller = new Controller(activity, client, KitService.class);
        Intent version = null;
        for (int i = 0; i < 50 && version == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            version = nextService("uk.org.cysavo.recorder.action.ACTION_VERSION");
        }
        assertEquals(KitService.class.getName(), version.getComponent().getClassName());
        return version;
    }

    @Test
    public void notInstalledAsksForActivation() throws Exception {
        new Controller(activity, client, KitService.class);
        waitFor("activate");
        assertNull(nextService("uk.org.cysavo.recorder.action.ACTION_VERSION"));
    }

    @Test
    public void versionAndSwapTestMakeItReadyAndAutoModePicksFromTheMask() throws Exception {
        String name = "modes-" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName
                + "-" + Build.VERSION.SDK_INT;
        // RGB swap, clamp, and modes 1, 3 and 5
        activity.getSharedPreferences(name, 0).edit().putBoolean("done", true).putInt("result", 0x32A).commit();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket video = new ServerSocket(7942, 8, local); ServerSocket input = new ServerSocket(7944, 8, local)) {
            reply(askVersion(), bundle("VERSION", 3, false));
            Intent test = nextService("uk.org.cysavo.recorder.action.ACTION_TEST");
            assertEquals("Swap", test.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_TEST"));
            assertTrue(calls.isEmpty());
            reply(test, bundle("SWAP", 0, false));
            assertEquals("[ready]", calls.toString());

            controller.setVideoMode(Controller.VideoMode.VIDEO_MODE_HW_AUTO).setVideoOutput("/sdcard/a.mp4").startCapture();
            Intent record = nextService("uk.org.cysavo.recorder.action.ACTION_RECORD");
            assertEquals(1, record.getIntExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE", -1));
            assertEquals("HARDWARE_YES", record.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_HARDWARE"));
            assertTrue(record.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_CLAMP_MODE", false));
            assertEquals(false, record.getBooleanExtra("uk.org.cysavo.recorder.action.EXTRA_RGB_SWAP", true));
            assertEquals("SCALE_HALF", record.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_SCALE"));

            controller.setVideoMode(Controller.VideoMode.VIDEO_MODE_HW_YUV_AUTO).startCapture();
            assertEquals(5, nextService("uk.org.cysavo.recorder.action.ACTION_RECORD")
                    .getIntExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE", -1));
        }
    }

    @Test
    public void badVersionShutsDownAndAsksForActivation() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket video = new ServerSocket(7942, 8, local); ServerSocket input = new ServerSocket(7944, 8, local)) {
            reply(askVersion(), bundle("VERSION", 0, false));
            waitFor("activate");
            assertNull(nextService("uk.org.cysavo.recorder.action.ACTION_TEST"));
        }
    }

    @Test
    public void swapReplyAfterCloseIsDropped() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket video = new ServerSocket(7942, 8, local); ServerSocket input = new ServerSocket(7944, 8, local)) {
            reply(askVersion(), bundle("VERSION", 3, false));
            Intent test = nextService("uk.org.cysavo.recorder.action.ACTION_TEST");
            controller.close();
            reply(test, bundle("SWAP", 0, false));
            assertTrue(calls.isEmpty());
        }
    }

    @Test
    public void withoutModesAutoFallsBackToSoftwareAndSpecificModesFail() throws Exception {
        controller = new Controller(activity, client, KitService.class);
        waitFor("activate");
        controller.setVideoMode(Controller.VideoMode.VIDEO_MODE_HW_AUTO).startCapture();
        Intent record = nextService("uk.org.cysavo.recorder.action.ACTION_RECORD");
        assertEquals(0, record.getIntExtra("uk.org.cysavo.recorder.action.EXTRA_VIDEO_MODE", -1));
        assertEquals("HARDWARE_NO", record.getStringExtra("uk.org.cysavo.recorder.action.EXTRA_HARDWARE"));

        controller.setVideoMode(Controller.VideoMode.VIDEO_MODE_HW_YUV_NV12).startCapture();
        assertTrue(calls.contains("error No NV12 mode"));
        assertNull(nextService("uk.org.cysavo.recorder.action.ACTION_RECORD"));
    }

    @Test
    public void broadcastsReachTheClientAndProgressAndCompletionOncePerCapture() throws Exception {
        controller = new Controller(activity, client, KitService.class);
        waitFor("activate");
        calls.clear();
        String a = "uk.org.cysavo.recorder.action.";
        Intent tick = new Intent(a + "BROADCAST_TICK").putExtra(a + "EXTRA_RECORDING", true).putExtra(a + "EXTRA_TIME", "00:01");
        activity.sendBroadcast(tick);
        activity.sendBroadcast(tick);
        activity.sendBroadcast(new Intent(a + "BROADCAST_PEAK").putExtra(a + "EXTRA_PEAK", 0.5f).putExtra(a + "EXTRA_COMPLETE", true));
        activity.sendBroadcast(new Intent(a + "BROADCAST_UPDATE").putExtra(a + "EXTRA_STATUS", "minor"));
        activity.sendBroadcast(new Intent(a + "BROADCAST_UPDATE").putExtra(a + "EXTRA_STATUS", "lost").putExtra(a + "EXTRA_FATAL", true)
                .putExtra(a + "EXTRA_COMPLETE", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[progress, tick 00:01, tick 00:01, peak 0.5, complete, error lost]", calls.toString());

        calls.clear();
        controller.setVideoMode(Controller.VideoMode.VIDEO_MODE_SW).startCapture();
        activity.sendBroadcast(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[progress, tick 00:01]", calls.toString());
    }
}
