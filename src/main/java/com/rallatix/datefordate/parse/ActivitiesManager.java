package com.rallatix.datefordate.parse;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;

/**
 * Records what the current user did to another user as an "Activity" row: fromUser, toUser, type,
 * the message the buzz row shows under the sender's nickname, and the photo where one was liked.
 * The other user's buzz "You" tab lists these rows; the history tab reads the "viewed" ones.
 * All of them need a logged-in current user.
 */
public class ActivitiesManager {
    private static final String TAG = LogUtils.makeLogTag(ActivitiesManager.class);

    public static void createProfileViewed(ParseUser user) {
        createActivity(user, "viewed", "viewed your profile", null);
    }

    public static void createUserAdored(ParseUser user) {
        createActivity(user, "adored", "adores you", null);
    }

    public static void createInterestedInUser(ParseUser user) {
        createActivity(user, "interested", "is interested in you", null);
    }

    public static void createUserAddedToFavourites(ParseUser user) {
        createActivity(user, "favourited", "added you to favourites", null);
    }

    public static void createQuizRequested(ParseUser user) {
        createActivity(user, "quizRequested", "asks you to take the quiz", null);
    }

    public static void createLikedAPhoto(ParseUser user, ParseObject photo) {
        createActivity(user, "likedPhoto", "liked your photo", photo);
    }

    /**
     * Users are stored as pointers built from their ids, so no user object is saved along. The row
     * is readable by everyone and writable only by its sender, as Favourite rows are.
     */
    private static void createActivity(ParseUser toUser, String type, String message, ParseObject photo) {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        final ParseObject activity = new ParseObject("Activity");
        activity.put("fromUser", ParseUser.createWithoutData("_User", currentUser.getObjectId()));
        activity.put("toUser", ParseUser.createWithoutData("_User", toUser.getObjectId()));
        activity.put("type", type);
        activity.put("message", message);
        if (photo != null) {
            activity.put("photo", photo);
        }
        ParseACL activityACL = new ParseACL(currentUser);
        activityACL.setPublicReadAccess(true);
        activity.setACL(activityACL);
        activity.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // As for the user's own saves: a lost connection or a server hiccup is retried
                // later, anything else goes to the error handler.
                if (e != null && (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.INTERNAL_SERVER_ERROR)) {
                    activity.saveEventually();
                } else if (e != null) {
                    ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e);
                }
            }
        });
    }
}
