package uk.org.cysavo.recorder.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import uk.org.cysavo.recorder.RecorderUtils;
import uk.org.cysavo.recorder.control.R;

/**
 * Opened once USB debugging is on. Asks for the computer's setup utility, which runs InstallActivity
 * and starts the capture servers, and waits until the recorder is installed and both ports answer.
 */
public class UtilActivity extends Activity
{
    private volatile boolean mQuit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_util_download);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setContentView(R.layout.activity_util_setup);
            }
        });

        final String files = getFilesDir().getPath();
        final int inputPort = getResources().getInteger(R.integer.input_port);
        final int videoPort = getResources().getInteger(R.integer.video_port);

        // Checks once per second, off the UI thread, the same things Controller checks before it
        // asks for activation.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!mQuit)
                {
                    if (RecorderUtils.isInstalled(files) && RecorderUtils.isSetup(inputPort) && RecorderUtils.isSetup(videoPort))
                    {
                        mQuit = true;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDisconnect();
                            }
                        });
                    }

                    try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
                }
            }
        }).start();
    }

    private void showDisconnect()
    {
        setContentView(R.layout.activity_disconnect);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        mQuit = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
