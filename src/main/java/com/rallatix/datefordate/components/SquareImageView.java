/*
 * Lets ImageView measure as usual, then copies the measured width into the height;
 * RoundedImageView extends it, so its clip circle spans the full width.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height always equals its measured width.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(final Context context) {
        super(context);
    }

    public SquareImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Super runs first so getMeasuredWidth holds this pass's width: 120 px wide becomes 120 x
        // 120, whatever the height spec allowed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }
}
