/*
 * Turns touches, moves and input events reported by an EventReader into a fading gesture overlay
 * drawn on a Canvas. The callbacks newTouch, newMove and newEvent queue timestamped items under
 * the object lock and call dirty, which raises a repaint counter and notifies the optional
 * listener. render holds the same lock. It maps reader coordinates onto the surface for the given
 * rotation, draws the queued items, drops those older than mFadeMs, and then paints screen-space
 * extras: a count, an overlay bitmap, a coloured top strip and a border test pattern. Size setters
 * pass their values through density scaling once, at the time they are called.
 */
package uk.org.cysavo.recorder.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayDeque;
import java.util.Iterator;

import uk.org.cysavo.recorder.RecorderDefs;

public class GestureRenderer implements RecorderDefs, EventReader.EventReaderListener {
    private EventReader mReader;
    private final Context mContext;
    private int mDensity;
    private boolean mDensityScale;
    private int mFadeMs;
    /**
     * Touches in arrival order. render removes expired ones from the head, so it expects them to
     * be added oldest first.
     */
    private final ArrayDeque<Touch> mTouches = new ArrayDeque<Touch>();
    /**
     * Parallel to mMovesTo: the Nth entry of each queue forms one segment, so both are always
     * added to and popped together and stay the same length.
     */
    private final ArrayDeque<Touch> mMovesFrom = new ArrayDeque<Touch>();
    private final ArrayDeque<Touch> mMovesTo = new ArrayDeque<Touch>();
    /**
     * Events are never drawn. The newest one still inside the fade window only stops render from
     * counting down mPaintingNeeded.
     */
    private final ArrayDeque<EventReader.Event> mEvents = new ArrayDeque<EventReader.Event>();
    private final Paint mGesturePaint;
    private int mMaxAlpha;
    private boolean mTouchFade;
    private int mSegmentDistance;
    private int mMoveJointRadius;
    private int mMoveStrokeWidth;
    private int mTouchDownStrokeWidth;
    private int mTouchUpStrokeWidth;
    private int mTouchDownBaseRadius;
    private int mTouchUpBaseRadius;
    private int mTouchDownExpandRadius;
    private int mTouchUpExpandRadius;
    private boolean mMoveShrink;
    private boolean mHeadAsTouch;
    private boolean mTouchDownFill;
    private boolean mTouchUpFill;
    private int mCount;
    /**
     * dirty sets this to 2, and render lowers it only when no touch, move or live event remains.
     * So two renders with nothing left (2, then 1, then 0) are needed before needsPaint turns
     * false.
     */
    private int mPaintingNeeded;
    private int mTopStripHeight;
    private int mTopStripColourIndex;
    private boolean mTestPattern;
    private Bitmap mOverlay;
    private GestureRendererListener mListener;

    /**
     * DST_ATOP takes the alpha of the new shape and keeps existing colour where the shape overlaps
     * earlier drawing, so overlapping gestures don't build up opacity.
     */
    private final PorterDuffXfermode atop = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
    /**
     * DST_OVER draws the new source behind what is already on the canvas.
     */
    private final PorterDuffXfermode over = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    /**
     * These defaults are stored unscaled; only values passed later through the size setters go
     * through scale. The densityDpi read below only matters once mDensityScale is turned on.
     */
    public GestureRenderer(Context c, EventReader r) {
        mContext = c;
        mDensity = DisplayMetrics.DENSITY_MEDIUM;
        mDensityScale = false;
        mMaxAlpha = 128;
        mTouchFade = true;
        mFadeMs = 1000;
        mMoveJointRadius = 40;
        mMoveStrokeWidth = 80;
        mTouchDownStrokeWidth = 2;
        mTouchUpStrokeWidth = 2;
        mTouchDownBaseRadius = 40;
        mTouchUpBaseRadius = 40;
        mTouchDownExpandRadius = 0;
        mTouchUpExpandRadius = 0;
        mTouchDownFill = true;
        mTouchUpFill = true;
        mTopStripHeight = 4;

        // read the display density
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mDensity = metrics.densityDpi;

        mReader = r;
        mGesturePaint = new Paint();
        mGesturePaint.setAntiAlias(true);
        // CENTER alignment makes the x given to drawText the middle of the count text.
        mGesturePaint.setTextAlign(Paint.Align.CENTER);
    }

