package com.rallatix.datefordate.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Square image view that shows only the circle inscribed in it. Any drawable works, placeholders
 * and cross-fades included, because the drawing is clipped rather than the bitmap reshaped.
 */
public class RoundedImageView extends SquareImageView {
    private final Path mClipPath = new Path();

    public RoundedImageView(final Context context) {
        super(context);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        mClipPath.reset();
        mClipPath.addCircle(centerX, centerY, Math.min(centerX, centerY), Path.Direction.CW);
        // save/restore keeps the clip from leaking into later drawing.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
