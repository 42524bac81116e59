/*
 * Applies one of four bundled custom typefaces to a TextView, given directly or found by id in an
 * activity or view. getTypeFace loads each font file through TypefacesCache on the first request
 * and keeps it in a static field, so later calls reuse it; errors while setting the typeface are
 * logged, not thrown.
 */
package com.rallatix.datefordate.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class SetFont
{
    private static final String TAG = LogUtils.makeLogTag(SetFont.class);
    /**
     * Each font has its own static field, null until first requested and then shared for the life
     * of the process.
     */
    private static Typeface hagin_caps = null;
    private static Typeface opensans_light = null;
    private static Typeface opensans_regular = null;
    private static Typeface opensans_bold = null;


    //Use enum constants to map custom fonts
    public enum CustomFont
    {
        HAGIN_CAPS,
        SANS_LIGHT,
        SANS_REGULAR,
        SANS_BOLD
    }

    /**
     * A null TextView is ignored, so the id-based overloads do nothing when findViewById finds no
     * view.
     */
    public static void forView( TextView tv, CustomFont font)
    {
    	if(tv != null) {
	        try {
	               tv.setTypeface(getTypeFace(font,tv));
	        }
	        catch (Exception ex)
	        {
	            LogUtils.LOGE(TAG, "", ex);		            
	        }
    	}
    }
    public static void forView( Activity activity, int id, CustomFont font)
    {
        TextView  tv = (TextView)activity.findViewById(id);
        forView(tv, font);
    }

    public static void forView( View v, int id, CustomFont font)
    {
        TextView  tv = (TextView)v.findViewById(id);
        forView(tv, font);
    }

    // returns the typeface for the font, loading and caching it on first use
    public static Typeface getTypeFace(CustomFont font, View tv)
    {
        // The view supplies only the Context for loading; each font file is loaded once, and later
        // calls return the cached field.
        Typeface tf = null;

        switch (font)
        {
            case HAGIN_CAPS:
                if (hagin_caps == null){
                    hagin_caps = TypefacesCache.get(tv.getContext(), "hagin_caps_medium.otf");
                }
                tf = hagin_caps;
                break;

            case SANS_LIGHT:
                if (opensans_light == null){
                    opensans_light = TypefacesCache.get(tv.getContext(), "opensans_light.ttf");
                }
                tf = opensans_light;
                break;

            case SANS_REGULAR:
                if (opensans_regular == null){
                    opensans_regular = TypefacesCache.get(tv.getContext(), "opensans_regular.ttf");
                }
                tf = opensans_regular;
                break;

            case SANS_BOLD:
                if (opensans_bold == null){
                    opensans_bold = TypefacesCache.get(tv.getContext(), "opensans_bold.ttf");
                }
                tf = opensans_bold;
                break;

        }

        return tf;
    }
}
