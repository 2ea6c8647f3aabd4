package com.ixsaza.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void fileSizesAndNames() {
        assertEquals("0 B", FileUtils.getReadableFileSize(0));
        assertEquals("1023 B", FileUtils.getReadableFileSize(1023));
        assertEquals("1.5 KB", FileUtils.getReadableFileSize(1536));
        assertEquals("5 MB", FileUtils.getReadableFileSize(5L * 1024 * 1024));
        assertEquals("1.1 GB", FileUtils.getReadableFileSize(1234567890L));

        assertEquals("clip.final", FileUtils.getNameWithoutExtension("clip.final.mp4"));
        assertEquals(".mp4", FileUtils.getExtension("/a/b.c/clip.mp4"));
        assertEquals("", FileUtils.getExtension("/a/b.c/clip"));
        assertEquals("/sdcard/Oola/Video/new.mp4", FileUtils.replacePathWithName("/sdcard/Oola/Video/old.mp4", "new"));
    }

    /** The records list's sizes keep their fraction of a kilobyte. */
    @Test
    public void listSizesKeepTheirFraction() {
        assertEquals("0.5 KB", TextUtil.getReadableFileSize(512));
        assertEquals("1.5 KB", TextUtil.getReadableFileSize(1536));
    }

    @Test
    public void fileSplitsIntoSlicesBesideItAndHasItsMd5() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "split");
        dir.mkdirs();
        File video = new File(dir, "v.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[11 * 1024 * 1024]);
        out.close();
        assertEquals(3, FileUtils.splitFile(video.getPath(), 5));
        assertEquals(5L * 1024 * 1024, new File(dir, "2.dat").length());
        assertEquals(1024L * 1024, new File(dir, "3.dat").length());
        assertEquals(-1, FileUtils.splitFile(new File(dir, "gone.mp4").getPath(), 5));

        out = new FileOutputStream(video);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.fileToMD5(video.getPath()));
    }

    @Test
    public void starSignChangesOnItsFirstDay() {
        assertEquals("双鱼座", StarUtil.getStar("1990-3-20"));
        assertEquals("白羊座", StarUtil.getStar("1990-3-21"));
        assertEquals("摩羯座", StarUtil.getStar("1990-1-19"));
        assertEquals("水瓶座", StarUtil.getStar("1990-01-20"));
        assertEquals("射手座", StarUtil.getStar("1990-12-21"));
        assertEquals("摩羯座", StarUtil.getStar("1990-12-22"));
        assertEquals("", StarUtil.getStar("1990-13-1"));
    }

    @Test
    public void cityPickerOffersTheChosenProvincesCities() {
        CityPicker picker = new CityPicker(RuntimeEnvironment.getApplication());
        final boolean[] told = {false};
        picker.setOnSelectingListener(new CityPicker.OnSelectingListener() {
            @Override
            public void selected(boolean selected) {
                told[0] = true;
            }
        });
        assertEquals("北京 东城", picker.getCity_string());

        NumberPicker provinces = (NumberPicker) picker.getChildAt(0);
        NumberPicker cities = (NumberPicker) picker.getChildAt(1);
        int guangdong = java.util.Arrays.asList(provinces.getDisplayedValues()).indexOf("广东");
        cities.setValue(5);
        provinces.setValue(guangdong);
        picker.onValueChange(provinces, 0, guangdong);
        assertTrue(told[0]);
        assertEquals("广东 广州", picker.getCity_string());
        cities.setValue(1);
        assertEquals("广东 深圳", picker.getCity_string());
        assertEquals(21, cities.getMaxValue() + 1);
    }
}
