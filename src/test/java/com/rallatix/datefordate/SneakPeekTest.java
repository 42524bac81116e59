/*
 * Tests the signed-out sneak-peek screen, which lists nearby members under distance-band titles.
 * The two activity tests create members at set distances north of a random spot, sign out, start
 * the activity, wait for its list or banner, then compare the rows with expected titles and member
 * ids. The last test calls the band-building helper directly, with the device location given or
 * absent.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseUser;
import com.rallatix.datefordate.activities.SneakPeekActivity;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.ParseUserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SneakPeekTest extends AppTest {

    /**
     * Relies on the list being the first child of main_content; any other first child makes the
     * cast throw.
     */
    private static ListView list(SneakPeekActivity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
    }

    /** The first rows: band titles and user ids. */
    private static List<Object> rows(ListView list, int count) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Object item = list.getAdapter().getItem(i);
            // Members become their object ids so rows compare with the ids from member(); titles
            // pass through unchanged.
            rows.add(item instanceof D4DUser ? ((D4DUser) item).mObjectId : item);
        }
        return rows;
    }

    @Test
    public void nearbyPeopleShowUnderTheirDistanceBandsAndAskForAnAccount() throws Exception {
        double[] here = randomArea();
        String near = member("Ann", north(here, 300)).getObjectId();
        String farther = member("Bea", north(here, 3000)).getObjectId();
        // Signing out makes the screen act for a visitor without an account.
        ParseUser.logOut();
        deviceAt(here);

        SneakPeekActivity activity = Robolectric.setupActivity(SneakPeekActivity.class);
        ListView list = list(activity);
        // Four rows are two titles and two people, so the wait ends once both bands are laid out.
        waitFor("the nearby people", () -> list.getChildCount() >= 4);
        assertEquals(Arrays.asList("Across the street", near, "A few blocks away", farther), rows(list, 4));

        // Child 0 is a title, so child 1 is Ann; tapping a person without an account brings up the
        // sign-up banner.
        list.getChildAt(1).performClick();
        waitFor("the banner", () -> "Enough peeking: Create an account to see profiles, photos, start chats and more".equals(banner(activity)));
    }

    @Test
    public void waitsForTheLocationAndLoadsWhenItArrives() throws Exception {
        double[] here = randomArea();
        String near = member("Cid", north(here, 100)).getObjectId();
        ParseUser.logOut();

        SneakPeekActivity activity = Robolectric.setupActivity(SneakPeekActivity.class);
        // No device location is set here, so the screen shows the retry banner instead of a list.
        waitFor("the banner", () -> "Waiting for location: Tap to try again".equals(banner(activity)));

        shadowOf(locationManager()).simulateLocation(fix(here));
        ListView list = list(activity);
        waitFor("the nearby people", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Across the street", near), rows(list, 2));
        // Once a fix arrives and the list loads, the waiting banner is removed.
        assertNull(banner(activity));
    }

    private static D4DUser user(double[] spot) {
        D4DUser user = new D4DUser();
        // A null spot leaves the coordinates unset, standing for a member whose position is
        // unknown.
        if (spot != null) {
            user.mLatitude = spot[0];
            user.mLongitude = spot[1];
        }
        return user;
    }

    @Test
    public void distanceBandsListNearestFirstEachUnderItsTitle() {
        double[] here = randomArea();
        D4DUser[] users = new D4DUser[10];
        double[] metres = {500000, 70000, 30000, 10000, 4000, 2000, 1000, 100, 300};
        for (int i = 0; i < metres.length; i++) {
            users[i] = user(north(here, metres[i]));
        }
        users[9] = user(null);
        List<Object> bands = ParseUserHelper.nearbyPeopleStructureWithSectionTitles(Arrays.asList(users), fix(here));
        // Bands go nearest first: 100 and 300 m share the first band, and each later distance
        // opens its own; the member with no position comes last, after the farthest band.
        assertEquals(Arrays.asList("Across the street", users[7], users[8], "Around the corner", users[6],
                "10 minute walk", users[5], "A few blocks away", users[4], "A few bus stops", users[3],
                "20 minutes by car", users[2], "Other city", users[1], "Far away", users[0], users[9]), bands);

        // Without a device location, every member sits under one band in input order.
        assertEquals(Arrays.asList("We don't know how far away", users[0], users[9]),
                ParseUserHelper.nearbyPeopleStructureWithSectionTitles(Arrays.asList(users[0], users[9]), null));
        // An empty input gives no titles at all.
        assertEquals(Arrays.asList(), ParseUserHelper.nearbyPeopleStructureWithSectionTitles(Arrays.asList(), fix(here)));
    }
}