    // Scale a pixel value according to the current device density. If mDensityScale is false, just return the value.
    private int scale(int value) {
        // Low and medium densities keep the value, high multiplies it by 1.5 and any other density
        // doubles it. For example, 40 becomes 60 at high density and 80 above it, and 41 at high
        // gives 61 after truncation.
        if (mDensityScale) {
            if (mDensity == DisplayMetrics.DENSITY_LOW || mDensity == DisplayMetrics.DENSITY_MEDIUM)
                return value;
            else if (mDensity == DisplayMetrics.DENSITY_HIGH)
                return (int)((float)value * 1.5f);
            else
                return value * 2;
        } else
            return value;
    }

    private Bitmap loadBitmap(Context c, Bitmap previous, int resId) {
        if (previous != null)
            previous.recycle();
        Bitmap source = BitmapFactory.decodeResource(c.getResources(), resId);
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        mGesturePaint.setAlpha(255);
        mGesturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawPaint(mGesturePaint);
        mGesturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(source, 0.0f, 0.0f, mGesturePaint);
        return result;
    }

    /**
     * This setter and the other screen-space setters call dirty, so the change is painted even
     * when no gesture is active.
     */
    public void setOverlay(Bitmap overlay) {
        mOverlay = overlay;
        dirty();
    }

    public void setTopStrip(int strip) {
        mTopStripColourIndex = strip;
        dirty();
    }

    public void clearOverlay() {
        mOverlay = null;
        dirty();
    }

    /**
     * Zero or a negative count hides the number.
     */
    public void setCount(int count) {
        mCount = count;
        dirty();
    }

    interface GestureRendererListener {
        public void notifyNeedsPaint();
    }

    public void setListener(GestureRendererListener listener) {
        mListener = listener;
    }

    /**
     * Called from both synchronized queue methods and unsynchronized setters; the listener runs on
     * the caller's thread.
     */
    private void dirty() {
        mPaintingNeeded = 2;
        if (mListener != null)
            mListener.notifyNeedsPaint();
    }

    /**
     * Shares the lock with render, so render's iterators never see a queue change in mid-pass.
     */
    public synchronized void newTouch(Touch t) {
        mTouches.add(t);
        dirty();
    }

    public synchronized void newMove(Touch from, Touch to) {
        // A positive mSegmentDistance cuts the move into pieces of that much Manhattan distance,
        // with interpolated position and time so the pieces fade in turn. For example, (0,0) to
        // (30,40) with 25 has a total of 70: cuts at 25/70 and 50/70 give (10,14) and (21,28),
        // then 75 ≥ 70 ends at (30,40), giving three segments.
        if (mSegmentDistance > 0) {
            int distance = Math.abs(to.x - from.x) + Math.abs(to.y - from.y);
            Touch newFrom = from;
            int position = 0;
            Touch newTo;
            do {
                position += mSegmentDistance;
                double fraction = (double)position / (double)distance;
                newTo = new Touch((int)(((double)from.x * (1.0 - fraction) + (double)to.x * fraction)),
                        (int)(((double)from.y * (1.0 - fraction) + (double)to.y * fraction)),
                        false,
                        (long)((double)from.when * (1.0 - fraction) + (double)to.when * fraction),
                        from.id);
                // The last step may overshoot, so it snaps to the real end point. A zero-length
                // move reaches this on the first pass and queues one segment from the start to the
                // end.
                if (position >= distance)
                    newTo = to;
                mMovesFrom.add(newFrom);
                mMovesTo.add(newTo);
                newFrom = newTo;
            } while (position < distance);
        } else {
            // Zero or a negative segment distance queues the move as a single segment.
            mMovesFrom.add(from);
            mMovesTo.add(to);
        }
        dirty();
    }

