/*
 * A list row that shows either a feed entry held in a ParseObject or a D4DUser profile. setData
 * fills it from an entry: when the entry has "fromUser", the author is fetched in the background
 * and the photo, online frame and nickname are set when it arrives; otherwise the author photo and
 * "title" come from the entry itself. In both cases the summary, the optional large photo and the
 * entry's age are set at once. setUser fills the same views from profile fields and sets mUserId,
 * which the row's click listener uses to open ProfileActivity; mData lets late callbacks notice
 * the row was rebound.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.rallatix.datefordate.ProfileActivity;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

import java.util.Date;

public class BuzzElement extends LinearLayout {

    /**
     * Log tag handed to ParseErrorHandler when a fetch fails.
     */
    private static final String TAG = LogUtils.makeLogTag(BuzzElement.class);

    /**
     * Set only by setUser; while null, a click on the row does nothing.
     */
    private String mUserId;
    private AQuery mAQuery;
    /**
     * Pixel size from the glossary_item_size dimension, truncated to int as AQuery's target width.
     */
    private float mItemImageSize;
    /**
     * Assigned only on the branch without "fromUser". Other paths look the view up through
     * getRoundedImageView().
     */
    private RoundedImageView mRoundedImageView;
    private ImageView mOnlineStatusImageView;
    /**
     * The row this view shows now; an author fetched for an earlier row is dropped.
     */
    private ParseObject mData;

    public BuzzElement(final Context context) {
        super(context);
        init();
    }

    public BuzzElement(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors, so the view is complete however it is created.
     */
    private void init() {
        mAQuery = new AQuery(getContext());
        mItemImageSize = getResources().getDimension(R.dimen.glossary_item_size);
        inflateMe();
    }
    private void inflateMe() {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.buzzelement, this);
        // The listener covers the whole row and reads mUserId at click time, not at bind time.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserId != null) {
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    intent.putExtra("userId", mUserId);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setData(final ParseObject data, final int position, final View convertView, final ViewGroup parent) {
        // Stored before any fetch starts so the callbacks can compare against it.
        mData = data;
        if (data != null) {
            if (data.containsKey("fromUser")) {
                // Parse fetches the author only when its data is not loaded yet, then calls back
                // on the main thread.
                data.getParseObject("fromUser").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject user, ParseException e) {
                        // The row was rebound to another entry while the fetch ran, so this author
                        // is dropped.
                        if (data != mData) {
                            return;
                        }
                        // Goes on when there is no error, or when handleParseError returns false
                        // for the error.
                        if (e == null || (e != null && !ParseErrorHandler.handleParseError(getContext(), TAG, e))) {
                            D4DUser d4dUser = D4DUser.fromParseObject(user);
                            setOnlineStatus(d4dUser.isActive());
                            // A "profilePhoto" pointer is preferred and needs its own fetch; a
                            // direct "profilePhotoFile" is the fallback.
                            if (user.has("profilePhoto")) {
                                user.getParseObject("profilePhoto").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject photoObject, ParseException e) {
                                        // This second fetch is also asynchronous, so the rebind
                                        // check is repeated.
                                        if (photoObject != null && data == mData) {
                                            final RoundedImageView roundedImageView = getRoundedImageView();
                                            // Reset to the placeholder first so a recycled row
                                            // never shows the previous person's photo.
                                            roundedImageView.setImageResource(R.drawable.placeholder_userphoto);
                                            final ParseFile photoFile = photoObject.getParseFile("file");
                                            if (photoFile != null) {
                                                if (mAQuery.shouldDelay(position, convertView, parent, photoFile.getUrl())) {
                                                    mAQuery.id(roundedImageView).image(R.drawable.placeholder_userphoto);
                                                } else {
                                                    mAQuery.id(roundedImageView).image(photoFile.getUrl(), true, true,
                                                            (int) mItemImageSize, R.drawable.placeholder_userphoto);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else if (user.has("profilePhotoFile")
                                    && user.getParseFile("profilePhotoFile") != null) {
                                final RoundedImageView roundedImageView = getRoundedImageView();
                                roundedImageView.setImageResource(R.drawable.placeholder_userphoto);
                                final ParseFile photoFile = user.getParseFile("profilePhotoFile");
                                if (photoFile != null) {
                                    if (mAQuery.shouldDelay(position, convertView, parent, photoFile.getUrl())) {
                                        mAQuery.id(roundedImageView).image(R.drawable.placeholder_userphoto);
                                    } else {
                                        mAQuery.id(roundedImageView).image(photoFile.getUrl(), true, true,
                                                (int) mItemImageSize, R.drawable.placeholder_userphoto);
                                    }
                                }
                            }
                            TextView titleTextView = (TextView) findViewById(R.id.title);
                            SetFont.forView(titleTextView, SetFont.CustomFont.HAGIN_CAPS);
                            titleTextView.setText(user.getString("nickname"));
                        }
                    }
                });
            } else {
                // No author pointer: photo and title come straight from the entry, with no fetch.
                mRoundedImageView = (RoundedImageView) findViewById(R.id.photo_circle_iv);
                mRoundedImageView.setImageResource(R.drawable.placeholder_userphoto);
                final ParseFile authorPhoto = data.getParseFile("authorPhoto");
                if (authorPhoto != null) {
                    if (mAQuery.shouldDelay(position, convertView, parent, authorPhoto.getUrl())) {
                        mAQuery.id(mRoundedImageView).image(R.drawable.placeholder_userphoto);
                    } else {
                        mAQuery.id(mRoundedImageView).image(authorPhoto.getUrl(),
                                true, true, (int) mItemImageSize,
                                R.drawable.placeholder_userphoto);
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title);
                SetFont.forView(titleTextView, SetFont.CustomFont.HAGIN_CAPS);
                titleTextView.setText(data.getString("title"));
            }

            TextView summaryTextView = (TextView) findViewById(R.id.summary);
            SetFont.forView(summaryTextView, SetFont.CustomFont.SANS_LIGHT);

            // "lead" wins over "message"; with neither key the summary keeps whatever text it
            // already had.
            if (data.containsKey("lead")) {
                summaryTextView.setText(data.getString("lead"));
            } else if (data.containsKey("message")) {
                summaryTextView.setText(data.getString("message"));
            }

            final SquareImageView iv = (SquareImageView) findViewById(R.id.buzz_element_best_photo_iv);
            if (data.containsKey("photo")) {
                final String photoUrl = data.getParseObject("photo")
                        .getParseFile("file").getUrl();
                iv.setVisibility(VISIBLE);
                iv.setAdjustViewBounds(true);
                final AQuery imageViewAq = new AQuery(iv);

                // Fades in, with an aspect ratio of 1.0 so the image is drawn square.
                imageViewAq.id(iv).image(photoUrl, true, true,
                        (int) mItemImageSize, R.drawable.placeholder_userphoto,
                        ParseApplication.getInstance().getUserPhotoPlaceholder(),
                        AQuery.FADE_IN, 1.0f);
            } else {
                iv.setVisibility(GONE);
            }
            // All units are in milliseconds, matching Date.getTime().
            long diff;
            long sec = 1000;
            long minute = sec * 60;
            long hour = minute * 60;
            long day = hour * 24;
            long week = day * 7;

            String timeStamp = "";

            Date createdAt = data.getCreatedAt();
            Date now = new Date();

            // Example: 90 minutes is 5,400,000 ms, not under an hour but under a day, so 5,400,000
            // / 3,600,000 = 1 gives "1 hour ago"; under one minute gives "0 minutes ago".
            diff = now.getTime() - createdAt.getTime();

            if (diff < hour) {
                int num = (int) (diff / minute);
                timeStamp = pluralizeTime(num, "minute") + " ago";
            } else if (diff < day) {
                int num = (int) (diff / hour);
                timeStamp = pluralizeTime(num, "hour") + " ago";
            } else if (diff < week) {
                int num = (int) (diff / day);
                timeStamp = pluralizeTime(num, "day") + " ago";
            } else {
                int num = (int) (diff / week);
                timeStamp = pluralizeTime(num, "week") + " ago";
            }
            TextView dateTextView = (TextView) findViewById(R.id.date);
            SetFont.forView(dateTextView, SetFont.CustomFont.SANS_LIGHT);
            dateTextView.setText(timeStamp);
            invalidate();
        }
    }

    /**
     * Synchronous and without the mData check, since every value comes from the D4DUser already in
     * memory.
     */
    public void setUser(D4DUser user) {
        mUserId = user.mObjectId;
        final RoundedImageView roundedImageView = getRoundedImageView();
        roundedImageView.setImageResource(R.drawable.placeholder_userphoto);
        setOnlineStatus(user.isActive());
        if (!TextUtils.isEmpty(user.mPhotoUrl)) {
            mAQuery.id(roundedImageView).image(user.mPhotoUrl, true, true,
                    (int) mItemImageSize, R.drawable.placeholder_userphoto);
        }

        TextView titleTextView = (TextView) findViewById(R.id.title);
        SetFont.forView(titleTextView, SetFont.CustomFont.HAGIN_CAPS);
        titleTextView.setText(user.mNickname);

        // Age in whole years from the birth date, never below 0.
        int age = ageFromBirthdate(user.mBirthDate);
        TextView summaryTextView = (TextView) findViewById(R.id.summary);
        SetFont.forView(summaryTextView, SetFont.CustomFont.SANS_LIGHT);
        // Shown as gender and age, e.g. "female, 27".
        summaryTextView.setText(user.mGender + ", " + age);

        TextView dateTextView = (TextView) findViewById(R.id.date);
        SetFont.forView(dateTextView, SetFont.CustomFont.SANS_LIGHT);
        dateTextView.setText(user.mCity + ", " + user.mCountry);
    }

    private RoundedImageView getRoundedImageView() {
        return (RoundedImageView) findViewById(R.id.photo_circle_iv);
    }

    /**
     * Swaps the photo frame drawable; the online variant marks an active user.
     */
    private void setOnlineStatus(final boolean isOnline) {
        final ImageView onlineStatusImageView = (ImageView) findViewById(R.id.profile_photo_frame);
        onlineStatusImageView.setImageResource(isOnline ? R.drawable.photo_circle_frame_online : R.drawable.photo_circle_frame);
    }

    /**
     * Date.getYear counts from 1900 on both sides, so the difference is the plain year gap.
     * Example: born 15 June 2000 and today 10 June 2024 gives 124 - 100 = 24; the months are equal
     * and 10 < 15, so the birthday has not come yet and 23 is returned. A future birth date is
     * clamped to 0.
     */
    public static int ageFromBirthdate(Date birthdate) {
        Date today = new Date();
        int age = today.getYear() - birthdate.getYear();
        if (today.getMonth() < birthdate.getMonth() || today.getMonth() == birthdate.getMonth() && today.getDate() < birthdate.getDate())
            age--;
        if (age < 0) age = 0;
        return age;
    }

    private String pluralizeTime(final int numberOf, final String unit) {
        // Adds "s" to every count but 1: "1 week", "0 weeks", "3 weeks".
        return numberOf + " " + unit + (numberOf == 1 ? "" : "s");
    }
}
