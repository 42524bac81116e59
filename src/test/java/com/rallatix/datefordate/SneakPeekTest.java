package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseUser;
import com.rallatix.datefordate.activities.SneakPeekActivity;
import com.rallatix.datefordate.model.D4DUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SneakPeekTest extends AppTest {

    private static ListView list(SneakPeekActivity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
    }

    /** The first rows: band titles and user ids. */
    private static List<Object> rows(ListView list, int count) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof D4DUser ? ((D4DUser) item).mObjectId : item);
        }
        return rows;
    }

    @Test
    public void nearbyPeopleShowUnderTheirDistanceBandsAndAskForAnAccount() throws Exception {
        double[] here = randomArea();
        String near = member("Ann", north(here, 300)).getObjectId();
        String farther = member("Bea", north(here, 3000)).getObjectId();
        ParseUser.logOut();
        deviceAt(here);

        SneakPeekActivity activity = Robolectric.setupActivity(SneakPeekActivity.class);
        ListView list = list(activity);
        waitFor("the nearby people", () -> list.getChildCount() >= 4);
        assertEquals(Arrays.asList("Across the street", near, "A few blocks away", farther), rows(list, 4));

        list.getChildAt(1).performClick();
        waitFor("the banner", () -> "Enough peeking".equals(banner(activity)));
    }

    @Test
    public void waitsForTheLocationAndLoadsWhenItArrives() throws Exception {
        double[] here = randomArea();
        String near = member("Cid", north(here, 100)).getObjectId();
        ParseUser.logOut();

        SneakPeekActivity activity = Robolectric.setupActivity(SneakPeekActivity.class);
        waitFor("the banner", () -> "Waiting for location".equals(banner(activity)));

        shadowOf(locationManager()).simulateLocation(fix(here));
        ListView list = list(activity);
        waitFor("the nearby people", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Across the street", near), rows(list, 2));
        assertNull(banner(activity));
    }
}
