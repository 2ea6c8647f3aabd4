package uk.org.cysavo.recorder.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import uk.org.cysavo.recorder.RecorderDefs;

/**
 * Probes which capture modes the bundled hwtest and checkvideo binaries handle on this device. The
 * outcome is cached per app version and SDK level.
 */
public class CheckModes implements RecorderDefs {

    public static final int CHECK_MODE_VIRTUAL_COUNT = 1;
    public static final int CHECK_MODE_SURFACE_COUNT = 2;
    public static final int CHECK_MODE_NV12_COUNT = 3;
    public static final int CHECK_MODE_NV21_COUNT = 4;
    public static final int CHECK_MODE_I420_COUNT = 5;
    public static final int CHECK_MODE_LAST_COUNT = 5;

    public static final int CHECK_MODE_MASK = 0x000000ff;
    /**
     * Each mode bit is 1 shifted by its count, so VIRTUAL is 0x02 and I420 is 0x20. Bit 0 is never
     * set, and checkModes builds the same bits with 1 << mode.
     */
    public static final int CHECK_MODE_VIRTUAL_BIT = 1 << CHECK_MODE_VIRTUAL_COUNT;
    public static final int CHECK_MODE_SURFACE_BIT = 1 << CHECK_MODE_SURFACE_COUNT;
    public static final int CHECK_MODE_NV12_BIT = 1 << CHECK_MODE_NV12_COUNT;
    public static final int CHECK_MODE_NV21_BIT = 1 << CHECK_MODE_NV21_COUNT;
    public static final int CHECK_MODE_I420_BIT = 1 << CHECK_MODE_I420_COUNT;
    public static final int CHECK_MODE_LAST_BIT = 16;

    /**
     * The swap and clamp flags sit above CHECK_MODE_MASK, so they can be combined with the mode
     * bits in one result.
     */
    public static final int CHECK_SWAP_BIT = 0x00000100;
    public static final int CHECK_CLAMP_BIT = 0x00000200;

    private static final int RESULT_FAIL = 0;
    private static final int RESULT_PASS = 1;
    private static final int RESULT_SWAPPED = 2;


