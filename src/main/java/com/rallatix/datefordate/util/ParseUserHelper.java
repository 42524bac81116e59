/*
 * Static helpers around a Parse user: they read and write profile fields, store related objects in
 * numbered slots, group nearby users into distance bands for a sectioned list, and run the login,
 * sign-up, report and logout flows. The setters and completeness checks only change the in-memory
 * object. The methods that save are didLogInUser, didCreateAccount, reportUser and logout, each in
 * the background. Each retries with saveEventually on a connection failure or internal server
 * error and passes any other error to ParseErrorHandler. isSignUpFinished also writes the isActive
 * flag, so any caller that checks completeness changes the user as a side effect.
 */
package com.rallatix.datefordate.util;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.components.BuzzElement;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.fragments.MusicFragment;
import com.rallatix.datefordate.model.Badge;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.model.Movie;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUserHelper {
    private static final String TAG = "ParseUserHelper";
    /**
     * Each slotted category holds at most six objects, under keys numbered 1 through the count;
     * the badge and movie getters scan exactly that range, and their setters reject longer lists.
     */
    public static final int USER_MOVIES_COUNT = 6;
    public static final int USER_TV_SHOWS_COUNT = 6;
    public static final int USER_MUSIC_COUNT = 6;
    public static final int USER_BADGES_COUNT = 6;

    /**
     * Key patterns filled by String.format with a 1-based slot number, so MOVIE_FORMATED_KEY with
     * 3 becomes "movie_3".
     */
    public static final String MOVIE_FORMATED_KEY = "movie_%d";
    public static final String TV_SHOW_FORMATED_KEY = "tvShow_%d";
    public static final String MUSIC_FORMATED_KEY = "music_%d";
    public static final String BADGE_FORMATED_KEY = "badge_%d";

    /**
     * Returns one flat list mixing String section titles and D4DUser entries, each title followed
     * by the users under it. Null or empty input gives an immutable empty list. Without the
     * viewer's location, every input entry goes under a single "don't know" title in input order.
     * With a location, null users are dropped and the rest are bucketed by distance.
     */
    static public List<Object> nearbyPeopleStructureWithSectionTitles(List<D4DUser> nearbyUsers, Location userLocation) {
        List<Object> result;
        if(nearbyUsers == null || nearbyUsers.size() == 0) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>();
            // Ring lower bounds in meters, the unit Location.distanceBetween returns. Ring i spans
            // from bound i to bound i+1, and the last ring reaches 100,000,000 m. The titles below
            // line up with these bounds by index, so both arrays must keep the same length.
            int[] userRingCount = new int[]{0, 700, 1400, 2600, 5000, 15000, 50000, 100000};
            String[] nearbyPeopleTitles = new String[]{
                    "Across the street",
                    "Around the corner",
                    "10 minute walk",
                    "A few blocks away",
                    "A few bus stops",
                    "20 minutes by car",
                    "Other city",
                    "Far away"};
            // One bucket per ring, filled in input order so users keep their relative order inside
            // a section.
            List<D4DUser>[] userDivisionByLocation = new List[userRingCount.length];
            for (int itemIdx = 0; itemIdx < userRingCount.length; itemIdx++) {
                userDivisionByLocation[itemIdx] = new ArrayList<>();
            }

            if(userLocation == null) {
                result.add("We don't know how far away");
                for (int idx = 0; idx < nearbyUsers.size(); idx++) {
                    result.add(nearbyUsers.get(idx));
                }
            } else {
                for (int idx = 0; idx < nearbyUsers.size(); idx++) {
                    D4DUser user = nearbyUsers.get(idx);
                    if (user != null) {
                        if(user.mLatitude != null && user.mLongitude != null) {
                            float[] distance = new float[1];
                            // distanceBetween writes the distance in meters into distance[0].
                            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), user.mLatitude, user.mLongitude, distance);
                            for (int ringIdx = 0; ringIdx < userRingCount.length; ringIdx++) {
                                int startRing = userRingCount[ringIdx];
                                int endRing = 100000000;
                                if (ringIdx < userRingCount.length - 1) {
                                    endRing = userRingCount[ringIdx + 1];
                                }
                                // Both ends are inclusive, so a value exactly on a boundary
                                // matches the nearer ring first, and the break stops it from being
                                // added twice. Example: 1,000 m fails ring 0 (0–700) and lands in
                                // ring 1 (700–1,400), "Around the corner"; exactly 700 m lands in
                                // ring 0.
                                if (distance[0] >= startRing && distance[0] <= endRing) {
                                    userDivisionByLocation[ringIdx].add(user);
                                    break;
                                }
                            }
                        } else {
                            // Users without a known position go to the last ring
                            userDivisionByLocation[userRingCount.length - 1].add(user);
                        }
                    }
                }

                // Rings are emitted nearest first, and empty rings produce no title.
                for (int idx = 0; idx < userRingCount.length; idx++) {
                    if (userDivisionByLocation[idx].size() > 0) {
                        result.add(nearbyPeopleTitles[idx]);
                        result.addAll(userDivisionByLocation[idx]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Prepares the logged-in user and saves it once: _setupChannel, updateUserLocation and
     * setupMixpanel (through isSignUpFinished) put fields that the single saveInBackground below
     * persists. _setupChannel runs before _addNotificationsChannelsForInstallation, which reads
     * "channel" from ParseUser.getCurrentUser(). When that is the same object, the new channel
     * name is subscribed right away.
     */
    public static void didLogInUser(ParseUser currentUser, final MixpanelAPI mixpanel) {
        _setupChannel(currentUser);
        setupMixpanel(mixpanel);
        updateUserLocation(currentUser);
        _addNotificationsChannelsForInstallation();
        ChatsManager.logInCurrentUserToChat();
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Connection failures and internal server errors are queued with saveEventually to
                // retry later; any other error is reported, and the changes stay unsaved on the
                // server.
                if(e != null && (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.INTERNAL_SERVER_ERROR)){
                    currentUser.saveEventually();
                } else if(e != null) {
                    ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e);
                }
            }
        });
    }

    /**
     * Only fills "channel" when it is missing, so an existing name is kept across logins; an
     * objectId "abc" gives "user_abc".
     */
    private static void _setupChannel(ParseUser parseUser) {
        if(parseUser.get("channel") == null) {
            parseUser.put("channel", String.format("user_%s", parseUser.getObjectId()));
        }
    }

    /**
     * Like didLogInUser but for a new account. It also stores isActive from isSignUpFinished,
     * copies the username into the email when no email is set, and does not log into chat. All
     * changes reach the server through the one saveInBackground below.
     */
    public static void didCreateAccount(final ParseUser currentUser, final MixpanelAPI mixpanel) {
        _setupChannel(currentUser);
        updateUserLocation(currentUser);
        setupMixpanel(mixpanel);
        _addNotificationsChannelsForInstallation();
        // isSignUpFinished already puts isActive itself; this put stores the same value again.
        currentUser.put("isActive", ParseUserHelper.isSignUpFinished(currentUser));
        if (TextUtils.isEmpty(currentUser.getEmail()) && currentUser.getUsername() != null) {
            currentUser.setEmail(currentUser.getUsername());
        }
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null && (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.INTERNAL_SERVER_ERROR)) {
                    currentUser.saveEventually();
                } else if (e != null) {
                    ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e);
                }
            }
        });
    }

    /**
     * Rebuilds the installation's push setup for the current user. It subscribes to the user's
     * private channel when that is non-empty and always to "news", sets the channel field to those
     * names, and points "owner" at the user. With no current user, only "news" is set and owner is
     * left unchanged.
     */
    private static void _addNotificationsChannelsForInstallation() {
        final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();

        // Setup channels
        ParseUser currentUser = ParseUser.getCurrentUser();
        JSONArray channels = new JSONArray();
        if(currentUser != null) {
            String privateChannelName = currentUser.getString("channel");
            if (privateChannelName != null && privateChannelName.length() > 0) {
                Log.d("TAG", "Subscribing user to " + privateChannelName);
                channels.put(privateChannelName);
                ParsePush.subscribeInBackground(privateChannelName);
            }

            // Set owner
            currentInstallation.put("owner", ParseUser.createWithoutData("_User", currentUser.getObjectId()));
        }

        // subscribe to news
        ParsePush.subscribeInBackground("news");
        channels.put("news");
        // Assigns the whole array built above, replacing the previous value of the channels field
        // rather than appending to it.
        currentInstallation.put("channels", channels);

        currentInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null && (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.INTERNAL_SERVER_ERROR)){
                    currentInstallation.saveEventually();
                } else if(e != null) {
                    ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e);
                }
            }
        });
    }

    /**
     * Puts the device's position from Locater as a ParseGeoPoint; when Locater has none, the
     * stored location is left unchanged. Nothing is saved here.
     */
    public static void updateUserLocation(ParseUser currentUser) {
        Location currentLocation = Locater.getInstance(ParseApplication.getInstance()).currentLocation();

        if(currentLocation != null){
            currentUser.put("location", new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    /**
     * Setters like this one only put the value on the in-memory user; the caller must save it.
     */
    public static void setDateOfBirth(ParseUser currentUser, Date selectedBirthdate) {
        currentUser.put("birthDate", selectedBirthdate);
    }

    public static void setGender(ParseUser currentUser, String gender) {
        currentUser.put("gender", gender);
    }

    public static void setLookingFor(ParseUser currentUser, String lookingFor) {
        currentUser.put("lookingFor", lookingFor);
    }

    /**
     * Stored as the strings "yes" or "no" rather than a boolean; the matching readers treat
     * anything but "yes", including a missing field, as false.
     */
    public static void setInterestedInMan(ParseUser currentUser, boolean isChecked) {
        currentUser.put("interestedInMen", isChecked ? "yes" : "no");
    }

    public static void setInterestedInWoman(ParseUser currentUser, boolean isChecked) {
        currentUser.put("interestedInWomen", isChecked ? "yes" : "no");
    }

    public static void setCity(ParseUser currentUser, String city) {
        currentUser.put("city", city);
    }

    public static void setCountry(ParseUser currentUser, String country) {
        currentUser.put("country", country);
    }

    public static void setNickname(ParseUser currentUser, String nickname) {
        currentUser.put("nickname", nickname);
    }

    /**
     * Returns null when the user has no quizAnswers object, which isQuizFinished treats as not
     * done.
     */
    public static JSONObject getAnswers(ParseObject providedUser) {
        return providedUser.getJSONObject("quizAnswers");
    }

    public static String getQuestionTitle(ParseObject question) {
        return question.getString("title");
    }

    public static String getAnswer1(ParseObject question) {
        return question.getString("");
    }

    public static String getAnswer2(ParseObject question) {
        return question.getString("");
    }

    public static String getQuestionHumanId(ParseObject question) {
        return question.getString("");
    }

    /**
     * Null-safe; a user whose isActive field was never set reads as not signed, since getBoolean
     * gives false for a missing key.
     */
    public static boolean isUserSigned(ParseUser parseUser) {
        return parseUser != null && parseUser.getBoolean("isActive");
    }

    public static String getNickname(ParseUser currentUser) {
        return currentUser.getString("nickname");
    }

    public static String getCountry(ParseUser currentUser) {
        return currentUser.getString("country");
    }

    public static String getCity(ParseUser currentUser) {
        return currentUser.getString("city");
    }

    public static String getGender(ParseUser currentUser) {
        return currentUser.getString("gender");
    }

    public static Date getBirthdate(ParseUser currentUser) {
        return currentUser.getDate("birthDate");
    }

    public static String getLookingFor(ParseUser currentUser) {
        return currentUser.getString("lookingFor");
    }

    public static boolean isInterestedInMan(ParseUser currentUser) {
        return ("yes".equals(currentUser.getString("interestedInMen")));
    }

    public static boolean isInterestedInWoman(ParseUser currentUser) {
        return ("yes".equals(currentUser.getString("interestedInWomen")));
    }

    /**
     * Returns an immutable empty list when the user has no "music" object or it lacks an "artists"
     * array; otherwise converts the array with MusicArtist.jsonArrayToList.
     */
    public static List<MusicFragment.MusicArtist> getArtists(ParseUser parseUser){
        List<MusicFragment.MusicArtist> result;
        if(parseUser.getJSONObject("music") != null && parseUser.getJSONObject("music").optJSONArray("artists") != null){
            JSONArray musicArtists = parseUser.getJSONObject("music").optJSONArray("artists");
            result = MusicFragment.MusicArtist.jsonArrayToList(musicArtists);
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * True only when nickname, birth date, looking-for, gender, city and country are all present
     * and at least one of the two interest flags is "yes". Every check runs; a failing one just
     * clears the result.
     */
    public static boolean isBasicInfoFinished(ParseUser parseUser) {
        boolean result = true;

        if(TextUtils.isEmpty(getNickname(parseUser))) {
            result = false;
        }

        if(getBirthdate(parseUser) == null) {
            result = false;
        }

        if(TextUtils.isEmpty(getLookingFor(parseUser))) {
            result = false;
        }

        if(TextUtils.isEmpty(getGender(parseUser))) {
            result = false;
        }

        if(!isInterestedInMan(parseUser) && !isInterestedInWoman(parseUser)) {
            result = false;
        }

        if(TextUtils.isEmpty(getCity(parseUser))) {
            result = false;
        }

        if(TextUtils.isEmpty(getCountry(parseUser))) {
            result = false;
        }

        return result;
    }

    /**
     * Completeness depends only on a profilePhoto pointer being set, not on the photo's content.
     */
    public static boolean isPhotosFinished(ParseUser parseUser) {
        boolean result = true;

        if(parseUser.getParseObject("profilePhoto") == null) {
            result = false;
        }

        return result;
    }

    public static boolean isQuizFinished(ParseUser parseUser) {
        boolean result = true;

        if(getAnswers(parseUser) == null) {
            result = false;
        }

        return result;
    }

    /**
     * Sign-up counts as done when basic info and the profile photo are complete; the quiz is not
     * required. The outcome is also put into isActive on the given user, unsaved, so callers that
     * only ask the question still modify the object.
     */
    public static boolean isSignUpFinished(ParseUser parseUser) {
        boolean result = true;

        if(!isBasicInfoFinished(parseUser)) {
            result = false;
        }

        if(!isPhotosFinished(parseUser)) {
            result = false;
        }

        setIsActive(parseUser, result);

        return result;
    }

    public static void setIsActive(ParseUser parseUser, boolean isActive) {
        parseUser.put("isActive", isActive);
    }

    /**
     * Fills the option pattern with counter to form the key, e.g. BADGE_FORMATED_KEY with 2 reads
     * "badge_2"; an empty slot gives null.
     */
    public static ParseObject getItemFromUser(ParseUser parseUser, int counter, String option) {
        return parseUser.getParseObject(String.format(option, counter));
    }

    /**
     * Counts only non-empty slots 1..maxSize, so a gap anywhere makes this false; e.g. three of
     * six movie slots set gives 3 != 6.
     */
    public static boolean areAllItemsFilled(ParseUser user, String option, int maxSize) {
        return getUserItems(user, option, maxSize).size() == maxSize;
    }

    /**
     * A null object removes the key instead of storing null, leaving the slot empty for
     * getItemFromUser.
     */
    public static void setItemOnUser(ParseUser parseUser, ParseObject object, String option, int counter) {
        if(object != null) {
            parseUser.put(String.format(option, counter), object);
        } else {
            parseUser.remove(String.format(option, counter));
        }
    }

    //region Badges
    public static void setBadgesFromList(List<Badge> selectedItems, ParseUser user) {
        // A list longer than USER_BADGES_COUNT is ignored entirely. Slots 1..n are written from
        // list positions 0..n-1. Unlike the movie and generic setters, slots after the list are
        // left as they were.
        if(selectedItems != null && selectedItems.size() <= USER_BADGES_COUNT) {
            for(int i = 1; i <= selectedItems.size(); i++) {
                setItemOnUser(user, selectedItems.get(i - 1), BADGE_FORMATED_KEY, i);
            }
        }
    }

    /**
     * Reads slots 1..USER_BADGES_COUNT in order and skips empty ones, so gaps are closed up in the
     * returned list.
     */
    public static List<Badge> getUserBadges(ParseUser parseUser) {
        List<Badge> result = new ArrayList<>();

        for(int i = 1; i <= USER_BADGES_COUNT; i++) {
            Badge badge = (Badge) getItemFromUser(parseUser, i, BADGE_FORMATED_KEY);
            if(badge != null) {
                result.add(badge);
            }
        }

        return result;
    }
    //endregion

    //region Movies
    public static void setMoviesFromList(List<Movie> selectedItems, ParseUser user) {
        // Writes slots 1..n, then removes every later slot up to USER_MOVIES_COUNT so the stored
        // set matches the list. With 4 movies, movie_1 to movie_4 are set and movie_5 and movie_6
        // are removed. A longer list changes nothing.
        if(selectedItems != null && selectedItems.size() <= USER_MOVIES_COUNT) {
            for(int i = 1; i <= selectedItems.size(); i++) {
                setItemOnUser(user, selectedItems.get(i - 1), MOVIE_FORMATED_KEY, i);
            }

            // Remove remain items
            if(selectedItems.size() < USER_MOVIES_COUNT) {
                for(int i = selectedItems.size() + 1; i <= USER_MOVIES_COUNT; i++) {
                    setItemOnUser(user, null, MOVIE_FORMATED_KEY, i);
                }
            }
        }
    }

    /**
     * Same slot scan as getUserBadges, returning movies in slot order without gaps.
     */
    public static List<Movie> getUserMovies(ParseUser parseUser) {
        List<Movie> result = new ArrayList<>();

        for(int i = 1; i <= USER_MOVIES_COUNT; i++) {
            Movie movie = (Movie) getItemFromUser(parseUser, i, MOVIE_FORMATED_KEY);
            if(movie != null) {
                result.add(movie);
            }
        }

        return result;
    }
    //endregion

    //region Generic items
    public static List<ParseObject> getUserItems(ParseUser user, String option, int maxSize) {
        // Generic form of the slot scan for any key pattern and slot count.
        List<ParseObject> result = new ArrayList<>();

        for(int i = 1; i <= maxSize; i++) {
            ParseObject object = getItemFromUser(user, i, option);
            if(object != null) {
                result.add(object);
            }
        }

        return result;
    }

    /**
     * Generic form of setMoviesFromList: writes slots 1..n from the list and clears the rest up to
     * maxSize; a list longer than maxSize is ignored.
     */
    public static void setItemsFromList(ArrayList<ParseObject> selectedItems, ParseUser user, String option, int maxSize) {
        if(selectedItems != null && selectedItems.size() <= maxSize) {
            for(int i = 1; i <= selectedItems.size(); i++) {
                setItemOnUser(user, selectedItems.get(i - 1), option, i);
            }

            // Remove remain items
            if(selectedItems.size() < maxSize) {
                for(int i = selectedItems.size() + 1; i <= maxSize; i++) {
                    setItemOnUser(user, null, option, i);
                }
            }
        }
    }
    //endregion


    //region Report
    public static void reportUser(ParseUser user) {
        // Saves a UserReport row with pointers to the reported user and to the current user as
        // sender; ParseUser.getCurrentUser() must not be null here.
        final ParseObject report = ParseObject.create("UserReport");
        report.put("user", ParseObject.createWithoutData("_User", user.getObjectId()));
        report.put("sender", ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
        report.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Hide sending progress dialog
                EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());

                // The hide-dialog event is posted sticky before the error check. The dialog
                // therefore closes on success and failure alike, and a subscriber that registers
                // later still receives it.
                if(e != null && (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.INTERNAL_SERVER_ERROR)){
                    report.saveEventually();
                } else if(e != null) {
                    ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e);
                }
            }
        });
    }
    //endregion

    public static void logout() {
        // When a user is logged in, clears the push setup first. It unsubscribes from every
        // channel in the installation's list, empties the list, removes owner and saves the
        // installation in the background. ParseUser.logOut and the application clear run straight
        // after, without waiting for that save, and run even when no user was logged in.
        ParseUser currentParseUser = ParseUser.getCurrentUser();
        if(currentParseUser != null){
            final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            if(currentInstallation != null){
                // Unsubscribe user from all subscribed channels
                List<String> subscribedChennels = ParseInstallation.getCurrentInstallation().getList("channels");
                for (String channel : subscribedChennels) {
                    ParsePush.unsubscribeInBackground(channel);
                }

                // Clean all channels and remove owner
                currentInstallation.put("channels", new JSONArray());
                // owner is removed only when it is set.
                if(currentInstallation.get("owner") != null) {
                    currentInstallation.remove("owner");
                }

                currentInstallation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null && (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.INTERNAL_SERVER_ERROR)){
                            currentInstallation.saveEventually();
                        } else if(e != null) {
                            ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e);
                        }
                    }
                });
            }
        }

        ParseUser.logOut();

        ParseApplication.getInstance().clear();
    }


    // Analytics
    public static void setupMixpanel(MixpanelAPI mixpanel) {
        // Does nothing without a Mixpanel instance. A current user whose sign-up is finished is
        // identified by objectId; anyone else is identified as "unknown". The isSignUpFinished
        // check also puts isActive on the current user.
        if(mixpanel != null){
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null && ParseUserHelper.isSignUpFinished(currentUser)) {
                // Identify user
                mixpanel.identify(currentUser.getObjectId());
                mixpanel.getPeople().identify(currentUser.getObjectId());

                // Update user data
                try {
                    JSONObject userData = new JSONObject();
                    // Keys starting with "$" are Mixpanel's reserved profile properties; Premium
                    // is always sent as true.
                    userData.put("$username", currentUser.getUsername());
                    userData.put("$email", currentUser.getEmail());
                    userData.put("$first_name", getNickname(currentUser));
                    userData.put("$created", currentUser.getCreatedAt());
                    userData.put("Gender", getGender(currentUser));
                    userData.put("Premium", true);
                    userData.put("Birth Date", getBirthdate(currentUser));
                    mixpanel.getPeople().set(userData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Setup extra parameters
                if (isInterestedInMan(currentUser)) {
                    // Interest flags are only set when "yes"; nothing here removes a value set
                    // earlier.
                    mixpanel.getPeople().set("Interested in Men", "yes");
                }

                if (isInterestedInWoman(currentUser)) {
                    mixpanel.getPeople().set("Interested in Women", "yes");
                }


                // Add super properties
                try {
                        // These super properties will be sent with *every* event.
                    JSONObject superProperties = new JSONObject();
                    // Age is derived from the stored birth date through
                    // BuzzElement.ageFromBirthdate, and interest flags are added only when "yes".
                    superProperties.put("created", currentUser.getCreatedAt());
                    superProperties.put("Gender", getGender(currentUser));
                    superProperties.put("Premium", true);
                    superProperties.put("Age", BuzzElement.ageFromBirthdate(getBirthdate(currentUser)));
                    if (isInterestedInMan(currentUser)) {
                        superProperties.put("Interested in Men", "yes");
                    }
                    if (isInterestedInWoman(currentUser)) {
                        superProperties.put("Interested in Women", "yes");
                    }
                    mixpanel.registerSuperProperties(superProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mixpanel.identify("unknown");
            }
        }
    }
}
