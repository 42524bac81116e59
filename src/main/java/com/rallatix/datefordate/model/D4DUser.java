/*
 * Plain snapshot of a user's profile fields. It is built either from a JSON user object or from a
 * Parse user object, and isActive checks whether the last-active time falls within ten minutes.
 * The JSON builder parses dates through fromGMTString, which returns the current time when a
 * string cannot be parsed. The two builders differ on missing data: the JSON one throws on a
 * missing required key and sets lookingFor to an empty string, while the Parse one leaves absent
 * fields null and defaults the birth date to now.
 */
package com.rallatix.datefordate.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.rallatix.datefordate.Constants;
import com.rallatix.datefordate.util.LogUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class D4DUser {
    private static final String TAG = LogUtils.makeLogTag(D4DUser.class);
    public String mObjectId;
    public String mCity;
    public String mCountry;
    public String mNickname;
    public String mCurrentShout;
    public String mGender;
    public Date mUpdatedAt;
    public String mPhotoUrl;
    public Double mLongitude;
    public Double mLatitude;
    public String mPhotoObjectId;
    public Date mBirthDate;
    public Date mLastActive;
    public String mLookingFor;

    public D4DUser() {
    }

    /**
     * getString throws JSONException when any of objectId, city, country, nickname, gender,
     * birthDate.iso or updatedAt is missing. The other keys are optional: currentShout becomes an
     * empty string, lookingFor becomes "", and lastActive becomes null when absent.
     */
    public static D4DUser fromJsonObject(JSONObject user) throws JSONException {
        D4DUser u = new D4DUser();
        u.mObjectId = user.getString("objectId");
        u.mCity = user.getString("city");
        u.mCountry = user.getString("country");
        u.mNickname = user.getString("nickname");
        u.mCurrentShout = user.optString("currentShout");
        u.mGender = user.getString("gender");
        String dateStr = user.getJSONObject("birthDate").getString("iso");
        u.mBirthDate = fromGMTString(dateStr);
        String updatedAtStr = user.getString("updatedAt");
        u.mUpdatedAt = fromGMTString(updatedAtStr);

        JSONObject photo = user.optJSONObject("profilePhoto");
        if ( photo != null ) {
            u.mPhotoObjectId = photo.getString("objectId");
        }

        JSONObject location = user.optJSONObject("location");
        if ( location != null ) {
            // optDouble gives NaN, not null, when a coordinate is missing inside a location that
            // is present.
            u.mLatitude = location.optDouble("latitude");
            u.mLongitude = location.optDouble("longitude");
        }

        // The avatar URL prefers profilePhotoFile.url and falls back to the url of the file inside
        // profilePhoto.
        JSONObject photoFile = user.optJSONObject("profilePhotoFile");
        if ( (photoFile != null) && (photoFile.has("url")) ) {
            u.mPhotoUrl = photoFile.getString("url");
        } else if ( (photo != null) && (photo.has("file")) ) {
            JSONObject file = photo.optJSONObject("file");
            if ( file != null ) {
                u.mPhotoUrl = file.optString("url");
            }
        }

        if ( user.has("lookingFor") ) {
            u.mLookingFor = user.getString("lookingFor");
        } else {
            u.mLookingFor = "";
        }

        if ( user.has("lastActive") ) {
            JSONObject lastActive = user.getJSONObject("lastActive");
            u.mLastActive = fromGMTString(lastActive.getString("iso"));
        } else {
            u.mLastActive = null;
        }

        return u;
    }

    /**
     * For example, a user last active 5 minutes ago gives 300000 < 600000, so the result is true,
     * and one last active 11 minutes ago gives false. A null last-active time is also false.
     */
    public boolean isActive() {
        boolean result = false;
        if ( mLastActive != null ) {
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            // active within the last 10 minutes
            if ( now.getTime() - mLastActive.getTime() < 600000L ) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null input returns null.
     */
    public static D4DUser fromParseObject(ParseObject user) {
        D4DUser u = null;
        if ( user != null ) {
            u = new D4DUser();

            u.mObjectId = user.getObjectId();
            u.mUpdatedAt = user.getUpdatedAt();
            u.mCity = user.getString("city");
            u.mCountry = user.getString("country");
            u.mNickname = user.getString("nickname");
            u.mCurrentShout = user.getString("currentShout");
            u.mGender = user.getString("gender");
            u.mUpdatedAt = user.getUpdatedAt();

            // The birth date starts as the current time and is replaced only when a birthDate
            // value can be read.
            u.mBirthDate = new Date();
            try {
                if ( user.getDate("birthDate") != null ) {
                    u.mBirthDate = user.getDate("birthDate");
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "", e);
            }

            ParseGeoPoint location = user.getParseGeoPoint("location");
            if ( location != null ) {
                u.mLatitude = location.getLatitude();
                u.mLongitude = location.getLongitude();
            }

            ParseObject photo = user.getParseObject("profilePhoto");
            if ( photo != null ) {
                u.mPhotoObjectId = photo.getObjectId();
            }

            // Uses the same avatar precedence as the JSON path: the direct file first, then the
            // file of the photo object.
            ParseFile photoFile = user.getParseFile("profilePhotoFile");
            if ( (photoFile != null) && (photoFile.getUrl() != null) ) {
                u.mPhotoUrl = photoFile.getUrl();
            } else if ( (photo != null) && (photo.has("file")) ) {
                u.mPhotoUrl = photo.getParseFile("file").getUrl();
            }
            // Unlike the JSON path, a missing lookingFor stays null here.
            u.mLookingFor = user.getString("lookingFor");
            u.mLastActive = user.getDate("lastActive");

        }
        return u;
    }

    /**
     * Changes a trailing "Z" to "+0000" before parsing with Constants.DATE_FORMAT. For example,
     * "…T10:00:00.000Z" becomes "…T10:00:00.000+0000". When parsing fails, the error is logged and
     * the current time is returned, so a bad string never yields null.
     */
    public static Date fromGMTString(final String dateStr) {
        Date toReturn = null;
        try {
            toReturn = Constants.DATE_FORMAT.parse(dateStr.replaceAll("Z$", "+0000"));
        } catch (ParseException e) {
            LogUtils.LOGE(TAG, "", e);
            toReturn = new Date();
        }
        return toReturn;
    }
}
