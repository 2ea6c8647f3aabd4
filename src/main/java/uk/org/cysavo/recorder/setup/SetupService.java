/*
 * Handles ACTION_DEBUG by inflating a USB debugging instruction view that fits the OS release and
 * showing it in an OverlayView. It then polls the debugging setting once a second on a background
 * thread. When debugging turns on, the thread opens UtilActivity and stops itself through the
 * shared volatile mQuit, which onDestroy also sets before removing the overlay. A start request
 * that finds a live poll thread reuses it instead of starting another.
 */
package uk.org.cysavo.recorder.setup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.control.R;

public class SetupService extends Service implements RecorderDefs
{
    private OverlayView mOverlay;
    private boolean mIs41 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private volatile boolean mQuit;

    private Thread mPollThread;

    public static final String ACTION_DEBUG = "uk.org.cysavo.recorder.action.ACTION_DEBUG";

//----------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        mQuit = true;
        hideView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action != null)
        {
            Context appContext = getApplicationContext();
            // The application context carries no activity theme, so wrapping it with AppTheme lets
            // inflated layouts resolve theme attributes.
            appContext = new ContextThemeWrapper(appContext,R.style.AppTheme);

            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;

            if (action.equals(ACTION_DEBUG))
            {
                if (mIs41)
                {
                    // On API 16 and later, debug_4x is used when developer options are already
                    // unlocked or on Amazon devices; otherwise debug_4x_both is used.
                    if (DebugActivity.developerSettingsUnlocked(getContentResolver()) || Build.MANUFACTURER.equals("Amazon"))
                    {
                        view = inflater.inflate(R.layout.debug_4x, null);
                    }
                    else
                    {
                        view = inflater.inflate(R.layout.debug_4x_both, null);
                    }
                }
                else
                {
                    view = inflater.inflate(R.layout.debug_old, null);
                }
            }

            // Any other non-null action leaves view null, so no overlay appears but polling still
            // starts below.
            if (view != null) showView(appContext, view);
        }

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!mQuit)
                {
                    if (DebugActivity.usbDebugEnabled(getContentResolver()))
                    {
                        Intent activityIntent = new Intent(SetupService.this, UtilActivity.class);
                        // NEW_TASK is required because the launch comes from a Service context,
                        // which has no task of its own.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(activityIntent);
                        // This ends the loop after the current one-second sleep, so each thread
                        // launches UtilActivity at most once.
                        mQuit = true;
                    }

                    try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
                }
            }
        });

        // Clearing mQuit before the alive check keeps an existing poll thread running even if a
        // stop had been requested. When a thread is still alive, the newly built one is dropped
        // without starting.
        mQuit = false;
        if (mPollThread == null || !mPollThread.isAlive())
        {
            mPollThread = t;
            t.start();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

//----------------------------------------------------------------------------------------------

    private void hideView()
    {
        if (mOverlay != null) mOverlay.hide();
        // Clearing the reference lets a later showView create a fresh overlay, and stops hideView
        // from calling hide() on an old one.
        mOverlay = null;
    }

    private void showView(Context context , View view)
    {
        mOverlay = new OverlayView(context,view);
    }
}