    public synchronized void newEvent(EventReader.Event e) {
        mEvents.add(e);
        dirty();
    }

    public boolean needsPaint() {
        return mPaintingNeeded > 0;
    }

    /**
     * Draws three gesture passes inside the reader-coordinate transform (down touches, moves, up
     * touches), then restores the canvas and draws the screen-space extras. Each call both draws
     * and prunes against the current clock.
     */
    public synchronized void render(Canvas c, int rotation, int w, int h) {
        Paint.Style touchDown;
        Paint.Style touchUp;
        Touch lastMove;

        // set up rotation and scaling
        c.save();
        // Reader coordinates span 0..X by 0..Y from these limits, and each rotation case maps that
        // box onto the w×h surface. ROTATION_0 only scales: limits of 1080×1920 on a 540×960
        // surface give 0.5 each way.
        int xlimit = mReader.getLimitX();
        int ylimit = mReader.getLimitY();
        switch (rotation) {
            case Surface.ROTATION_0:
                c.scale((float)w / (float)xlimit, (float)h / (float)ylimit);
                break;
            // Traced through, reader (x,y) lands at (y·w/Y, h − x·h/X), so (0,0) goes to the
            // bottom-left corner and (X,Y) to the top-right.
            case Surface.ROTATION_90:
                c.rotate(90.0f);
                c.translate(h, 0.0f);
                c.scale(-(float)h / (float)xlimit, -(float)w / (float)ylimit);
                break;
            // Maps (x,y) to (w − x·w/X, h − y·h/Y), putting the origin at the bottom-right corner.
            case Surface.ROTATION_180:
                c.translate(w, h);
                c.scale(-(float)w / (float)xlimit, -(float)h / (float)ylimit);
                break;
            // Maps (x,y) to (w − y·w/Y, x·h/X), putting the origin at the top-right corner. A
            // rotation outside these four cases leaves the canvas untransformed.
            case Surface.ROTATION_270:
                c.rotate(270.0f);
                c.translate(0.0f, w);
                c.scale(-(float)h / (float)xlimit, -(float)w / (float)ylimit);
                break;
        }

        // gesture alpha fades with the same time for both touches and moves
        long now = System.currentTimeMillis();
        mGesturePaint.setXfermode(atop);
        mGesturePaint.setStyle(Paint.Style.FILL);
        mGesturePaint.setStrokeWidth(mMoveStrokeWidth);
        mGesturePaint.setStrokeJoin(Paint.Join.MITER);
        // Fill with a positive stroke width gives FILL_AND_STROKE, fill with zero or a negative
        // width gives FILL, and no fill gives STROKE. The up style follows the same rule.
        if (mTouchDownFill)
            if (mTouchDownStrokeWidth > 0)
                touchDown = Paint.Style.FILL_AND_STROKE;
            else
                touchDown = Paint.Style.FILL;
        else
            touchDown = Paint.Style.STROKE;
        if (mTouchUpFill)
            if (mTouchUpStrokeWidth > 0)
                touchUp = Paint.Style.FILL_AND_STROKE;
            else
                touchUp = Paint.Style.FILL;
        else
            touchUp = Paint.Style.STROKE;

        // draw touches that haven't expired
        int pop = 0;
        Iterator<Touch> touchIterator = mTouches.iterator();
        while (touchIterator.hasNext()) {
            Touch currentTouch = touchIterator.next();
            int elapsedMs = (int)(now - currentTouch.when);
            // Touches older than mFadeMs or dated in the future count as expired, and that many
            // are later popped from the head.
            if (elapsedMs < 0 || elapsedMs > mFadeMs)
                pop++;
            else {
                // Up touches still count toward expiry above, but they are drawn in the up pass
                // after the moves.
                if (currentTouch.up)
                    continue;

                // fade the gestures
                float levelMax = (float)(mFadeMs - elapsedMs) / (float)mFadeMs;
                float levelExpand = (float)elapsedMs / (float)mFadeMs;
                if (mTouchFade)
                    mGesturePaint.setAlpha((int)((float)mMaxAlpha * levelMax));
                else
                    mGesturePaint.setAlpha(mMaxAlpha);
                float diameter = (float)mTouchDownBaseRadius + (float)mTouchDownExpandRadius * levelExpand;
                mGesturePaint.setStyle(touchDown);
                // Negative widths are clamped to 0 here; only the up pass gives a negative width a
                // meaning.
                mGesturePaint.setStrokeWidth(Math.max(0, mTouchDownStrokeWidth));
                c.drawCircle(currentTouch.x, currentTouch.y, diameter, mGesturePaint);
            }
        }

        // pop expired touches
        while (pop-- > 0)
            mTouches.pop();

        // reset the paint
        mGesturePaint.setStyle(Paint.Style.FILL);
        // Restored because the down pass changed the stroke width that drawLine uses for the line
        // thickness.
        mGesturePaint.setStrokeWidth(mMoveStrokeWidth);

        // fade moves that haven't expired
        pop = 0;
        lastMove = null;
        Iterator<Touch> moveToIterator = mMovesTo.iterator();
        for (Iterator<Touch> moveFromIterator = mMovesFrom.iterator(); moveFromIterator.hasNext();) {
            Touch fromTouch = moveFromIterator.next();
            Touch toTouch = moveToIterator.next();
            // Age is measured from the segment's start, so a chain of pieces fades from its oldest
            // piece forward.
            int elapsedMs = (int)(now - fromTouch.when);
            if (elapsedMs > mFadeMs)
                pop++;
            else {
                float level = (float)(mFadeMs - elapsedMs) / (float)mFadeMs;
                float radius = (float)mMoveJointRadius;
                // With shrink on, line width and joint radius fall by the same level as alpha and
                // reach 0 at expiry.
                if (mMoveShrink) {
                    mGesturePaint.setStrokeWidth((float)mMoveStrokeWidth * level);
                    radius = (float)mMoveJointRadius * level;
                }
                mGesturePaint.setAlpha((int)((float)mMaxAlpha * level));
                if (mMoveStrokeWidth > 0)
                    c.drawLine(fromTouch.x, fromTouch.y, toTouch.x, toTouch.y, mGesturePaint);
                if (mMoveJointRadius > 0) {
                    c.drawCircle(fromTouch.x, fromTouch.y, radius, mGesturePaint);
                    c.drawCircle(toTouch.x, toTouch.y, radius, mGesturePaint);
                }
                // Ends holding the end point of the last live segment, the head of the newest
                // move.
                if (mHeadAsTouch)
                    lastMove = toTouch;
            }
        }

        // pop expired moves
        while (pop-- > 0) {
            // Popping both queues together keeps their entries paired.
            mMovesFrom.pop();
            mMovesTo.pop();
        }

        mGesturePaint.setAlpha(mMaxAlpha);

        // move the last move to the touch set for drawing as a Move Up
        if (lastMove != null)
            mTouches.add(lastMove);

        // draw the Move Up touches
        mGesturePaint.setStyle(touchUp);
        mGesturePaint.setStrokeWidth(Math.max(0, mTouchUpStrokeWidth));
        // The head was appended so this pass draws it in the up style. It is matched by identity
        // below and removed from the tail afterwards, leaving mTouches as it was.
        touchIterator = mTouches.iterator();
        while (touchIterator.hasNext()) {
            Touch currentTouch = touchIterator.next();
            int elapsedMs = (int)(now - currentTouch.when);
            float levelMax = (float)(mFadeMs - elapsedMs) / (float)mFadeMs;
            float levelExpand = (float)elapsedMs / (float)mFadeMs;
            if (!currentTouch.up && currentTouch != lastMove)
                continue;

            // draw the Up touch
            if (mTouchFade)
                mGesturePaint.setAlpha((int)((float)mMaxAlpha * levelMax));
            else
                mGesturePaint.setAlpha(mMaxAlpha);
            float diameter = (float)mTouchUpBaseRadius + (float)mTouchUpExpandRadius * levelExpand;
            c.drawCircle(currentTouch.x, currentTouch.y, diameter, mGesturePaint);

            // a negative stroke width erases a ring along the edge of the circle
            if (mTouchUpStrokeWidth < 0) {
                // Erases a ring -mTouchUpStrokeWidth wide centred on the circle's edge. The
                // xfermode and style are then restored, and a width of 0 matches the clamped width
                // set before the loop.
                mGesturePaint.setXfermode(clear);
                mGesturePaint.setStyle(Paint.Style.STROKE);
                mGesturePaint.setStrokeWidth(-mTouchUpStrokeWidth);
                c.drawCircle(currentTouch.x, currentTouch.y, diameter, mGesturePaint);
                mGesturePaint.setXfermode(atop);
                mGesturePaint.setStyle(touchUp);
                mGesturePaint.setStrokeWidth(0.0f);
            }
        }

        // remove the last move back from the touch set
        if (lastMove != null && !mTouches.isEmpty())
            mTouches.removeLast();

        // the rest is drawn in screen coordinates
        c.restore();
        // Reset because the gesture passes left the alpha at a faded level.
        mGesturePaint.setAlpha(mMaxAlpha);

        // pop expired events
        pop = 0;
        // Ends as the last unexpired event in queue order.
        EventReader.Event activeEvent = null;
        Iterator<EventReader.Event> eventIterator = mEvents.iterator();
        while (eventIterator.hasNext()) {
            EventReader.Event currentEvent = eventIterator.next();
            int elapsedMs = (int)(now - currentEvent.when);
            if (elapsedMs > mFadeMs)
                pop++;
            else
                activeEvent = currentEvent;
        }
        while (pop-- > 0)
            mEvents.pop();

        mGesturePaint.setStyle(Paint.Style.FILL);

        // Text size is half the surface height, with the baseline two thirds of the way down and
        // centred horizontally. For example, h 900 gives size 450 at baseline 600.
        if (mCount > 0) {
            mGesturePaint.setTextSize(h / 2);
            c.drawText(mCount + "", w / 2, h - h / 3, mGesturePaint);
        }

        // draw the editing overlay
        if (mOverlay != null) {
            // Puts the bitmap behind whatever is already drawn, 40 px from the right edge and 80
            // px from the bottom.
            mGesturePaint.setXfermode(over);
            mGesturePaint.setAlpha(mMaxAlpha);
            c.drawBitmap(mOverlay, w - mOverlay.getWidth() - 40, h - mOverlay.getHeight() - 80, mGesturePaint);
        }

        // Index 1 tints the strip red and 2 tints it blue, both at alpha 128. Other positive
        // values set the clip but paint nothing.
        if (mTopStripColourIndex > 0) {
            c.save();
            c.clipRect(0, 0, w, mTopStripHeight);
            if (mTopStripColourIndex == 1)
                c.drawARGB(128, 0xff, 0, 0);
            else if (mTopStripColourIndex == 2)
                c.drawARGB(128, 0, 0, 0xff);
            c.restore();
        }

        if (mTestPattern) {
            c.save();

            // Three one-pixel border bands within the outer three pixels of the surface, each in its own grey.
            c.clipRect(0, 0, w, h, Region.Op.REPLACE);
            c.clipRect(3, 3, w - 3, h - 3, Region.Op.DIFFERENCE);
            c.drawARGB(255, 0x40, 0x40, 0x40);

            // Later bands overwrite the inner part of earlier ones. Each clips to the rectangle
            // inset by 1 or 2 pixels minus the one inset by 3, so every ring keeps one pixel.
            c.clipRect(1, 1, w - 1, h - 1, Region.Op.REPLACE);
            c.clipRect(3, 3, w - 3, h - 3, Region.Op.DIFFERENCE);
            c.drawARGB(255, 0x20, 0x40, 0x60);

            c.clipRect(2, 2, w - 2, h - 2, Region.Op.REPLACE);
            c.clipRect(3, 3, w - 3, h - 3, Region.Op.DIFFERENCE);
            c.drawARGB(255, 0x80, 0x80, 0x80);

            c.restore();
        }

        // Counting down only when nothing is left keeps needsPaint true until two renders after
        // the last gesture or event has expired.
        if (mTouches.isEmpty() && mMovesFrom.isEmpty() && activeEvent == null)
            mPaintingNeeded--;
    }

