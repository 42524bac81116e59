/*
 * Exercises the profile screen opened for another member through an intent carrying their object
 * id, and the user's own profile reached from the main screen. Each test builds its members, opens
 * ProfileActivity with openProfile, and waits for the asynchronously loaded content before
 * asserting. The effects on the server are checked by counting stored rows with rows(), which
 * filters on the current user as fromUser. The star helpers read the favourite menu item only
 * after the menu exists, which happens once the shown user is loaded.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class ProfileTest extends AppTest {

    /**
     * The screen finds the member to show from the "userId" extra, and setup() runs it through
     * create, start and resume so its loading begins at once.
     */
    private static ProfileActivity openProfile(ParseUser user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("userId", user.getObjectId());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /**
     * Both overloads cast the found view to TextView, so the id must name a text view inside the
     * given activity or parent view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Rows of the class from the current user to the other (of the type, when given). */
    private static int rows(String className, ParseUser to, String type) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        query.whereEqualTo("toUser", to);
        if (type != null) {
            query.whereEqualTo("type", type);
        }
        return query.count();
    }

    /** The star in the action bar (the menu is built once the user is loaded). */
    private static ActionMenuItemView star(Activity activity) {
        // Returns null until the menu has been inflated, so callers check it inside waitFor before
        // touching it.
        return (ActionMenuItemView) activity.findViewById(R.id.menu_profile_favorite);
    }

    private static int starIcon(Activity activity) {
        // Robolectric's drawable shadow reports the resource id the icon was built from, so the
        // test can tell the border and filled stars apart without comparing bitmaps.
        return shadowOf(star(activity).getItemData().getIcon()).getCreatedFromResId();
    }

    @Test
    public void anotherUsersProfileShowsTheirThingsAndRecordsTheView() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 100));
        ParseObject badge = ParseQuery.getQuery("Badge").getFirst();
        ParseObject movie = ParseQuery.getQuery("Movie").getFirst();
        ParseObject show = ParseQuery.getQuery("TVShow").getFirst();
        ann.put("badge_1", badge);
        ann.put("movie_1", movie);
        ann.put("tvShow_1", show);
        ann.put("music", new JSONObject("{\"artists\": [{\"artistName\": \"Nina\", "
                + "\"posterURL\": \"http://localhost:1338/images/artist.png\"}]}"));
        ann.save();
        member("Me", here);

        ProfileActivity activity = openProfile(ann);
        // The badges, movies and TV shows arrive in separate asynchronous loads, so the test waits
        // until the first badge has text and both sections are visible.
        waitFor("the badges, movies and TV shows", () -> text(activity.findViewById(R.id.badge_1), R.id.badge_text).length() > 0
                && activity.findViewById(R.id.profile_movies_ll).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.profile_tv_ll).getVisibility() == View.VISIBLE);
        // The expected label assumes the member is shown as born in 1990, so the age is the
        // current year minus 1990 and the label reads "Ann, " followed by that number.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("Ann, " + age, text(activity.findViewById(R.id.photo), R.id.profile_photo_name_tv));
        assertEquals(badge.getString("title"), text(activity.findViewById(R.id.badge_1), R.id.badge_text));
        assertEquals(movie.getString("title"), text(activity.findViewById(R.id.movie_1), R.id.music_text));
        assertEquals(show.getString("title"), text(activity.findViewById(R.id.tv_1), R.id.music_text));
        // The artist comes from the JSON stored in Ann's "music" field rather than from a Parse
        // object, and only its name is checked.
        assertEquals("Nina", text(activity.findViewById(R.id.music_1), R.id.music_text));
        assertEquals("YOU & ME?", text(activity, R.id.quiz));
        // Opening the profile should leave exactly one "viewed" notice. The save is asynchronous,
        // so the test polls for it.
        waitFor("the stored view", () -> rows("Activity", ann, "viewed") == 1);
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteAndShowsItOnReopening() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 100));
        member("Me", here);

        ProfileActivity first = openProfile(ann);
        // The star starts as the border icon because no favourite row exists yet.
        waitFor("the empty star", () -> star(first) != null && starIcon(first) == R.drawable.ic_star_border_black_24dp);
        // The icon and banner change at once on click, while the Favourite row and the
        // "favourited" notice are saved in the background and are only polled for afterwards.
        star(first).performClick();
        assertEquals(R.drawable.ic_star_black_24dp, starIcon(first));
        assertEquals("Good taste: Ann is now one of the chosen ones", banner(first));
        waitFor("the stored favourite", () -> rows("Favourite", ann, null) == 1 && rows("Activity", ann, "favourited") == 1);

        // A fresh activity must read the stored favourite back from the server, which is why it
        // shows the full star.
        ProfileActivity again = openProfile(ann);
        waitFor("the full star", () -> star(again) != null && starIcon(again) == R.drawable.ic_star_black_24dp);
        star(again).performClick();
        assertEquals(R.drawable.ic_star_border_black_24dp, starIcon(again));
        assertEquals("As you wish: Ann is no longer in your favourites", banner(again));
        // Removing the favourite deletes the Favourite row. The earlier "favourited" notice is not
        // checked here.
        waitFor("the removed favourite", () -> rows("Favourite", ann, null) == 0);
    }

    @Test
    public void adoreInterestedChatPhotosAndReportReachTheOtherUser() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 100));
        addPhoto(ann);
        ParseUser me = member("Me", here);
        ProfileActivity activity = openProfile(ann);
        waitFor("Ann's profile", () -> star(activity) != null);

        // Adore and Interested each show a banner straight away and each store one Activity row of
        // its own type.
        activity.findViewById(R.id.adore_ll).performClick();
        assertEquals("Always nice to be adored: We will let Ann know about your affection", banner(activity));
        activity.findViewById(R.id.interested_ll).performClick();
        assertEquals("We're on it: We will ask Ann if she's interested and let you know.", banner(activity));
        waitFor("the stored notices", () -> rows("Activity", ann, "adored") == 1 && rows("Activity", ann, "interested") == 1);

        activity.findViewById(R.id.chat_ll).performClick();
        // Chat starts ChatActivity with Ann's id and a room name built from both users' ids, so
        // the test checks only that both ids appear in the name.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann.getObjectId(), chat.getStringExtra("userId"));
        String room = chat.getStringExtra("roomName");
        assertTrue(room.contains(ann.getObjectId()) && room.contains(me.getObjectId()));

        activity.findViewById(R.id.photo).performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(ann.getObjectId(), photos.getStringExtra("userId"));
        // The photos screen is started from the captured intent to check that it loads Ann's
        // photos and its title from the passed id.
        Activity photosScreen = Robolectric.buildActivity(OtherUserPhotosActivity.class, photos).setup().get();
        waitFor("Ann's two photos", () -> ((ViewGroup) photosScreen.findViewById(R.id.photos_ll)).getChildCount() == 2);
        assertEquals("Ann's Photos", text(photosScreen, R.id.photos_message));

        assertTrue(activity.findViewById(R.id.report_user_tv).isShown());
        activity.findViewById(R.id.report_user_tv).performClick();
        // Reporting first asks for confirmation. Only the positive button stores the UserReport
        // row that links the sender and the reported user.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ParseQuery<ParseObject> reports = ParseQuery.getQuery("UserReport");
        reports.whereEqualTo("sender", me);
        reports.whereEqualTo("user", ann);
        waitFor("the stored report", () -> reports.count() == 1);
    }

    @Test
    public void quizShowsTheMatchWhenBothAnsweredAndAsksWhenOnlyIDid() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 100));
        // Ann answered both questions with 1 and the viewer answered q1 with 1 and q2 with 2, so
        // one of two answers match and the screen should show "50%".
        ann.put("quizAnswers", new JSONObject("{\"q1\": 1, \"q2\": 1}"));
        ann.save();
        ParseUser bea = member("Bea", north(here, 200));
        ParseUser me = member("Me", here);
        me.put("quizAnswers", new JSONObject("{\"q1\": 1, \"q2\": 2}"));
        me.save();

        ProfileActivity both = openProfile(ann);
        waitFor("the tease", () -> "See our match".equals(text(both, R.id.your_quiz)));
        // The match stays hidden behind "See our match" until the quiz area is tapped.
        both.findViewById(R.id.profile_quiz_rl).performClick();
        assertEquals("50%", text(both, R.id.quiz));
        assertEquals("Take the challenge!", text(both, R.id.your_quiz));

        // Bea has no quizAnswers while the viewer has some, so the screen offers to invite her
        // instead of showing a match.
        ProfileActivity onlyMe = openProfile(bea);
        waitFor("the question", () -> "Match?".equals(text(onlyMe, R.id.quiz)));
        assertEquals("Ask Bea to take the quiz!", text(onlyMe, R.id.your_quiz));
        onlyMe.findViewById(R.id.profile_quiz_rl).performClick();
        assertEquals("Bea is invited to take the quiz!", text(onlyMe, R.id.your_quiz));
        // The invite stores a "quizRequested" notice and opens no other screen.
        waitFor("the stored request", () -> rows("Activity", bea, "quizRequested") == 1);
        assertNull(shadowOf(onlyMe).getNextStartedActivity());
    }

    @Test
    public void ownProfileShowsTheUserWithEditAndShout() throws Exception {
        // The own profile is reached through the main screen's "me" item and not through
        // ProfileActivity.
        member("Me", randomArea());
        MainFragmentActivity activity = mainScreen();
        activity.findViewById(R.id.me_item_rl).performClick();
        waitFor("the edit item", () -> activity.findViewById(R.id.menu_profile_edit) != null);
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("Me, " + age, text(activity.findViewById(R.id.photo), R.id.profile_photo_name_tv));
        // The favourite star is absent from the user's own profile, while the edit and shout items
        // are present.
        assertNull(activity.findViewById(R.id.menu_profile_favorite));

        activity.findViewById(R.id.menu_profile_edit).performClick();
        assertEquals(EditProfile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.menu_profile_shout).performClick();
        assertEquals(EditShout.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
