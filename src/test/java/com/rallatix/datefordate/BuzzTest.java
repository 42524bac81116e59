/*
 * Tests the buzz screen of the main activity: the You list of what other users did to the
 * logged-in member, its rows opening profiles, the News tab, and the quiz reminder. Activities are
 * written to the server as one member, then the test logs in as the other, so nothing cached from
 * the first stays. youRows reads the list rows off the pager for the assertions; the tall screen
 * set on the class keeps every row laid out as a child view.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.fragments.BuzzFragment;
import com.rallatix.datefordate.parse.ActivitiesManager;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tall screen, so a list shows all its rows. */
@Config(qualifiers = "h1600dp")
public class BuzzTest extends AppTest {

    /** Ana adores Bea and likes her photo; Bea's buzz lists both, and a row opens Ana's profile. */
    @Test
    public void youListsWhatOthersDidAndOpensTheirProfile() throws Exception {
        ParseUser bea = member("bea", randomArea());
        // Signed up last, Ana is the logged-in user, so the activities created next are hers
        // toward Bea.
        ParseUser ana = member("ana", randomArea());
        ParseQuery<ParseObject> stored = ParseQuery.getQuery("Activity").whereEqualTo("toUser", bea);
        ActivitiesManager.createUserAdored(bea);
        // Each creation is awaited on the server count before the next, so the like is stored
        // after the adoring.
        waitFor("Ana's adoring", () -> stored.count() == 1);
        ActivitiesManager.createLikedAPhoto(bea, bea.getParseObject("profilePhoto"));
        waitFor("Ana's like", () -> stored.count() == 2);

        logInAs(bea);
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        main.findViewById(R.id.buzz_item_rl).performClick();
        // The list shows the newest first: the like, created second, is row 0 and the adoring row
        // 1. Waiting for Ana's nickname in row 1 makes sure the row's user data has loaded, not
        // just the row.
        waitFor("Bea's buzz", () -> youRows(main).size() == 2
                && ChatsTest.texts(youRows(main).get(1)).contains("ana"));
        List<String> liked = ChatsTest.texts(youRows(main).get(0));
        assertEquals("ana", liked.get(0));
        assertEquals("liked your photo", liked.get(1));
        assertEquals("0 minutes ago", liked.get(2));
        assertEquals(View.VISIBLE, youRows(main).get(0).findViewById(R.id.buzz_element_best_photo_iv).getVisibility());
        assertEquals("adores you", ChatsTest.texts(youRows(main).get(1)).get(1));

        youRows(main).get(1).performClick();
        // peek leaves the intent in place, so the next line can still take it.
        waitFor("Ana's profile", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ana.getObjectId(), profile.getStringExtra("userId"));
    }

    /** News lists the news items; the quiz reminder opens the quiz and goes once it is answered. */
    @Test
    public void newsTabAndQuizReminder() throws Exception {
        member("quiz", randomArea());
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        main.get().findViewById(R.id.buzz_item_rl).performClick();
        // Advances the main looper's clock by a second so delayed work of the buzz screen runs
        // before the tab is switched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.get().findViewById(R.id.tab2).performClick();
        assertEquals(BuzzFragment.TAB_NEWS, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
        waitFor("the news", () -> ChatsTest.texts(main.get().findViewById(R.id.pager)).containsAll(
                Arrays.asList("Welcome", "New badges are here", "Pick six badges that tell people who you are.")));

        View reminder = main.get().findViewById(R.id.buzz_quiz_disclaimer);
        assertEquals(View.VISIBLE, reminder.getVisibility());
        main.get().findViewById(R.id.buzz_quiz_rl).performClick();
        Intent quiz = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertTrue(quiz.getBooleanExtra("isEditable", false));
        // The member had no quiz answers, which is why the reminder showed; saving one and passing
        // through pause and resume makes the screen check again.
        ParseUser.getCurrentUser().put("quizAnswers", new JSONObject().put("1", 1));
        ParseUser.getCurrentUser().save();
        main.pause().resume();
        assertEquals(View.GONE, reminder.getVisibility());
    }

    /** The rows of the You list, the one with the quiz reminder as its header. */
    static List<View> youRows(MainFragmentActivity main) {
        // Idling first lets pending layout and adapter work finish before the children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.pager);
        List<View> rows = new ArrayList<>();
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i);
            // Only a list with exactly one header, the quiz reminder, is the You list; its rows
            // start after the header, and the other pages add nothing.
            for (int j = list.getHeaderViewsCount(); j < list.getChildCount() && list.getHeaderViewsCount() == 1; j++) {
                rows.add(list.getChildAt(j));
            }
        }
        return rows;
    }
}