    /**
     * The alpha given here does not last, since render sets alpha from mMaxAlpha or a faded level
     * before every draw.
     */
    public void setColour(int a, int r, int g, int b) {
        mGesturePaint.setARGB(a, r, g, b);
    }

    public void setColour(int r, int g, int b) {
        mGesturePaint.setARGB(255, r, g, b);
    }

    /**
     * Nothing to do here; render receives the rotation on each call.
     */
    @Override public void updateOrientation() {}

    public void setGestureMaxAlpha(int alpha) {
        mMaxAlpha = alpha;
    }

    /**
     * Sizes are scaled when set, so setGestureDensityScale must be called first to affect them.
     * Changing density scaling later doesn't rescale stored values.
     */
    public void setGestureMoveStrokeWidth(int strokeWidth) {
        mMoveStrokeWidth = scale(strokeWidth);
    }

    public void setGestureMoveJointRadius(int jointRadius) {
        mMoveJointRadius = scale(jointRadius);
    }

    public void setGestureTouchDownStrokeWidth(int strokeWidth) {
        mTouchDownStrokeWidth = scale(strokeWidth);
    }

    public void setGestureTouchUpStrokeWidth(int strokeWidth) {
        mTouchUpStrokeWidth = scale(strokeWidth);
    }

    public void setGestureTouchDownBaseRadius(int touchRadius) {
        mTouchDownBaseRadius = scale(touchRadius);
    }

