package com.ixsaza.app.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView (ratio as a float) whose height follows its width times the ratio set; with no ratio (0) it measures
 * as a plain ImageView.
 */
public class DynamicHeightFImageView extends ImageView {

    private float mHeightRatio;

    public DynamicHeightFImageView(Context context) {
        super(context);
    }

    public DynamicHeightFImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** height / width */
    public void setHeightRatio(float ratio) {
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0F) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
