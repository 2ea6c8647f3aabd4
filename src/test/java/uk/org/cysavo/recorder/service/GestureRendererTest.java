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
}