    public void setGestureTouchUpBaseRadius(int touchRadius) {
        mTouchUpBaseRadius = scale(touchRadius);
    }

    public void setGestureTouchDownExpandRadius(int touchRadius) {
        mTouchDownExpandRadius = scale(touchRadius);
    }

    public void setGestureTouchUpExpandRadius(int touchRadius) {
        mTouchUpExpandRadius = scale(touchRadius);
    }

    /**
     * Not density-scaled; zero or a negative value turns off move subdivision.
     */
    public void setGestureSegmentDistance(int segmentDistance) {
        mSegmentDistance = segmentDistance;
    }

    public void setGestureMoveShrink(boolean shrink) {
        mMoveShrink = shrink;
    }

    public void setGestureHeadAsTouch(boolean headAsTouch) {
        mHeadAsTouch = headAsTouch;
    }

    public void setGestureTouchDownFill(boolean fill) {
        mTouchDownFill = fill;
    }

    public void setGestureTouchUpFill(boolean fill) {
        mTouchUpFill = fill;
    }

    public void setGestureTouchFade(boolean fade) {
        mTouchFade = fade;
    }

    /**
     * Used both as the expiry age and as the fade denominator for touches, moves and events alike.
     */
    public void setGestureFadeMs(int fadeMs) {
        mFadeMs = fadeMs;
    }

    public void setGestureTopStripHeight(int topStripHeight) {
        mTopStripHeight = scale(topStripHeight);
    }

    public void setGestureDensityScale(boolean densityScale) {
        mDensityScale = densityScale;
    }

    public void setTestPattern(boolean testPattern) {
        mTestPattern = testPattern;
        dirty();
    }
}
