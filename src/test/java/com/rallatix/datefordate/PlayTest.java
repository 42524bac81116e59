/*
 * Tests the play screen, where a pager shows one nearby person per page with their photos. One
 * test taps a photo, which must store a "likedPhoto" Activity row and move the pager to the next
 * person; another goes offline before switching pages and expects the spinner to stop; the last
 * starts with no location, keeps a retry banner until a fix arrives, then loads the first person.
 * Pages are found by the nickname in their title, and photosOf returns null until such a page
 * exists.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class PlayTest extends AppTest {

    private static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The photo list of the page that shows the person's nickname, or null. */
    private static ListView photosOf(Activity activity, String nickname) {
        ViewPager pager = pager(activity);
        // Pages are matched by their title, not by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (nickname.equals(((TextView) page.findViewById(R.id.title)).getText().toString())) {
                return (ListView) page.findViewById(R.id.play_content_lv);
            }
        }
        // Null when no page shows the nickname yet, which the callers' wait conditions check
        // first.
        return null;
    }

    @Test
    public void tappingAPhotoLikesItAndMovesToTheNextPerson() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 100));
        // Ann gets a photo so her page has one to like.
        addPhoto(ann);
        member("Bea", north(here, 200));
        ParseUser me = member("Me", here);
        MainFragmentActivity activity = mainScreen();
        // The device is placed at here, so Ann, nearest, comes first.
        deviceAt(here);
        activity.findViewById(R.id.play_item_rl).performClick();
        waitFor("Ann's photos", () -> photosOf(activity, "Ann") != null && photosOf(activity, "Ann").getChildCount() > 0);
        ListView photos = photosOf(activity, "Ann");
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(0, pager(activity).getCurrentItem());

        // The tapped photo is kept to check it is the one the like points to.
        ParseObject liked = (ParseObject) photos.getAdapter().getItem(0);
        photos.getChildAt(0).performClick();
        // The tap moves the pager to the next person at once.
        assertEquals(1, pager(activity).getCurrentItem());
        ParseQuery<ParseObject> likes = ParseQuery.getQuery("Activity");
        likes.whereEqualTo("fromUser", me);
        likes.whereEqualTo("toUser", ann);
        likes.whereEqualTo("type", "likedPhoto");
        // Storing the like can lag, so the count is awaited before the row is read.
        waitFor("the stored like", () -> likes.count() == 1);
        assertEquals(liked.getObjectId(), likes.getFirst().getParseObject("photo").getObjectId());
    }

    /** A person whose photos cannot be loaded, here for want of a connection, stops the spinner. */
    @Test
    public void aPersonThatFailsToLoadStopsTheSpinner() throws Exception {
        double[] here = randomArea();
        member("Ann", north(here, 100));
        member("Bea", north(here, 200));
        member("Me", here);
        MainFragmentActivity activity = mainScreen();
        deviceAt(here);
        activity.findViewById(R.id.play_item_rl).performClick();
        waitFor("Ann's photos", () -> photosOf(activity, "Ann") != null && photosOf(activity, "Ann").getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        offline(true);
        // Moving to Bea while offline shows the spinner at once; it must hide once her load fails.
        pager(activity).setCurrentItem(1);
        assertTrue(activity.findViewById(R.id.progressbar).isShown());
        waitFor("the spinner to stop", () -> !activity.findViewById(R.id.progressbar).isShown());
    }

    @Test
    public void waitsForALocationAsksAgainOnATapAndLoadsWhenOneArrives() throws Exception {
        double[] here = randomArea();
        member("Ann", north(here, 100));
        member("Me", here);

        MainFragmentActivity activity = mainScreen();
        activity.findViewById(R.id.play_item_rl).performClick();
        // No location has been given, so the screen waits and offers a retry.
        waitFor("the banner", () -> "Waiting for location: Tap to try again".equals(banner(activity)));
        activity.findViewById(R.id.hidden_dialog_fragment).performClick();
        // A retry tap without a location leaves the same banner.
        assertEquals("Waiting for location: Tap to try again", banner(activity));

        // Once a fix arrives the people load and the pager starts on the first page.
        shadowOf(locationManager()).simulateLocation(fix(here));
        waitFor("Ann's photos", () -> photosOf(activity, "Ann") != null && photosOf(activity, "Ann").getChildCount() > 0);
        assertEquals(0, pager(activity).getCurrentItem());
    }
}
