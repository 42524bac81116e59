/*
 * Tests the find-a-date screen's four tabs: nearby, new, favourites and history. Users are made
 * around a random area, rows are written to the server as the profile screen would write them, and
 * the tabs are opened, refreshed from the menu or pulled. What a tab shows is read from the users
 * manager's list for the tab index, while taps and adapter counts go through the grid views. A
 * load started offline must recover on the next refresh.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.model.D4DUser;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindADateTest extends AppTest {

    private static View page(Activity activity, int tab) {
        // The tab index is used as the pager's child index.
        return ((ViewPager) activity.findViewById(R.id.pagerGrid)).getChildAt(tab);
    }

    private static RecyclerView grid(Activity activity, int tab) {
        return (RecyclerView) page(activity, tab).findViewById(R.id.asset_grid);
    }

    /** The ids of the users in the tab's grid (its adapter shows the users manager's list). */
    private static List<String> shown(int tab) {
        List<String> ids = new ArrayList<>();
        // Reading the manager's list rather than the views also counts users whose cards are not
        // laid out.
        for (D4DUser user : ParseApplication.getInstance().getUsersManager().getUsersForTab(tab)) {
            ids.add(user.mObjectId);
        }
        return ids;
    }

    /** A row from the current user to the other, as the profile screen stores it. */
    private static void store(String className, ParseUser to, String type) throws Exception {
        ParseObject row = new ParseObject(className);
        row.put("fromUser", ParseUser.getCurrentUser());
        row.put("toUser", to);
        // A null type leaves the field unset, as for Favourite rows.
        if (type != null) {
            row.put("type", type);
        }
        // Owned by the current user with public read, so queries run for the tabs can see the row.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        row.setACL(acl);
        row.save();
    }

    /** The end of a pull: the layout's listener, which the spinner's animation calls on a device. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing shows the spinner without calling the listener, so the listener is read
        // from the private field and called directly.
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void nearbyPeopleLoadAndACardOpensTheirProfile() throws Exception {
        double[] here = randomArea();
        // Ann is placed north of here and Me at here, so Ann is the nearby user.
        String ann = member("Ann", north(here, 200)).getObjectId();
        member("Me", here);

        MainFragmentActivity activity = mainScreen();
        activity.findViewById(R.id.date_item_rl).performClick();
        // The device reports a fix at here, which starts the nearby load.
        shadowOf(locationManager()).simulateLocation(fix(here));
        waitFor("the nearby grid", () -> grid(activity, 0).getChildCount() > 0);
        assertEquals(ann, shown(0).get(0));

        grid(activity, 0).getChildAt(0).findViewById(R.id.photo_circle_iv).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("userId"));

        // A tap between a refresh of the grid and its next layout is dropped.
        grid(activity, 0).getAdapter().notifyDataSetChanged();
        grid(activity, 0).getChildAt(0).findViewById(R.id.photo_circle_iv).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newFavouritesAndHistoryTabsListTheirPeopleAndRefresh() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 200));
        ParseUser bea = member("Bea", north(here, 400));
        ParseUser cid = member("Cid", north(here, 600));
        member("Me", here);
        // Bea is a favourite; Cid was viewed; Bea was adored, which must not put her in history.
        store("Favourite", bea, null);
        store("Activity", cid, "viewed");
        store("Activity", bea, "adored");

        MainFragmentActivity activity = mainScreen();
        activity.findViewById(R.id.date_item_rl).performClick();
        activity.findViewById(R.id.tab_new).performClick();
        waitFor("the new people", () -> shown(1).containsAll(Arrays.asList(ann.getObjectId(), bea.getObjectId(), cid.getObjectId())));
        List<String> newest = shown(1);
        // The users were made Ann, Bea, Cid, so newest first puts Cid before Bea before Ann.
        assertTrue(newest.indexOf(cid.getObjectId()) < newest.indexOf(bea.getObjectId()));
        assertTrue(newest.indexOf(bea.getObjectId()) < newest.indexOf(ann.getObjectId()));

        activity.findViewById(R.id.tab_favourites).performClick();
        waitFor("the favourites", () -> shown(2).equals(Arrays.asList(bea.getObjectId())));
        store("Favourite", ann, null);
        shadowOf(activity).clickMenuItem(R.id.menu_date_refresh);
        // After the menu refresh the newer favourite, Ann, comes first.
        waitFor("the refreshed favourites", () -> shown(2).equals(Arrays.asList(ann.getObjectId(), bea.getObjectId())));
        assertEquals(2, grid(activity, 2).getAdapter().getItemCount());

        activity.findViewById(R.id.tab_history).performClick();
        // Only the "viewed" row counts: Bea's "adored" row leaves her out of history.
        waitFor("the history", () -> shown(3).equals(Arrays.asList(cid.getObjectId())));
        store("Activity", ann, "viewed");
        // The history page itself is the SwipeRefreshLayout.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) page(activity, 3);
        pull(spinner);
        waitFor("the pulled history", () -> shown(3).equals(Arrays.asList(ann.getObjectId(), cid.getObjectId())));
        // The spinner must stop once the pulled load is done.
        assertFalse(spinner.isRefreshing());
    }

    /** A tab whose load failed, here for want of a connection, loads on the next refresh. */
    @Test
    public void aTabThatFailedToLoadLoadsOnTheNextRefresh() throws Exception {
        double[] here = randomArea();
        ParseUser ann = member("Ann", north(here, 200));
        member("Me", here);

        MainFragmentActivity activity = mainScreen();
        // Going offline before the New tab opens makes its first load fail; the progress bar
        // hiding marks that end.
        offline(true);
        activity.findViewById(R.id.tab_new).performClick();
        waitFor("the failed load", () -> !activity.findViewById(R.id.progressbar).isShown());
        offline(false);
        // Back online, the menu refresh must load the tab again.
        shadowOf(activity).clickMenuItem(R.id.menu_date_refresh);
        waitFor("the new people", () -> shown(1).contains(ann.getObjectId()));
    }
}
