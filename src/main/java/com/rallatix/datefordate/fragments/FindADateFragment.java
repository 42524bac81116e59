/*
 * Shows four tabs of user profiles (nearby, new, favourites, history). Each tab is a page in a
 * ViewPager that holds a pull-to-refresh, three-column grid backed by its own ProfileGridAdapter.
 * Tab clicks, page swipes, onResume, pull-to-refresh, the menu refresh item and a dialog-click
 * event all lead to refresh(), which picks one of four loaders by selected_tab. Each loader marks
 * its tab LOADING, shows progress and runs a Parse cloud function or query in the background. The
 * resulting users are stored per tab in the application's users manager and read back into the
 * adapter. The tab constants double as ViewPager positions and index every per-tab array, so
 * tabIds, the pages and those arrays must keep the same order.
 */
package com.rallatix.datefordate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.adapters.ProfileGridAdapter;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.Locater;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Display the 'find a date' tab's user fragment
 */

public class FindADateFragment extends D4DFragment {

    // Log parameters:
    private static final String TAG = LogUtils.makeLogTag(FindADateFragment.class);

    // Layout parameters:
    private static final int NEARBY_TAB = 0, NEW_TAB = 1, FAVORITES_TAB = 2, HISTORY_TAB = 3, TABS_COUNT = 4;
    /**
     * Index order matches the tab constants: entry 0 is the nearby tab, entry 3 the history tab.
     */
    private static final int[] tabIds = {R.id.tab_nearby, R.id.tab_new, R.id.tab_favourites, R.id.tab_history};
    private TextView[] tabs = new TextView[TABS_COUNT];
    /**
     * Saved in onPause from the first completely visible grid item and restored in setSelectedTab,
     * which skips a stored 0.
     */
    private int[] mTabScrollPos = new int[TABS_COUNT];

    // View parameters:
    private ViewPager pagerGrid = null;

    /**
     * Created once in the constructor, so they outlive each view because the instance is retained.
     * The grids are re-pointed to them by resetAdapters and by instantiateItem.
     */
    private ProfileGridAdapter[] mGridAdapters = new ProfileGridAdapter[TABS_COUNT];
    /**
     * Filled only when DatesPagerAdapter creates a page, so an entry stays null until then; the
     * page lookups check for that.
     */
    private SwipeRefreshLayout[] mSwipeRefreshLayouts = new SwipeRefreshLayout[TABS_COUNT];
    private DatesPagerAdapter mPagerGridAdapter;
    /**
     * EMPTY means no results yet or the last load returned none or failed; LOADING blocks another
     * refresh of that tab; FILLED means the adapter has items.
     */
    private TabState[] mTabStates = {TabState.EMPTY, TabState.EMPTY, TabState.EMPTY, TabState.EMPTY};

    // Misc parameters:
    private boolean mRefreshShouldBeVisible = true;
    /**
     * Current tab, used to index every per-tab array and to choose the loader in refresh().
     */
    private int selected_tab = NEARBY_TAB;
    private MenuItem mRefreshItem;

    // Constructor:
    public FindADateFragment() {
        // Each adapter gets the application object as its context rather than this fragment's
        // activity.
        for (int i = 0; i < TABS_COUNT; i++) {
            mGridAdapters[i] = new ProfileGridAdapter(ParseApplication.getInstance());
        }
    }

    public static FindADateFragment newInstance() {
        return new FindADateFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps adapters, tab states and scroll positions across
        // configuration changes, while the view and menu are rebuilt.
        setRetainInstance(true);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the inherited mView field, which onViewCreated uses for its findViewById
        // calls.
        mView = inflater.inflate(R.layout.find_a_date, container, false);
        return mView;
    }
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set custom font:
        SetFont.forView(view, R.id.title, SetFont.CustomFont.HAGIN_CAPS);

