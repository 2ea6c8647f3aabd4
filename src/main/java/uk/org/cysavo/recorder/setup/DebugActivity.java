/*
 * Walks the user through turning on USB debugging, and provides static helpers that read the
 * debugging and developer-options settings and build the intent that opens the matching settings
 * screen. If debugging is already on, onCreate jumps straight to UtilActivity. Otherwise it shows
 * instruction views chosen by OS release and device maker. The button opens the settings screen
 * and starts SetupService with ACTION_DEBUG, whose overlay and polling take over from there. The
 * helpers are static and take a bare ContentResolver, so SetupService can call them without an
 * activity instance.
 */
package uk.org.cysavo.recorder.setup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import uk.org.cysavo.recorder.control.R;

public class DebugActivity extends Activity
{
    /**
     * These flags are computed once at class load from build constants. They pick the settings
     * namespace, the settings screen and which instruction views stay visible. A
     * compareToIgnoreCase result of 0 is a case-insensitive match, so "samsung" also counts.
     */
    private static boolean mIsSamsung = Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0;
    private static boolean mIs40 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    private static boolean mIs42 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

//----------------------------------------------------------------------------------------------

    void hideView(int id)
    {
        // Throws NullPointerException if the id is absent from the current layout, so call this
        // only after setContentView with a layout that contains it.
        findViewById(id).setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean usbDebugEnabled()
    {
        return usbDebugEnabled(getContentResolver());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean usbDebugEnabled(ContentResolver cr)
    {
        // From API 17 the ADB flag lives in Settings.Global; earlier releases read it from
        // Settings.Secure. A missing value defaults to 0, and only exactly 1 counts as enabled.
        if (mIs42)
        {
            return Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1;
        }

        return Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static boolean developerSettingsUnlocked(ContentResolver cr)
    {
        if (mIs42)
        {
            return (Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);
        }

        // Below API 17 the flag is not read and the answer is always true, so callers take the
        // path that assumes developer options are already visible.
        return true;
    }

    public static Intent getDebugIntent()
    {
        Intent intent;

        if (mIs42)
        {
            // This is a case-sensitive match on "Amazon"; such devices get an explicit component
            // instead of the standard action.
            if (Build.MANUFACTURER.equals("Amazon"))
            {
                intent = new Intent();
                intent.setClassName("com.android.settings", "com.android.settings.DeviceSettings");
            }
            else
            {
                intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            }
        }
        else
        {
            intent = new Intent();
            // Before API 17 the screen is reached by naming the settings component directly.
            intent.setClassName("com.android.settings", "com.android.settings.DevelopmentSettings");
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // With debugging already on there is nothing to guide. Finishing keeps back navigation
        // from returning here, and the return skips layout setup.
        if (usbDebugEnabled())
        {
            startActivity(new Intent(this,UtilActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_debug);

        // The layout holds instructions for both old and new releases and both maker styles, and
        // all but the matching set are hidden. For example, Samsung on API 16 keeps the new text
        // and Samsung images, while a non-Samsung device on API 10 keeps only the old text and
        // image.
        if (mIs40)
        {
            hideView(R.id.debug_text_action_old);
            hideView(R.id.debug_image_enabled_old);

            if (mIsSamsung)
            {
                hideView(R.id.debug_image_enabled_google_1);
                hideView(R.id.debug_image_enabled_google_2);
            }
            else
            {
                hideView(R.id.debug_image_enabled_samsung_1);
                hideView(R.id.debug_image_enabled_samsung_2);
            }
        }
        else
        {
            hideView(R.id.debug_text_action);
            hideView(R.id.debug_text_action_1);
            hideView(R.id.debug_text_action_2);

            hideView(R.id.debug_image_enabled_google_1);
            hideView(R.id.debug_image_enabled_google_2);
            hideView(R.id.debug_image_enabled_samsung_2);
            hideView(R.id.debug_image_enabled_samsung_1);
        }

        Button ok = (Button) findViewById(R.id.debug_button_next);

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(getDebugIntent());

                // This check runs right after startActivity, before the user can change anything,
                // so the service normally starts. It overlays the settings screen and polls until
                // debugging turns on.
                if (!usbDebugEnabled())
                {
                    Intent intent = new Intent(DebugActivity.this, SetupService.class);
                    intent.setAction(SetupService.ACTION_DEBUG);
                    startService(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing closes
            // the screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
