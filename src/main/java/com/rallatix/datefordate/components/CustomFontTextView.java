/*
 * A TextView that takes its typeface from the customFont attribute through TypefacesCache and can
 * draw its text rotated by the textAngle attribute. Both attributes are read once in the XML
 * constructors; the one-argument constructor reads none, so it keeps the default typeface and
 * angle 0. The rotation is applied in onDraw around the view's centre and undone afterwards.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rallatix.datefordate.R;
import com.rallatix.datefordate.util.TypefacesCache;

public class CustomFontTextView extends TextView {
    private static final int DEFAULT_ANGLE = 0;
    /**
     * Rotation in degrees, as Canvas.rotate expects.
     */
    private int mTextAngle = DEFAULT_ANGLE;

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(final Context ctx, final AttributeSet attrs) {
        // OR'd onto the current flags so flags set elsewhere are kept.
        this.setPaintFlags(getPaintFlags()
                | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.DEV_KERN_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        final TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // Passed to TypefacesCache unchanged, with no extension added.
        final String customFont = typedArray.getString(R.styleable.CustomFontTextView_customFont);
        mTextAngle = typedArray.getInt(R.styleable.CustomFontTextView_textAngle, DEFAULT_ANGLE);
        setCustomFont(ctx, customFont);
        // The TypedArray is recycled only after both values are read.
        typedArray.recycle();
    }

    /**
     * Returns true only when the font loaded and was applied; a null name or any exception returns
     * false and leaves the current typeface.
     */
    public boolean setCustomFont(final Context ctx, final String asset) {
        boolean result = false;
        if (asset != null) {
            try {
                final Typeface tf = TypefacesCache.get(ctx, asset);
                setTypeface(tf);
                result = true;
            } catch (final Exception e) {
            }
        }
        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // save and restore are paired so the rotation does not carry over into later drawing on
        // this canvas.
        canvas.save();
        // rotate the text around the view centre
        final float py = this.getHeight() / 2f;
        final float px = this.getWidth() / 2f;
        // An angle of 0 skips the rotation; e.g. 90 on a 200x100 view turns the text about (100,
        // 50).
        if (mTextAngle != DEFAULT_ANGLE) {
            canvas.rotate(mTextAngle, px, py);
        }
        super.onDraw(canvas);
        canvas.restore();
    }
}