        // Set listeners on tabs:
        for (int i = 0; i < TABS_COUNT; i++) {
            tabs[i] = (TextView) mView.findViewById(tabIds[i]);
            // Copying i into a final local lets each anonymous listener capture its own tab index.
            final int selectedTab = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab is selected first, so the refresh that follows dispatches on the tab
                    // that was clicked.
                    setSelectedTab(selectedTab);
                    // A tab that is LOADING or FILLED is only switched to; an EMPTY one also
                    // starts a load.
                    if (mTabStates[selectedTab] == TabState.EMPTY) {
                        refresh();
                    }
                }
            });
            SetFont.forView(tabs[i], SetFont.CustomFont.SANS_LIGHT);
        }

        pagerGrid = (ViewPager) mView.findViewById(R.id.pagerGrid);
        mPagerGridAdapter = new DatesPagerAdapter();
        pagerGrid.setAdapter(mPagerGridAdapter);
        // With four tabs, a limit of 4 keeps every page alive once created, and each
        // mSwipeRefreshLayouts entry stays set for the refresh callbacks and the page lookups.
        pagerGrid.setOffscreenPageLimit(4);
        pagerGrid.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Re-attach the adapters to all grids, then select the new page
                resetAdapters();
                // A FILLED tab whose adapter has no items is reloaded too. A LOADING tab passes
                // both checks, but refresh() returns early for it.
                setSelectedTab(position);
                if (mTabStates[position] == TabState.EMPTY)
                    refresh();
                else if (mGridAdapters[position].getItemCount() == 0)
                    refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // For memory saving.
    @Override
    public void freeSomeMem() {
        // Re-attaches each grid's adapter and then asks the VM for a collection.
        resetAdapters();
        System.gc();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.date_menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each icon is passed through the inherited applyColorFilter before fixIconColor runs
            // on the whole menu.
            item.setIcon(applyColorFilter(item.getIcon()));
            if (item.getItemId() == R.id.menu_date_refresh) {
                // Kept so that showProgress and hideProgress can toggle it. It starts from
                // mRefreshShouldBeVisible because the menu may be rebuilt while a load is still
                // running.
                mRefreshItem = item;
                mRefreshItem.setEnabled(mRefreshShouldBeVisible);
            }
        }
        fixIconColor(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_date_refresh:
                mRefreshItem = item;
                refresh();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Every tab is unhighlighted and then only the chosen one is highlighted.
     */
    private void setSelectedTab(int new_tab) {
        selected_tab = new_tab;
        for (int i = 0; i < TABS_COUNT; i++) {
            unhighlight(tabs[i]);
        }
        highlight(tabs[selected_tab]);
        // When called from onPageSelected the pager is already on new_tab, so the page is not set
        // again.
        if (pagerGrid.getCurrentItem() != new_tab) {
            // Switching pages fires onPageSelected, which calls back into this method; the pager
            // then already matches, so the calls stop there.
            pagerGrid.setCurrentItem(new_tab);
        }

        // find the grid view and restore tab scroll position.
        View pagerView = mSwipeRefreshLayouts[new_tab];
        RecyclerView view = null;
        if (pagerView != null)
            view = (RecyclerView) pagerView.findViewById(R.id.asset_grid);

        // Nothing is restored when the page does not exist yet or the saved position is 0.
        if (view != null && mTabScrollPos[new_tab] != 0) {

            RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
            layoutManager.scrollToPosition(mTabScrollPos[new_tab]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getResources().getString(R.string.findadate_title));
        setLeftIcon(true);
        // Re-applies highlighting and scroll position to the tab views, which are recreated with
        // the view while selected_tab survives.
        setSelectedTab(selected_tab);
        // When the tab is EMPTY and its adapter holds no items, both checks call refresh. If the
        // first call starts a load, the tab is LOADING and the second call returns early.
        if (mTabStates[selected_tab] == TabState.EMPTY)
            refresh();
        // if the adapter is empty, refresh as well.
        if (mGridAdapters[selected_tab].getItemCount() == 0)
            refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When leaving, remember current position of grid scroll:
        View pagerView = mSwipeRefreshLayouts[selected_tab];
        RecyclerView view = null;
        if (pagerView != null)
            view = (RecyclerView) pagerView.findViewById(R.id.asset_grid);

        if (view != null) {
            // The cast holds because instantiateItem gives every grid a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) view.getLayoutManager();
            mTabScrollPos[selected_tab] = layoutManager.findFirstCompletelyVisibleItemPosition();
        }
    }

    private void highlight(TextView tab) {
        // The selected tab shows default text on the main background; the others show white text
        // on sea green.
        tab.setTextColor(getResources().getColor(R.color.default_text));
        tab.setBackgroundColor(getResources().getColor(R.color.main_background));
    }

    private void unhighlight(TextView tab) {
        tab.setTextColor(Color.WHITE);
        tab.setBackgroundColor(getResources().getColor(R.color.sea_green));
    }

    @Override protected void hideProgress() {
        super.hideProgress();
        // The flag is remembered so a menu created later starts with the refresh item enabled.
        mRefreshShouldBeVisible = true;
        // Make sure refresh is now visible:
        if (mRefreshItem != null) {
            mRefreshItem.setEnabled(mRefreshShouldBeVisible);
        }
    }
    @Override protected void showProgress() {
        super.showProgress();
        // The refresh item is disabled while a load runs; the LOADING tab state also blocks a
        // second load.
        mRefreshShouldBeVisible = false;
        if (mRefreshItem != null) {
            mRefreshItem.setEnabled(false);
        }
    }

    // MENU'S ACTION:
    private void refresh() {
        // If currently loading, don't refresh
        if (mTabStates[selected_tab] == TabState.LOADING)
            return;

        switch (selected_tab) {
            case NEARBY_TAB:
                refreshNearby();
                break;
            case NEW_TAB:
                refreshNew();
                break;
            case FAVORITES_TAB:
                refreshFavorites();
                break;
            case HISTORY_TAB:
                refreshHistory();
                break;
        }
    }

    private void refreshNew() {
        track("Show new dates");
        Map<String, Object> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());

        // LOADING is set before the background call, so further refreshes of this tab are ignored
        // until the callback resets the state.
        mTabStates[NEW_TAB] = TabState.LOADING;
        showProgress();
        // The cloud function receives the current user's object id and returns a list of
        // ParseUser.
        ParseCloud.callFunctionInBackground("new_newPeople", params, new FunctionCallback<ArrayList<ParseUser>>() {
            @Override
            public void done(ArrayList<ParseUser> parseUsers, ParseException e) {
                hideProgress();
                // The spinner stops whether the call failed or succeeded.
                mSwipeRefreshLayouts[NEW_TAB].setRefreshing(false);
                if (e != null) {
                    mTabStates[NEW_TAB] = TabState.EMPTY;
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    // Each ParseUser is converted with D4DUser.fromParseObject.
                    List<D4DUser> users = new ArrayList<>();
                    for (int i = 0; i < parseUsers.size(); i++) {
                        users.add(D4DUser.fromParseObject(parseUsers.get(i)));
                    }

                    // Users are stored in the manager under the tab index, and refreshFromUsers
                    // reads them back from there. This makes the manager the source of the grid's
                    // contents.
                    ParseApplication.getInstance().getUsersManager().setUsers(users, NEW_TAB);
                    refreshFromUsers(NEW_TAB, null, false);
                    // For example, an empty result leaves 0 items and so EMPTY, and the next tab
                    // selection or onResume loads again.
                    mTabStates[NEW_TAB] = (mGridAdapters[NEW_TAB].getItemCount() > 0) ? TabState.FILLED : TabState.EMPTY;
                }
            }
        });
    }

    private void refreshNearby() {
        track("Show nearby dates");
        // Can be null before the first location fix arrives.
        final Location location = Locater.getInstance(mContext).currentLocation();
        if (location == null) {
            // The tab stays EMPTY and a sticky dialog is posted; tapping it posts
            // RefreshDialogClickedEvent. A later LocationWasUpdatedEvent also retries the load
            // while the tab is still EMPTY.
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
                "Waiting for location", "Tap to try again", R.drawable.notification_infoicon, Events.RefreshDialogClickedEvent.class, false));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        // The current position is sent as a ParseGeoPoint built from its latitude and longitude.
        params.put("location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));

        mTabStates[NEARBY_TAB] = TabState.LOADING;
        showProgress();
        ParseCloud.callFunctionInBackground("new_peopleNearby", params, new FunctionCallback<ArrayList<ParseUser>>() {
            public void done(ArrayList<ParseUser> parseUsers, ParseException e) {
                hideProgress();
                mSwipeRefreshLayouts[NEARBY_TAB].setRefreshing(false);
                if (e != null) {
                    mTabStates[NEARBY_TAB] = TabState.EMPTY;
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    List<D4DUser> users = new ArrayList<>();
                    // A null result is treated as an empty list, so the manager's nearby list and
                    // the grid are cleared.
                    if (parseUsers != null) {
                        for (int i = 0; i < parseUsers.size(); i++) {
                            users.add(D4DUser.fromParseObject(parseUsers.get(i)));
                        }
                    }
                    ParseApplication.getInstance().getUsersManager().setUsers(users, NEARBY_TAB);
                    refreshFromUsers(NEARBY_TAB, location, true);
                    mTabStates[NEARBY_TAB] = (mGridAdapters[NEARBY_TAB].getItemCount() > 0) ? TabState.FILLED : TabState.EMPTY;
                }
            }
        });
    }

    /** Fill favorites adapter with the current user's favourites. */
    private void refreshFavorites() {
        track("Show favourite dates");
        // Finds Favourite rows whose fromUser is the current user, newest first. The include calls
        // fetch the pointed-to user and their profile photo in the same request.
        ParseQuery Fvquery = new ParseQuery<>("Favourite");
        Fvquery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        Fvquery.include("toUser");
        Fvquery.include("toUser.profilePhoto");
        Fvquery.orderByDescending("createdAt");

        // Same order of effects as the other loaders: progress shown, tab marked LOADING, then the
        // background query.
        showProgress();
        mTabStates[FAVORITES_TAB] = TabState.LOADING;
        Fvquery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                hideProgress();
                mSwipeRefreshLayouts[FAVORITES_TAB].setRefreshing(false);
                if (e != null) {
                    mTabStates[FAVORITES_TAB] = TabState.EMPTY;
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    if (parseObjects != null) {
                        List<D4DUser> users = new ArrayList<>();
                        for (ParseObject object : parseObjects) {
                            // Only the toUser of each row is shown, and rows for which
                            // fromParseObject returns null are dropped.
                            D4DUser d4dUser = D4DUser.fromParseObject(object.getParseObject("toUser"));
                            if (d4dUser != null)
                                users.add(d4dUser);
                        }
                        System.gc();
                        ParseApplication.getInstance().getUsersManager().setUsers(users, FAVORITES_TAB);
                        refreshFromUsers(FAVORITES_TAB, null, false);
                    }
                    mTabStates[FAVORITES_TAB] = (mGridAdapters[FAVORITES_TAB].getItemCount() > 0) ? TabState.FILLED : TabState.EMPTY;
                }
            }
        });
    }

    private void refreshHistory() {
        track("Show history dates");
        ParseQuery History_query = new ParseQuery<>("Activity");
        History_query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        // Limited to rows of type "viewed" that have a toUser, newest first, and at most 70 of
        // them.
        History_query.whereExists("toUser");
        History_query.include("toUser");
        History_query.whereEqualTo("type", "viewed");
        History_query.orderByDescending("createdAt");
        History_query.include("toUser.profilePhoto");
        History_query.setLimit(70);

        showProgress();
        mTabStates[HISTORY_TAB] = TabState.LOADING;
        History_query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                hideProgress();
                mSwipeRefreshLayouts[HISTORY_TAB].setRefreshing(false);
                if (e != null) {
                    mTabStates[HISTORY_TAB] = TabState.EMPTY;
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    if (parseObjects != null) {
                        List<D4DUser> users = new ArrayList<>();
                        for (ParseObject object : parseObjects) {
                            D4DUser d4dUser = D4DUser.fromParseObject(object.getParseObject("toUser"));
                            if (d4dUser != null)
                                users.add(d4dUser);
                        }
                        System.gc();
                        ParseApplication.getInstance().getUsersManager().setUsers(users, HISTORY_TAB);
                        refreshFromUsers(HISTORY_TAB, null, false);
                    }
                    mTabStates[HISTORY_TAB] = (mGridAdapters[HISTORY_TAB].getItemCount() > 0) ? TabState.FILLED : TabState.EMPTY;
                }
            }
        });
    }

    // Fills the tab's adapter with the usersManager's users for that tab.
    private void refreshFromUsers(int tab, Location location, boolean addSpecialCase) {
        // Reads the tab's list back from the users manager that the loaders just filled.
        List<D4DUser> users = ParseApplication.getInstance().getUsersManager().getUsersForTab(tab);

        if (mGridAdapters[tab] != null) {
            if (addSpecialCase) {
                mGridAdapters[tab].setUsers(users);
                mGridAdapters[tab].notifyDataSetChanged();
            } else {
                mGridAdapters[tab].setUsers(users);
                mGridAdapters[tab].notifyDataSetChanged();
            }
        }
    }

    ///// EVENTS /////
    public void onEventMainThread(Events.LocationWasUpdatedEvent event) {
        // Retries only while the nearby tab is selected and still EMPTY, as after a missing
        // location or a failed load; the sticky dialog is then hidden.
        if (selected_tab == NEARBY_TAB && mTabStates[NEARBY_TAB] == TabState.EMPTY) {
            refreshNearby();
            EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
        }
    }

    public void onEventMainThread(Events.RefreshDialogClickedEvent event) {
        // The refresh runs 1000 ms later, on this fragment's view, and loads whichever tab is
        // selected at that moment.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 1000);

    }

    public void onEventMainThread(Events.ProfileClickedEvent event) {
        // The event carries the clicked profile's object id, which the hosting activity uses to
        // open the profile.
        getD4DActivity().showProfile(event.mObjectId);
    }

    // ADAPTERS \\
    private class DatesPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without attaching, then added to the container explicitly below.
            SwipeRefreshLayout layout = (SwipeRefreshLayout) inflater.inflate(R.layout.sneak_peek_grid_fragment, container, false);
            mSwipeRefreshLayouts[position] = layout;
            layout.setColorSchemeResources(R.color.default_text);
            layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh loads the selected tab, which is the tab whose page is on
                    // screen.
                    refresh();
                }
            });
            RecyclerView gridView = (RecyclerView) layout.findViewById(R.id.asset_grid);
            // Three columns; mContext comes from the base fragment.
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mContext, 3);
            gridView.setLayoutManager(layoutManager);
            gridView.setHasFixedSize(true);
            // Pages are instantiated in any order (the current one first), so setSelectedTab,
            // onPause and resetAdapters find a tab's page through mSwipeRefreshLayouts, not by
            // child index.
            container.addView(layout);
            gridView.setAdapter(mGridAdapters[position]);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is removed, but its mSwipeRefreshLayouts entry keeps pointing at it.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return TABS_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its layout itself, as returned by instantiateItem.
            return view == object;
        }
    }
    /**
     * Load state of one tab, kept per tab in mTabStates.
     */
    private enum TabState {EMPTY, LOADING, FILLED}

    // A little something to keep the memory low:
    private void resetAdapters() {
        // Page i is matched to adapter i; a tab whose page is not made yet is skipped. Pages
        // without a RecyclerView grid are skipped through the ClassCastException.
        for (int i = 0; i < TABS_COUNT; i++) {
            try {
                // Entries are null until the pager creates that page, so such tabs are skipped.
                View pagerView = mSwipeRefreshLayouts[i];
                RecyclerView view = null;
                if (pagerView != null)
                    view = (RecyclerView) pagerView.findViewById(R.id.asset_grid);
                if (view != null && mGridAdapters[i] != null)
                    view.setAdapter(mGridAdapters[i]);
            } catch (ClassCastException ignored) {
            }
        }
    }

}
