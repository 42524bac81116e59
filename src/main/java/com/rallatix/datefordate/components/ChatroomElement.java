/*
 * A chat list row: a vertical LinearLayout that inflates the chatroomelement layout into itself.
 * Three setters fill it independently. setUserFromChat sets the other user's name, online frame
 * and avatar. setTime shows how long ago the chat was updated, and setMessage sets the summary
 * text. Each setter looks its views up by id at call time, so they can be called in any order when
 * a row is bound.
 */
package com.rallatix.datefordate.components;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.model.Chat;
import com.rallatix.datefordate.util.SetFont;
import com.rallatix.datefordate.util.TimeInEnglish;

import java.util.Date;

public class ChatroomElement extends LinearLayout {
    private AQuery mAQuery;
    private float mItemImageSize;

    public ChatroomElement(final Context context) {
        super(context);
        init();
    }

    public ChatroomElement(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Set before inflating so the inflated children stack vertically.
        setOrientation(VERTICAL);
        mAQuery = new AQuery(getContext());
        mItemImageSize = getResources().getDimension(R.dimen.glossary_item_size);
        inflateMe();
    }

    private void inflateMe() {
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chatroomelement, this);
    }

    public void setUserFromChat(Chat chat, int position, final View convertView, final ViewGroup parent) {
        TextView titleTextView = (TextView) findViewById(R.id.title);
        SetFont.forView(titleTextView, SetFont.CustomFont.HAGIN_CAPS);
        titleTextView.setText(chat.mUserName);

        RoundedImageView roundedImageView = (RoundedImageView) findViewById(R.id.photo_circle_iv);
        ImageView isOnlineImageView = (ImageView) findViewById(R.id.profile_photo_frame);
        isOnlineImageView.setImageResource(chat.mIsActive ? R.drawable.photo_circle_frame_online : R.drawable.photo_circle_frame);
        // position, convertView and parent come from the list's getView so AQuery can tell whether
        // the list is scrolling fast; if so, only the placeholder is set.
        if (mAQuery.shouldDelay(position, convertView, parent, chat.mUserAvatarUrl)) {
            mAQuery.id(roundedImageView).image(R.drawable.placeholder_userphoto);
        } else {
            mAQuery.id(roundedImageView).image(chat.mUserAvatarUrl, true, true, (int) mItemImageSize, R.drawable.placeholder_userphoto);
        }
    }

    public void setTime(final Date updatedAt) {
        final TextView dateTextView = (TextView) findViewById(R.id.date);
        SetFont.forView(dateTextView, SetFont.CustomFont.SANS_REGULAR);
        // A null time clears the text so a recycled row shows no stale value.
        if (updatedAt == null)  {
            dateTextView.setText("");
        } else {
            final Date now = new Date();
            // Passes the elapsed milliseconds, a one-second unit and "just now"; the wording
            // itself comes from TimeInEnglish.
            dateTextView.setText(TimeInEnglish.englishTimeOf(now.getTime() - updatedAt.getTime(), DateUtils.SECOND_IN_MILLIS, "just now"));
        }
    }

    public void setMessage(String message) {
        final TextView summaryTextView = (TextView) findViewById(R.id.summary);
        SetFont.forView(summaryTextView, SetFont.CustomFont.SANS_REGULAR);
        summaryTextView.setText(message);
    }
}
