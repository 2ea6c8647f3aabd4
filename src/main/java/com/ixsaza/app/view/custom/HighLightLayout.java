/*
 * Draws a full-screen translucent black overlay that has an oval hole over the first queued
 * Target, with a guide image beside the hole. Callers queue Targets with addTarget, and each
 * drawNext call drops the head and redraws, so targets appear in the order they were added. All
 * drawing goes into an off-screen bitmap whose canvas is rebuilt in onSizeChanged. That bitmap is
 * then copied onto the view's canvas in one call. Once the queue is empty, the copied bitmap is
 * fully transparent.
 */
package com.ixsaza.app.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class HighLightLayout extends FrameLayout {
    /**
     * Off-screen ARGB_8888 buffer sized to the view; the overlay and hole are composed here so the
     * CLEAR paint makes buffer pixels transparent instead of acting on the view's own canvas.
     */
    private Bitmap bitmap;
    private Paint mHightLightPaint;

    private ArrayList<Target> mTargets = new ArrayList<>();
    /**
     * Canvas that wraps bitmap; it is replaced together with the bitmap, so it never draws into a
     * buffer of an old size.
     */
    private Canvas temp;

    public HighLightLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * Returns the live queue, so any change made through it shows up on the next draw.
     */
    public ArrayList<Target> getTargets() {
        return mTargets;
    }

    private void initView() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHightLightPaint = new Paint();
        // Under CLEAR the colour does not affect the result; only the oval's coverage matters, and
        // anti-aliasing softens its edge.
        mHightLightPaint.setColor(Color.BLUE);
        mHightLightPaint.setAntiAlias(true);
        // Clearing paint punches the highlighted area out of the dimmed overlay
        mHightLightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reallocates the buffer at the new size so the overlay always matches the current bounds.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        temp = new Canvas(bitmap);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Covers a draw that happens before any size change has been reported.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            temp = new Canvas(bitmap);
        }
        // Cleared every frame so the previous target's hole and image do not remain.
        bitmap.eraseColor(Color.TRANSPARENT);

        if (mTargets.size() > 0) {
            // Black at alpha 200 out of 255 dims everything behind the overlay.
            temp.drawARGB(200, 0, 0, 0);
            Target target = mTargets.get(0);
            // The oval is inscribed in the target's bounds; for example, x=100, y=300, w=80, h=40
            // gives a rect from (100,300) to (180,340).
            RectF oval = new RectF(target.locationX, target.locationY, target.locationX + target.width, target.locationY + target.height);
            temp.drawOval(oval, mHightLightPaint);

            Matrix matrix = new Matrix();
            Paint paint= new Paint();
            paint.setAntiAlias(true);
            // This local shadows the buffer field only inside the if block; the final drawBitmap
            // below uses the field.
            Bitmap bitmap;
            switch (target.position) {
                case left:
                {
                    // Left places the image with its top-right corner at (x - 20, y - 20). Right
                    // places it with its top-left corner at (x + width + 20, y - 20).
                    int dy = target.locationY - 20;

                    bitmap = ((BitmapDrawable)getResources().getDrawable(target.imageResource)).getBitmap();


                    if (bitmap != null) {
                        // For example, x=100 with an image 60 wide gives dx=20, so the image's
                        // right edge sits at 80, 20 px left of the target.
                        int dx = target.locationX - bitmap.getWidth() - 20;
                        matrix.postTranslate(dx, dy);
                        temp.drawBitmap(bitmap, matrix, paint);
                    }
                }
                    break;
                case right:
                {
                    int dy = target.locationY - 20;
                    int dx = target.locationX + target.width + 20;
                    matrix.postTranslate(dx, dy);

                    bitmap = ((BitmapDrawable)getResources().getDrawable(target.imageResource)).getBitmap();


                    if (bitmap != null) {
                        temp.drawBitmap(bitmap, matrix, paint);
                    }
                }

                    break;
                case above:
                    bitmap = ((BitmapDrawable)getResources().getDrawable(target.imageResource)).getBitmap();

                    if (bitmap != null) {
                        int dx, dy;
                        // The image's bottom edge sits 20 px above the target; xOffset applies
                        // here but yOffset does not.
                        dy = target.locationY - bitmap.getHeight() - 20;
                        // Centres the image horizontally: with an image 200 wide and a target 100
                        // wide, diff is 50, so the image overhangs the target by 50 px on each
                        // side; integer division drops half a pixel when the difference is odd.
                        int diff = (bitmap.getWidth() - target.width) / 2;
                        dx = target.locationX - diff + target.xOffset;
                        matrix.postTranslate(dx, dy);
                        temp.drawBitmap(bitmap, matrix, paint);
                    }

                    break;
                case below:
                    bitmap = ((BitmapDrawable)getResources().getDrawable(target.imageResource)).getBitmap();

                    if (bitmap != null) {
                        int dx, dy;
                        // Unlike the other sides, there is no fixed 20 px gap here; the vertical
                        // gap comes from yOffset alone.
                        dy = target.locationY + target.height + target.yOffset;
                        int diff = (bitmap.getWidth() - target.width) / 2;
                        dx = target.locationX - diff + target.xOffset;
                        matrix.postTranslate(dx, dy);
                        temp.drawBitmap(bitmap, matrix, paint);
                    }
                    break;
                default:
                    break;
            }
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Appends targets in argument order; duplicates are kept and will be shown again.
     */
    public void addTarget(Target... targets) {
        for (int i = 0; i < targets.length; i++) {
            Target target = targets[i];
            mTargets.add(target);
        }
    }

    /**
     * Removing index 0 advances to the next target, and invalidate triggers dispatchDraw; on an
     * empty queue it does nothing and schedules no redraw.
     */
    public void drawNext() {
        if (mTargets.size() > 0) {
            mTargets.remove(0);
            invalidate();
        }

    }
}
