package com.rallatix.datefordate.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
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
import com.parse.ParseUser;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

/**
 * A user's round photo with the online frame, "nickname, age" below it and, on the profile
 * screen, the user's current shout. Used in layouts (profile, quiz, chat) and as the sneak peek
 * list row.
 */
public class ProfilePhoto extends LinearLayout {
    private static final String TAG = LogUtils.makeLogTag(ProfilePhoto.class);
    private AQuery mAQuery;
    private float mItemImageSize;

    public ProfilePhoto(final Context context) {
        super(context);
        init();
    }

    public ProfilePhoto(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Orientation is set before the children are inflated into this layout.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mAQuery = new AQuery(getContext());
        // Pixel size used as the target width for the downloaded photo.
        mItemImageSize = getResources().getDimension(R.dimen.glossary_item_size);
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_photo_view, this);
    }

    /**
     * For a single, fetched user. When the user carries no photo URL yet, only a pointer to the
     * profile photo, that photo is fetched and shown when it arrives.
     */
    public void setUser(final ParseUser user, final boolean showShout) {
        final D4DUser d4dUser = D4DUser.fromParseObject(user);
        setUser(d4dUser, showShout, 0, null, null);
        final ParseObject profilePhoto = user.getParseObject("profilePhoto");
        if (TextUtils.isEmpty(d4dUser.mPhotoUrl) && profilePhoto != null) {
            profilePhoto.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject photo, ParseException e) {
                    if (e != null) {
                        ParseErrorHandler.handleParseError(getContext(), TAG, e);
                    } else if (photo.getParseFile("file") != null) {
                        final ParseFile photoFile = photo.getParseFile("file");
                        showPhoto(photoFile.getUrl());
                    }
                }
            });
        }
    }

    /**
     * position, convertView and parent come from a list adapter: during a fling only the
     * placeholder is set and the photo is requested on a later bind. Outside lists parent is null.
     * showShout adds the user's current shout under the name when there is one.
     */
    public void setUser(final D4DUser user, final boolean showShout, final int position,
                        final View convertView, final ViewGroup parent) {
        final ImageView onlineStatusImageView = (ImageView) findViewById(R.id.profile_photo_online_iv);
        onlineStatusImageView.setImageResource(user.isActive() ? R.drawable.photo_circle_frame_online : R.drawable.photo_circle_frame);

        final RoundedImageView photoImageView = (RoundedImageView) findViewById(R.id.profile_photo_iv);
        if (TextUtils.isEmpty(user.mPhotoUrl)) {
            photoImageView.setImageResource(R.drawable.placeholder_userphoto);
        } else if (parent != null && mAQuery.shouldDelay(position, convertView, parent, user.mPhotoUrl)) {
            mAQuery.id(photoImageView).image(R.drawable.placeholder_userphoto);
        } else {
            showPhoto(user.mPhotoUrl);
        }

        // mBirthDate is never null: D4DUser defaults it when missing.
        final TextView nameTextView = (TextView) findViewById(R.id.profile_photo_name_tv);
        SetFont.forView(nameTextView, SetFont.CustomFont.HAGIN_CAPS);
        nameTextView.setText(user.mNickname + ", " + BuzzElement.ageFromBirthdate(user.mBirthDate));

        final TextView shoutTextView = (TextView) findViewById(R.id.profile_photo_shout_tv);
        SetFont.forView(shoutTextView, SetFont.CustomFont.SANS_LIGHT);
        if (showShout && !TextUtils.isEmpty(user.mCurrentShout)) {
            shoutTextView.setText(user.mCurrentShout);
            shoutTextView.setVisibility(VISIBLE);
        } else {
            shoutTextView.setVisibility(GONE);
        }
    }

    private void showPhoto(final String url) {
        mAQuery.id(findViewById(R.id.profile_photo_iv)).image(url, true, true,
                (int) mItemImageSize, R.drawable.placeholder_userphoto);
    }
}
