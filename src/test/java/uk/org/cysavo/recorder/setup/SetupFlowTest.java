package uk.org.cysavo.recorder.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.ixsaza.app.util.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import uk.org.cysavo.recorder.control.R;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    @Before
    public void copyResources() {
        Resources.copy();
    }

    private static void setUsbDebug(int on) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, on);
    }

    @Test
    public void welcomeThenDebugThenUtilOnceUsbDebuggingIsOn() {
        setUsbDebug(0);
        SetupWelcomeActivity welcome = Robolectric.setupActivity(SetupWelcomeActivity.class);
        welcome.findViewById(R.id.ok).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), next.getComponent().getClassName());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, next).setup().get();
        debug.findViewById(R.id.debug_button_next).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(debug).getNextStartedActivity().getAction());
        Intent service = shadowOf(debug).getNextStartedService();
        assertEquals(SetupService.class.getName(), service.getComponent().getClassName());
        assertEquals(SetupService.ACTION_DEBUG, service.getAction());

        setUsbDebug(1);
        DebugActivity again = Robolectric.setupActivity(DebugActivity.class);
        assertEquals(UtilActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void setupServiceOpensUtilWhenUsbDebuggingTurnsOn() throws Exception {
        setUsbDebug(0);
        SetupService service = Robolectric.buildService(SetupService.class,
                new Intent(SetupService.ACTION_DEBUG)).create().startCommand(0, 1).get();
        Thread.sleep(1200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        setUsbDebug(1);
        assertEquals(UtilActivity.class.getName(), awaitActivity());
        service.onDestroy();
    }

    private static String awaitActivity() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 30 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void setupServiceStartedAgainPollsAgain() throws Exception {
        setUsbDebug(1);
        ServiceController<SetupService> controller = Robolectric.buildService(SetupService.class,
                new Intent(SetupService.ACTION_DEBUG)).create().startCommand(0, 1);
        assertEquals(UtilActivity.class.getName(), awaitActivity());
        setUsbDebug(0);
        Thread.sleep(1200);
        controller.startCommand(0, 2);
        setUsbDebug(1);
        String util = awaitActivity();
        controller.get().onDestroy();
        assertEquals(UtilActivity.class.getName(), util);
    }

    @Test
    public void utilShowsDisconnectOnceInstalledAndPortsAnswer() throws Exception {
        UtilActivity util = Robolectric.setupActivity(UtilActivity.class);
        util.findViewById(R.id.ok).performClick();
        assertNull(util.findViewById(R.id.ok));
        File files = util.getFilesDir();
        assertTrue(new File(files, ".key").createNewFile());
        assertTrue(new File(files, "audioserv").createNewFile());
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket video = new ServerSocket(7942, 8, local); ServerSocket input = new ServerSocket(7944, 8, local)) {
            Button ok = null;
            for (int i = 0; i < 30 && ok == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                ok = (Button) util.findViewById(R.id.ok);
            }
            assertEquals(util.getString(com.ixsaza.app.R.string.recorder_done), ok.getText().toString());
            ok.performClick();
            assertTrue(util.isFinishing());
        }
    }
}
