package com.ixsaza.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixsaza.app.R;

import java.util.Arrays;

/**
 * Two wheels, province and city, over R.array.city_picker_cities. Turning the province wheel
 * brings up that province's cities with the first one chosen. It starts on the first city of the
 * first province.
 */
public class CityPicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    public interface OnSelectingListener {
        /** Called after each change of the choice. */
        void selected(boolean selected);
    }

    private final String[] mProvinces;
    private final String[][] mCities;
    private final NumberPicker mProvincePicker;
    private final NumberPicker mCityPicker;
    private OnSelectingListener mOnSelectingListener;

    public CityPicker(Context context) {
        this(context, null);
    }

    public CityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        String[] rows = context.getResources().getStringArray(R.array.city_picker_cities);
        mProvinces = new String[rows.length];
        mCities = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] parts = rows[i].trim().split("\\s+");
            mProvinces[i] = parts[0];
            mCities[i] = Arrays.copyOfRange(parts, 1, parts.length);
        }

        mProvincePicker = addPicker(context);
        mCityPicker = addPicker(context);
        setValues(mProvincePicker, mProvinces);
        setValues(mCityPicker, mCities[0]);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(this);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private static void setValues(NumberPicker picker, String[] values) {
        // The old labels go first, so a shorter list never leaves max beyond them.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(0);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == mProvincePicker) {
            setValues(mCityPicker, mCities[newVal]);
        }
        if (mOnSelectingListener != null) {
            mOnSelectingListener.selected(true);
        }
    }

    public void setOnSelectingListener(OnSelectingListener listener) {
        mOnSelectingListener = listener;
    }

    /** The choice as "province city", e.g. "广东 深圳". */
    public String getCity_string() {
        int province = mProvincePicker.getValue();
        return mProvinces[province] + " " + mCities[province][mCityPicker.getValue()];
    }
}
