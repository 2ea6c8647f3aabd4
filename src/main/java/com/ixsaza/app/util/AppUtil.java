/*
 * Static helpers that query Android system services and package data: whether this app's package
 * owns the foreground task, owns any running task, or has a given service running; a JSON map of
 * installed non-system apps; a system property read through a getprop child process; and an int
 * from the app's manifest meta-data. The three ActivityManager checks share one pattern: any
 * exception is caught, printed and turned into false. No state is shared between methods, and
 * isMIUI is the only one that calls another method here.
 */
package com.ixsaza.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

    /**
     * @Description: 判断我们的应用是不是顶层应用程序。
     */
    @SuppressWarnings("deprecation")
    public static boolean isTopRun(Context context) {
        // This is a boxed Boolean that is auto-unboxed on return. It starts false, so any failure
        // below reports "not on top".
        Boolean tag = false;

        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

            if (runningTaskInfos.size() > 0) {
                String topPackageName = runningTaskInfos.get(0).topActivity.getPackageName();

                // The check uses startsWith rather than equals, so a top package whose name only
                // begins with this app's package also counts. For example, "com.ixsaza.app.push"
                // matches "com.ixsaza.app".
                if (!TextUtils.isEmpty(topPackageName)
                        && topPackageName.startsWith(context.getApplicationContext().getPackageName())) {
                    tag = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tag;
    }

    @SuppressWarnings("deprecation")
    public static boolean isAppRunning(Context context) {
        boolean tag = false;
        String MY_PKG_NAME = null;

        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Up to 100 tasks are scanned. The app counts as running if any of them has this
            // package as its top or base activity.
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

            MY_PKG_NAME = context.getApplicationContext().getPackageName();

            for (ActivityManager.RunningTaskInfo info : list) {
                if (info.topActivity.getPackageName().equals(MY_PKG_NAME)
                        || info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {

                    tag = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tag;

    }

    /**
     * @Description: 判断服务是否运行。
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean tag = false;
        try {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE asks for every running service. The match is on the fully
            // qualified class name only, so the hosting package is not compared.
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    tag = true;
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception part-way through the loop still yields false, even if a match had been
            // seen.
            tag = false;
        }

        return tag;

    }

    public static String getAppPackList(Context context) {
        PackageManager pManager = context.getPackageManager();
        // Flag 0 requests basic ApplicationInfo without extra data.
        List<ApplicationInfo> appList = pManager.getInstalledApplications(0);

        // Keys are the user-visible labels and values are package names. If two apps share a
        // label, the later one in the list overwrites the earlier entry.
        JSONObject listJson = new JSONObject();

        for (ApplicationInfo info : appList) {
            // Apps with FLAG_SYSTEM set are only logged and never added to the map.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                // is system application
                LogUtil.log(Log.DEBUG, info.packageName, info.toString());
            } else {
                LogUtil.log(Log.DEBUG, info.packageName, info.toString());

                try {
                    listJson.put(pManager.getApplicationLabel(info).toString(), info.packageName);

                } catch (JSONException e) {

                    // A failed put is logged, and the loop continues with the next app.
                    LogUtil.log(Log.ERROR, "getAppPackList", e.getMessage());

                }
            }
        }

        // If there are no non-system apps, the result is an empty JSON object.
        return listJson.toString();
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;

        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);

            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);

            // Only the first output line is kept. The method returns null if the stream ends at
            // once or an IOException occurs.
            line = input.readLine();

            // The reader is closed here on success and again in finally. A second close on a
            // BufferedReader has no effect.
            input.close();

        } catch (IOException ex) {
            ex.printStackTrace();

            line = null;
        } finally {
            if (input != null) {
                try {
                    input.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return line;

    }

    public static boolean isMIUI() {
        String line = getSystemProperty("ro.miui.ui.version.name");
        // Returns true only when the property is non-null and its value begins with "V".
        return line != null && line.startsWith("V");
    }

    public static int getApplicationMetaDataInt(Context c, String name) {
        // Returns 0 when the package is not found, when there is no meta-data bundle (the
        // NullPointerException is caught), or when the key is missing or not an int, since
        // Bundle.getInt defaults to 0.
        int value = 0;
        try {
            ApplicationInfo ai = c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getInt(name);
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
        }
        return value;
    }
}
