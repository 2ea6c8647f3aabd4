package com.ixsaza.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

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
