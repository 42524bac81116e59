/*
 * Holds app-wide constants: service API keys, image file extensions, date formats for parsing and
 * formatting, size and count limits, and the string keys under which activities and fragments pass
 * arguments in bundles.
 */
package com.rallatix.datefordate;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {


    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    public static final String BUG_SENSE_API_KEY = "YOUR_BUG_SENSE_API_KEY";
    public static final String LAST_FM_API_KEY = "YOUR_LAST_FM_API_KEY";

    public static final String JPG_EXTENSION = ".jpg";
    public static final String PNG_EXTENSION = ".png";

    public static final SimpleDateFormat FACEBOOK_BIRTH_DATE_FORMAT = new SimpleDateFormat(
            "MM/dd/yyyy");

    /**
     * The pattern gives millisecond precision plus a numeric zone offset such as +0000, and
     * Locale.US keeps digits and symbols independent of the device locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    public static final int AVATAR_WIDTH_FOR_UPLOAD = 640;

    public static final int MAX_MOVIES = 6;
    public static final int MAX_TV_SHOWS = 6;

    /**
     * Bundle keys: the code that writes a bundle and the code that reads it must use the same
     * constant, or the value is not found.
     */
    public static final String IS_SIGN_UP_BUNDLE_KEY = "is_signup";

    public static final String IS_EDIT_MODE_BUNDLE_KEY = "is_edit_mode";

    public static final String USER_ID_BUNDLE_KEY = "user_id";

    public static final String ROOM_NAME_BUNDLE_KEY = "room_name";

    public static final String USER_NAME_BUNDLE_KEY = "user_name";

    public static final String NEWS_HEADER_BUNDLE_KEY = "news_header";

    public static final String SUB_NEWS_HEADER_BUNDLE_KEY = "news_sub_header";

    public static final String NEWS_BODY_BUNDLE_KEY = "news_body";

    public static final float PROFILE_PHOTO_FACTOR = 1.0f;

}
