package uk.org.cysavo.recorder.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Scanner;

import uk.org.cysavo.recorder.RecorderDefs;
import uk.org.cysavo.recorder.RecorderUtils;

public class InstallActivity extends Activity implements RecorderDefs {
    public static final String KEY_EXTRA = "uk.org.cysavo.recorder.action.KEY_EXTRA";
    public static final String PACKAGE_EXTRA = "uk.org.cysavo.recorder.action.PACKAGE_EXTRA";

    private String mPackage;

    public static boolean attemptSetupWithRoot(Context context) {
        boolean rootAllowed = false;

        String[] id_command = new String[]{ "su", "-c", "id" };

        try {
            Process id_process = Runtime.getRuntime().exec(id_command);
            BufferedReader id_reader = new BufferedReader(new InputStreamReader(id_process.getInputStream()));

            // Look for the uid in the output.
            String line;
            while ((line = id_reader.readLine()) != null) {
                if (line.contains("uid=0")) {
                    rootAllowed = true;
                }
            }

            id_reader.close();

            // Wait for the id command to finish.
            id_process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (rootAllowed) {
            String key = String.format("%016x", new SecureRandom().nextLong());
            String filesDir = context.getFilesDir().getPath();

            writeKey(filesDir + "/.key", key);
            updateInstall(context);

            String[] vs_command = new String[]{"su", "-c", filesDir + "/videoserv " + key};
            String[] is_command = new String[]{"su", "-c", filesDir + "/inputserv " + key};

            try {
                Process videoserv_process = Runtime.getRuntime().exec(vs_command);
                videoserv_process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                Process inputserv_process = Runtime.getRuntime().exec(is_command);
                inputserv_process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return rootAllowed;
    }

    public static boolean needInstall(Context context) {
        boolean force = false;
        long instTime = 0;
        long appTime = 0;

        PackageManager pm = context.getPackageManager();
        try {
            String filesDir = context.getFilesDir().getPath();
            String filename = filesDir + "/.install-" + Build.VERSION.SDK_INT;
            File file = new File(filename);
            instTime = file.lastModified();

            PackageInfo app = pm.getPackageInfo(context.getPackageName(), 0);
            appTime = app.lastUpdateTime;

            // Check the .install file exists and is newer than the application
            if (instTime < appTime) {
                Log.w("Recorder", ".install file out of date: " + instTime + " < " + appTime);
                force = true;
            } else {
                force = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Recorder", "No package");
        }

        if (!force) {
            Log.w("Recorder", ".install file to date");
        }

        return force;
    }

    public static void updateInstall(Context context) {
        if (needInstall(context)) {
            String filesDir = context.getFilesDir().getPath();

            copyFiles(context.getAssets(), filesDir);
        }
    }

    private static void makeExecutable(String path) {
        String[] command = { "chmod", "755", path };

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);

            process.waitFor();
        } catch (IOException e) {
            Log.w("Recorder", "makeExecutable failed");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.w("Recorder", "makeExecutable interrupted");
            e.printStackTrace();
        }
    }

    private static void copy(AssetManager assetManager, String filesDir, String src, String dst) {
        Log.i("Recorder", "Copy: " + src + " " + dst);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(src);
            String fullPath = filesDir + "/" + dst;
            File ensure = new File(fullPath);
            ensure.delete();
            out = new FileOutputStream(fullPath);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

            File f = new File(fullPath);
            f.setExecutable(true, false);
            f.setReadable(true, false);
        } catch (IOException e) {
            Log.e("Recorder", "Failed to copy asset file: " + src, e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getAPI() {
        return Build.VERSION.SDK_INT >= 19 ? "4.4" :
                Build.VERSION.SDK_INT >= 18 ? "4.3" :
                Build.VERSION.SDK_INT >= 17 ? "4.2" :
                    Build.VERSION.SDK_INT >= 16 ? "4.1" :
                            Build.VERSION.SDK_INT >= 14 ? "4.0" : "3.2";
    }

    public static String getArch() {
        String arch = "armv6";  // Default is the lowest common denominator
        Scanner s;
        boolean isArmv7 = false;

        // Hit /proc/cpuinfo and see if it is an ARMv7 box
        try {
            s = new Scanner(new File("/proc/cpuinfo"));
        } catch (FileNotFoundException e) {
            Log.e("Recorder", "Can't open /proc/cpuinfo);");
            return arch;
        }

        // Then look for specific features
        while (s.hasNextLine()) {
            String arg = s.nextLine();

            if (arg.startsWith("Processor")) {
                if (arg.contains("ARMv7")) {
                    isArmv7 = true;
                }
            } else if (arg.startsWith("Features") &&
                       isArmv7 &&
                       arg.contains("thumb") &&
                       arg.contains("vfp")) {
                if (arg.contains("neon")) {
                    arch = "armv7neon";
                    break;
                } else {
                    arch = "armv7vfp";
                    break;
                }
            }
        }

        s.close();

        return arch;
    }

    private static void noStrict() {
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void shutdown() {
        RecorderUtils.shutdown(7944);
        RecorderUtils.shutdown(7942);
    }

    private static void copyFiles(AssetManager assetManager, String filesDir) {
        String arch = getArch();
        String api = getAPI();
        Log.i("Recorder", "Arch: " + arch);
        Log.i("Recorder", "API: " + api);
        Log.i("Recorder", "Device: " + Build.DEVICE);
        Log.i("Recorder", "Manufacturer: " + Build.MANUFACTURER);
        Log.i("Recorder", "Model: " + Build.MODEL);
        Log.i("Recorder", "Version: " + Build.VERSION.RELEASE);
        Log.i("Recorder", "SDK: " + Build.VERSION.SDK_INT);

        String[] binaries = {
            "libscreen.so", "libhw.so", "screenhelp",
        };

        for (String file : binaries) {
            if (!file.equals("screenhelp") || api.equals("4.3")) {
                copy(assetManager, filesDir, "v2-" + api + "-" + file, file);
            }
        }

        String[] libraries = {
                "libffmpeg.so", "libvideoserv.so", "libyuv.so"
        };

        for (String file : libraries) {
            copy(assetManager, filesDir, "v2-" + arch + "-" + file, file);
        }

        String[] files = {
                "audioserv", "videoserv", "inputserv",
                "startup.sh", "shutdown.sh",
                "hwtest", "checkvideo",
        };

        for (String file : files) {
            copy(assetManager, filesDir, "v2-" + file, file);
        }

        // Make screenhelper executable
        if (api.equals("4.3")) {
            makeExecutable(filesDir + "/" + "screenhelp");
        }

        // Make hwtest executable
        makeExecutable(filesDir + "/" + "hwtest");

        // Cause the .install file to be created
        String filename = filesDir + "/.install-" + Build.VERSION.SDK_INT;
        File file = new File(filename);
        file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.w("Recorder", "Can't create .install file");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noStrict();
        shutdown();

        updateInstall(this);

        String key= getIntent().getStringExtra(KEY_EXTRA);
        mPackage = getIntent().getStringExtra(PACKAGE_EXTRA);

        Log.w("Recorder", "InstallActivity package: " + mPackage);

        File lock = new File("/data/local/tmp/." + mPackage + ".install.lock");
        if (!lock.exists()) {
            Log.e("Recorder", "Lock file: " + lock.getPath() + " does not exist!");
        }

        if (key != null && key.length() > 0) {
            String filesDir = getFilesDir().getPath();
            String keyLoc = filesDir + "/.key";
            writeKey(keyLoc, key);
        }

        // Touch and then delete the lock file
        try {
            FileOutputStream fout = new FileOutputStream(lock);
            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            Log.e("Recorder", "Lock file not found exception: " + e);
        } catch (IOException e) {
            Log.e("Recorder", "Lock file IO exception: " + e);
        }

        lock.delete();

        finish();
    }

    private static void writeKey(String keyLoc, String key) {
        FileOutputStream fout = null;

        try {
            File kf = new File(keyLoc);
            kf.delete();
            fout = new FileOutputStream(kf);
            kf.setReadable(true, true);
        } catch (FileNotFoundException e) {
            Log.e("Recorder", "Can't create key file");
        }

        try {
            if (fout != null) {
                try {
                    fout.write(key.getBytes());
                } finally {
                    fout.close();
                }
            }
        } catch (IOException e) {
            Log.e("Recorder", "Can't write key file");
        }
    }

    // Helpers
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
