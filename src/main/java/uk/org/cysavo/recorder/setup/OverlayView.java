/*
 * Shows a given view with a fade animation in a full-screen, non-focusable system overlay window,
 * which removes itself after eight seconds or when hide() is called. The constructor attaches the
 * window immediately, so constructing an instance is what displays it. The active flag records
 * whether the window is attached, so the timed removal and an explicit hide() don't both remove
 * it.
 */
package uk.org.cysavo.recorder.setup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import uk.org.cysavo.recorder.control.R;

@SuppressWarnings("deprecation")
public class OverlayView extends FrameLayout
{
    private WindowManager mWindowManager;
    private boolean active;

    public OverlayView(final Context context, View view)
    {
        super(context, null, R.style.AppTheme);

        // MATCH_PARENT in both directions with a translucent pixel format covers the screen while
        // letting content show through transparent areas. FLAG_NOT_FOCUSABLE keeps key input going
        // to the window beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.setTitle("Recorder Setup");

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(this,params);

        active = true;

        // The timed removal fires 8000 ms after construction and goes through hide(), so it does
        // nothing if the overlay is already gone.
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hide();
            }
        },8000);

        Animation anim1 = AnimationUtils.loadAnimation(context,R.anim.fadeinout);
        view.startAnimation(anim1);
        addView(view,new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide()
    {
        // Whichever comes first, the timer or a caller, removes the view; any later call does
        // nothing.
        if (active) mWindowManager.removeView(this);
        active = false;
    }
}
