package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureRendererTest {

    private static class RecordingCanvas extends Canvas {
        final List<String> circles = new ArrayList<String>();

        RecordingCanvas() {
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            circles.add((int) x + "," + (int) y + "/" + (int) radius);
        }
    }

    private final GestureRenderer renderer = new GestureRenderer(RuntimeEnvironment.getApplication(),
            new EventReader(null, null, 0) {
                @Override public int getLimitX() { return 100; }
                @Override public int getLimitY() { return 100; }
            });

    @Test
    public void liveTouchesAreDrawnAndExpiredOnesDropped() {
        long now = System.currentTimeMillis();
        renderer.newTouch(new Touch(10, 10, false, now - 5000, 1));
        renderer.newTouch(new Touch(50, 60, false, now, 2));
        RecordingCanvas canvas = new RecordingCanvas();
        renderer.render(canvas, Surface.ROTATION_0, 100, 100);
        assertEquals("[50,60/40]", canvas.circles.toString());
        renderer.render(canvas, Surface.ROTATION_0, 100, 100);
        assertTrue(renderer.needsPaint());
    }

    @Test
    public void aLongerFadeTimeKeepsAnOlderTouch() {
        renderer.setGestureFadeMs(3000);
        renderer.newTouch(new Touch(10, 10, false, System.currentTimeMillis() - 2000, 1));
        RecordingCanvas canvas = new RecordingCanvas();
        renderer.render(canvas, Surface.ROTATION_0, 100, 100);
        assertEquals("[10,10/40]", canvas.circles.toString());
    }

    @Test
    public void expiredQueuesStopPaintingAfterTwoIdleRenders() {
        renderer.newTouch(new Touch(10, 10, false, System.currentTimeMillis() - 5000, 1));
        assertTrue(renderer.needsPaint());
        RecordingCanvas canvas = new RecordingCanvas();
        renderer.render(canvas, Surface.ROTATION_0, 100, 100);
        assertTrue(renderer.needsPaint());
        renderer.render(canvas, Surface.ROTATION_0, 100, 100);
        assertFalse(renderer.needsPaint());
        assertEquals("[]", canvas.circles.toString());
    }

    @Test
    public void movesAreCutIntoSegmentsByDistance() {
        long now = System.currentTimeMillis();
        renderer.setGestureMoveStrokeWidth(0);
        renderer.setGestureMoveJointRadius(3);
        renderer.setGestureSegmentDistance(25);
        renderer.newMove(new Touch(0, 0, false, now, 1), new Touch(30, 40, false, now, 1));
        RecordingCanvas canvas = new RecordingCanvas();
        renderer.render(canvas, Surface.ROTATION_0, 100, 100);
        assertEquals("[0,0/3, 10,14/3, 10,14/3, 21,28/3, 21,28/3, 30,40/3]", canvas.circles.toString());
    }

    @Test
    public void paintServerServesTheNextClientAfterAClientErrorAndStopsOnQuit() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PaintServ server = new PaintServ(renderer, port);
        Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
        Socket first = null;
        for (int i = 0; i < 50 && first == null; i++) {
            try {
                first = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        // A reset connection makes the server's read fail
        first.setSoLinger(true, 0);
        first.close();

        try (Socket second = new Socket("127.0.0.1", port)) {
            second.setSoTimeout(2000);
            second.getOutputStream().write("10 10\n".getBytes());
            InputStream in = second.getInputStream();
            assertEquals(15, in.read());
            assertEquals(0, in.read());
            server.quit();
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }
}