    /**
     * Runs hwtest -v from the files directory and returns that directory if it exits with 0. If it
     * exits nonzero or cannot start, the binaries and libraries are copied to pathAlt and that
     * path is returned instead.
     */
    private static String getExecPath(String filesPath) {
        String path = filesPath;

        // fallback location when the binaries can't run from the files directory
        String pathAlt = "/data/local/tmp/";

        String[] cmd = { "sh", "-c", "LD_LIBRARY_PATH=" + path
                + " " + path + "/hwtest -v 2>&1" };
        try {
            Process proc = Runtime.getRuntime().exec(cmd);

            // Test available hw support

            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            // Output is drained before waitFor so the child cannot stall on a full pipe.
            while (true) {
                String line = in.readLine();
                if (line == null)
                    break;
                Log.w("Recorder", "getExecPath read: " + line);
            }
                in.close();

                int rc = proc.waitFor();

                Log.w("Recorder", "getExecPath exited with: " + rc);

                if (proc.waitFor() == 0) {
                    return path;
                }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.w("Recorder", "getExecPath using alternative path");
        path = pathAlt;
        String[] files = { "hwtest", "checkvideo", "libscreen.so", "libhw.so", "libyuv.so" };
        // Copy failures are only logged; pathAlt is returned whatever happens.
        for(String file: files)
            copy(filesPath + "/" + file, pathAlt + file);
        return path;
    }



    /**
     * Records a short clip with hwtest and returns RESULT_FAIL, RESULT_PASS or RESULT_SWAPPED. The
     * mode flag gets "q" for mode 1, "h" for halfHack and "c" for clamp, so mode 3 with clamp
     * gives "-f3c".
     */
    private static int checkMode(String path, int mode, boolean halfHack, boolean clamp, int w, int h, boolean verbose) {

        int rc;
        boolean success = false;
        boolean swapped = false;

        String fileName = path + "/modetest.mp4";
        String check = path + "/modetest.log";

        // Stale output is removed first so checkvideo only ever sees this run's clip.
        new File(fileName).delete();
        new File(check).delete();

        String[] cmd = { "sh", "-c", "LD_LIBRARY_PATH=" + path
                + " " + path + "/hwtest"
                + " -f" + mode + (mode == 1 ? "q" : "") + (halfHack ? "h" : "") + (clamp ? "c" : "")
                + " 0"
                + " 1000"
                + " -2"
                + " " + fileName
                + " " + w + " " + h + ((verbose) ? " 2>&1" : " 2> /dev/null") };
        try {
            Process proc = Runtime.getRuntime().exec(cmd);

            // Test available hw support


            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            int frames = 0;
            final String PREFIX = "videoOutputFrames: ";
            while (true) {
                String line = in.readLine();
                if (line == null)
                    break;
                Log.w("Recorder", "Read: " + line);
                // The last frame count line wins. An unparsable count is logged and the previous
                // value is kept.
                if (line.startsWith(PREFIX)) {
                    String count = line.substring(PREFIX.length());
                    try {
                        frames = Integer.parseInt(count);
                    } catch (NumberFormatException e) {
                        Log.w("Recorder", "NumberFormatException");
                    }
                }
            }
            in.close();

            rc = proc.waitFor();

            Log.w("Recorder", "Test " + mode + " exited with: " + rc + " (frames "
                    + frames + ")");

            // pass if the test exited cleanly or produced frames
            if (proc.waitFor() == 0 || frames > 0) {
                success = true;
            }
        } catch (IOException e) {
            Log.w("Recorder", "IOException");
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.w("Recorder", "InterruptedException");
            e.printStackTrace();
        }

        String[] cmd2 = { "sh", "-c", "LD_LIBRARY_PATH=" + path
                + " " + path + "/checkvideo"
                + " " + fileName + " " + "2>&1 " };
        // Virtual mode skips checkvideo, so it can only pass or fail, never report swapped.
        if (success && mode > CHECK_MODE_VIRTUAL_COUNT) {
            try {
                Process proc = Runtime.getRuntime().exec(cmd2);

                // Check the recorded output

                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                while (true) {
                    String line = in.readLine();
                    if (line == null)
                        break;
                    Log.w("Recorder", "Check read: " + line);
                }
                in.close();

                rc = proc.waitFor();

                Log.w("Recorder", "Check exited with: " + rc);

                rc = proc.waitFor();
                // Only exit code 2 marks the clip as swapped. Other codes leave a passing result
                // as a plain pass.
                if (rc == 2)
                    swapped = true;

            } catch (IOException e) {
                Log.w("Recorder", "IOException");
                e.printStackTrace();
            } catch (InterruptedException e) {
                Log.w("Recorder", "InterruptedException");
                e.printStackTrace();
            }
        }
        // The clip is deleted on every path, but the log file is not.
        new File(fileName).delete();

        return (!success) ? RESULT_FAIL : ((swapped) ? RESULT_SWAPPED : RESULT_PASS);
    }



    /**
     * Returns the passing modes as 1 << mode, plus CHECK_SWAP_BIT and CHECK_CLAMP_BIT. The first
     * call for a given version and SDK runs every probe; later calls read back the cached
     * "result".
     */
    public static int checkModes(Context context, boolean verbose) {

        int result = 0;
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        SharedPreferences modecache = context.getSharedPreferences("modes-" + version + "-" + Build.VERSION.SDK_INT, 0);

        // "done" is written last, so a probe run interrupted part way is repeated from scratch
        // next time.
        if (!modecache.contains("done")) {
            String path = getExecPath(context.getFilesDir().getPath());
            VideoEncoderCaps caps = new VideoEncoderCaps();
            // Each mode is tried three ways (half, full, clamp), all at the encoder's maximum
            // width and height.
            for (int mode = 1; mode <= CHECK_MODE_LAST_COUNT; mode++) {

                // virtual display mode is only tested from API 19
                if (mode == CHECK_MODE_VIRTUAL_COUNT) {
                    if (Build.VERSION.SDK_INT < 19)
                        continue;
                }
                int halfHackPass = checkMode(path, mode, true, false, caps.getMaxWidth(), caps.getMaxHeight(), verbose);
                int fullHackPass = checkMode(path, mode, false, false, caps.getMaxWidth(), caps.getMaxHeight(), verbose);
                int clampPass = checkMode(path, mode, false, true, caps.getMaxWidth(), caps.getMaxHeight(), verbose);
                modecache.edit().putBoolean("mode-" + mode + "-half", halfHackPass != 0).commit();
                modecache.edit().putBoolean("mode-" + mode + "-full", fullHackPass != 0).commit();
                modecache.edit().putBoolean("mode-" + mode + "-clamp", clampPass != 0).commit();

                Log.w("Recorder", "mode: " + mode + ": half: " + halfHackPass + " full: " + fullHackPass + " clamp: " + clampPass);
                if (halfHackPass == 0 && fullHackPass == 0 && clampPass == 0) {
                    // A surface failure clears every bit gathered so far, including the virtual
                    // mode bit and any swap or clamp flag.
                    if (mode == CHECK_MODE_SURFACE_COUNT)
                        result = 0;
                    continue;
                }
                result |= 1 << mode;
                modecache.edit().putBoolean("mode-" + mode, true).commit();
                // These flags are shared across modes, so any passing mode can set them. Swap
                // comes only from the half run; clamp is set when the full run fails but the clamp
                // run passes.
                boolean swapPass = (halfHackPass == RESULT_SWAPPED);
                boolean clampCheck = (fullHackPass == RESULT_FAIL && clampPass != RESULT_FAIL);
                if (swapPass)
                    result |= CHECK_SWAP_BIT;
                if (clampCheck)
                    result |= CHECK_CLAMP_BIT;
            }
            // Per-mode booleans are stored as well, but only "result" is read back here.
            modecache.edit().putInt("result", result).commit();
            modecache.edit().putBoolean("done", true).commit();
        } else {
            result = modecache.getInt("result", 0);
        }
        return result;
    }

    /**
     * Replaces fileDst with a copy of fileSrc, then makes it executable and readable for all
     * users. An IOException is logged and not rethrown.
     */
    private static void copy(String fileSrc, String fileDst) {

        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            File f = new File(fileDst);
            f.delete();
            outputStream = new FileOutputStream(fileDst);
            inputStream = new FileInputStream(new File(fileSrc));

            InstallActivity.copyFile(inputStream, outputStream);
            inputStream.close();
            inputStream = null;
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            f = new File(fileDst);
            f.setExecutable(true, false);
            f.setReadable(true, false);

        } catch (IOException e) {
            Log.e("Recorder", "Failed to copy asset file: " + fileSrc, e);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
