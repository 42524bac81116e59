/*
 * A ToggleButton whose typeface comes from the customFont attribute, with ".ttf" added to the name
 * before it is loaded through TypefacesCache. The two XML constructors read that attribute, while
 * the plain constructor applies "opensans_regular" directly. Font load failures are swallowed,
 * leaving the default typeface.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.rallatix.datefordate.R;
import com.rallatix.datefordate.util.TypefacesCache;

/**
 * ToggleButton with a custom font. It shares the CustomFontTextView styleable but reads only
 * customFont.
 */
public class CustomTextToggleButton extends ToggleButton {
    private void setCustomFont(final Context ctx, final AttributeSet attrs) {
        // OR'd onto the current flags so flags set elsewhere are kept.
        this.setPaintFlags(getPaintFlags()
                | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.DEV_KERN_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);
        final TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // the font asset name without extension
        final String customFont = typedArray.getString(R.styleable.CustomFontTextView_customFont);
        setCustomFont(ctx, customFont);
        typedArray.recycle();
    }

    /**
     * Returns true only when the font loaded and was applied; a null name or any exception returns
     * false.
     */
    public boolean setCustomFont(final Context ctx, final String asset) {
        boolean result = false;
        if (asset != null) {
            try {
                // Example: "opensans_regular" is looked up as "opensans_regular.ttf".
                final Typeface tf = TypefacesCache.get(ctx, asset + ".ttf");
                setTypeface(tf);
                result = true;
            } catch (final Exception e) {
            }
        }
        return result;
    }

    public CustomTextToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    public CustomTextToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomTextToggleButton(Context context) {
        super(context);
        // With no attributes to read, the default font name is set directly.
        setCustomFont(context, "opensans_regular");
    }
}
