/*
 * A RelativeLayout that, when given an aspect ratio in XML, forces its own size. The height comes
 * from the parent's offered height less a clamped border percentage, and the width is that height
 * times the ratio. Attributes are read once in the constructors, and onMeasure applies them on
 * every pass.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.rallatix.datefordate.R;

public class RelativeRatioView extends RelativeLayout {

    private static final int MAX_PARENT_BORDER_VALUE = 100;
    private static final int MIN_PARENT_BORDER_VALUE = 0;
    /**
     * -1 means no ratio, and then onMeasure passes the parent's specs through unchanged. The
     * one-argument constructor never reads attributes, so it keeps this value.
     */
    private static final int DEFAULT_RATIO = -1;
    private static final int DEFAULT_PARENT_BORDER = 0;
    private float mRatio = DEFAULT_RATIO;
    private int mParentBorderWidthPercent = DEFAULT_PARENT_BORDER;
    private int mParentBorderHeightPercent = DEFAULT_PARENT_BORDER;

    public RelativeRatioView(Context context) {
        super(context);
    }

    public RelativeRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSizeWithRatio(context, attrs);
    }

    public RelativeRatioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSizeWithRatio(context, attrs);
    }

    private void setSizeWithRatio(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelativeRatioView);
        this.mParentBorderWidthPercent = a.getInt(R.styleable.RelativeRatioView_horizontalBorderPercent, DEFAULT_PARENT_BORDER);
        this.mParentBorderHeightPercent = a.getInt(R.styleable.RelativeRatioView_verticalBorderPercent, DEFAULT_PARENT_BORDER);
        this.mParentBorderWidthPercent = restricSize(mParentBorderWidthPercent);
        this.mParentBorderHeightPercent = restricSize(mParentBorderHeightPercent);
        this.mRatio = a.getFloat(R.styleable.RelativeRatioView_aspectRatio, DEFAULT_RATIO);
        a.recycle();
    }

    /**
     * Clamps a percentage to the range 0 to 100: -5 becomes 0 and 150 becomes 100.
     */
    private int restricSize(int size) {
        int mSize = size;
        if (size < MIN_PARENT_BORDER_VALUE) {
            mSize = MIN_PARENT_BORDER_VALUE;
        }
        if (size >= MAX_PARENT_BORDER_VALUE) {
            mSize = MAX_PARENT_BORDER_VALUE;
        }
        return mSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = widthMeasureSpec;
        int mHeight = heightMeasureSpec;
        if (mRatio != DEFAULT_RATIO) {

            // The offered size is used whatever its mode, and the incoming width spec is not used.
            // Example: height 800 with border 10 gives 800 - 800*10/100 = 720; with ratio 0.75 the
            // width is (int)(720*0.75) = 540, both EXACTLY.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            height = height - (height * mParentBorderHeightPercent / 100);

            mWidth = MeasureSpec.makeMeasureSpec((int) ((height * mRatio)),
                    MeasureSpec.EXACTLY);

            mHeight = MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.EXACTLY);
            invalidate();
        }

        super.onMeasure(mWidth, mHeight);
    }
}
