package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventReaderTest {

    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    private final AppService app = new AppService() {
        public void logError(String errorText) {}
        public long now() { return 7; }
        public void postStatus(String status, String text, boolean errorStop) { seen.add("status " + status + " " + errorStop); }
    };

    private final EventReader.EventReaderListener listener = new EventReader.EventReaderListener() {
        public void newTouch(Touch t) { seen.add("touch " + t); }
        public void newEvent(EventReader.Event e) { seen.add("event " + e); }
        public void updateOrientation() {}
        public void newMove(Touch a, Touch b) { seen.add("move " + a + " " + b); }
    };

    @Test
    public void linesFromTheInputServerBecomeTouchesMovesAndKeys() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            EventReader reader = new EventReader(app, "k3y", server.getLocalPort());
            reader.addListener(listener);
            Thread thread = new Thread(reader);
            thread.start();
            Socket s = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            assertEquals("AUTH k3y", in.readLine());
            OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream());
            out.write("0003 MINX 00000010\n0003 MAXX 00000447\n0003 MINY 00000000\n0003 MAXY 00000780\n"
                    + "0003 0039 00000005\n0003 0035 00000074\n0003 0036 000000c8\n0000 0000 00000000\n"
                    + "0003 0035 0000007e\n0000 0000 00000000\n"
                    + "0003 0039 ffffffff\n0000 0000 00000000\n"
                    + "0001 0073 00000001\n0001 0073 00000000\n0001 0074 00000001\n");
            out.flush();
            for (int i = 0; i < 100 && seen.size() < 5; i++)
                Thread.sleep(20);
            reader.quit();
            assertEquals("EXIT", in.readLine());
            thread.join(1000);
            assertEquals(0x437, reader.getLimitX());
            assertEquals("[touch (5:100, 200 @ 7 / false), "
                    + "move (5:100, 200 @ 7 / false) (5:110, 200 @ 7 / false), "
                    + "touch (5:110, 200 @ 7 / true), "
                    + "event <EVENT_VOLUME_UP @ 7>, event <EVENT_POWER @ 7>]", seen.toString());
        }
    }

    @Test
    public void noInputServerStopsWithAnError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new EventReader(app, "k3y", port).run();
        assertEquals("[status Unable to contact input server true]", seen.toString());
    }
}
