package uk.org.cysavo.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CheckModesTest {

    private static File script(File dir, String name, String body) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write("#!/bin/sh\n" + body + "\n");
        w.close();
        assertTrue(f.setExecutable(true));
        return f;
    }

    /**
     * Stand-in probes: the surface mode (2) fails; elsewhere the half and clamp runs pass and the
     * full run fails; checkvideo reports every clip swapped.
     */
    @Test
    public void probesBuildModeSwapAndClampBitsThenComeFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        File hwtest = script(dir, "hwtest", "case \"$1\" in -v) exit 0;; -f2*) exit 1;; -f*c|-f*h) echo 'videoOutputFrames: 30'; exit 0;; *) exit 1;; esac");
        File checkvideo = script(dir, "checkvideo", "exit 2");

        // Mode 1 (virtual, never checked for swap) is cleared with everything else by the
        // surface failure; modes 3, 4 and 5 pass, swapped, with clamp.
        int expected = CheckModes.CHECK_MODE_NV12_BIT | CheckModes.CHECK_MODE_NV21_BIT | CheckModes.CHECK_MODE_I420_BIT
                | CheckModes.CHECK_SWAP_BIT | CheckModes.CHECK_CLAMP_BIT;
        assertEquals(expected, CheckModes.checkModes(context, true));

        hwtest.delete();
        checkvideo.delete();
        assertEquals(expected, CheckModes.checkModes(context, true));
    }
}
