/*
 * Forwards a message to android.util.Log at the given priority, using msg1 as the tag and msg2 as
 * the text. Nothing is logged while the public static DEBUG flag is false.
 */
package com.ixsaza.app.util;

import android.util.Log;

public class LogUtil {
    /**
     * This is a mutable global switch that defaults to false, so nothing is logged until some code
     * sets it true.
     */
    public static boolean DEBUG = false;

    public static void log(int level, String msg1, String msg2) {
        if(DEBUG){
            switch (level) {
                case Log.DEBUG:
                Log.d(msg1, msg2);
                break;

                case Log.ERROR:
                Log.e(msg1, msg2);
                break;

                case Log.INFO:
                Log.i(msg1, msg2);
                break;

                case Log.VERBOSE:
                Log.v(msg1, msg2);
                break;

                case Log.WARN:
                Log.w(msg1, msg2);
                break;

                // Any unlisted priority, such as ASSERT, is logged at debug level.
                default:
                Log.d(msg1, msg2);
                break;
            }
        }

    }
}
