/*
 * Shows a two-tab feed in a ViewPager: tab 0 lists Parse "Activity" rows addressed to the current
 * user, and tab 1 lists "News" rows. Each tab's ListView is created once by the pager adapter,
 * which also starts that tab's query. Query results become a per-tab adapter kept in mAdapters and
 * attached through mListViews. A RefreshBuzzStickyUiEvent reloads one tab. The chosen tab is kept
 * both in selected_tab and in ParseApplication.sInitialTabToSetInBuzz, so the tab last chosen is
 * restored 500 ms after the view is built.
 */
package com.rallatix.datefordate.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.QuizActivity;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.BuzzElement;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.util.ParseUserHelper;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.rallatix.datefordate.components.BuzzElement.ageFromBirthdate;
import static com.rallatix.datefordate.util.LogUtils.LOGD;
import static com.rallatix.datefordate.util.LogUtils.LOGE;
import static com.rallatix.datefordate.util.LogUtils.makeLogTag;
import static com.rallatix.datefordate.util.ParseErrorHandler.handleParseError;

public class BuzzFragment extends D4DFragment {
    private static final String TAG = makeLogTag(BuzzFragment.class);

    public static final int TAB_YOU = 0;
    public static final int TAB_NEWS = 1;

    /**
     * Drives only the tab highlight. The pager position is changed separately in setSelectedTab.
     */
    public int selected_tab = TAB_YOU; // Default to "you" tab
    private int mDefaultTextColor;
    private int mMainBackgroundColor;
    private int mSeaGreenColor;

    /**
     * Indexed by TAB_YOU and TAB_NEWS. A slot stays null until that tab's query succeeds, and each
     * later load replaces it.
     */
    private BuzzItemListAdapter[] mAdapters = new BuzzItemListAdapter[2]; // each tab has its own adapter
    private TextView tab1 = null, tab2 = null;
    private ViewPager pager = null;
    /**
     * Filled by tabPagerAdapter.instantiateItem, so a query that finishes before its list exists
     * leaves the adapter only in mAdapters.
     */
    private ListView[] mListViews = new ListView[2]; // Keep a reference to the list views so loaded adapters can be attached

    /**
     * Created on the thread that builds the fragment and used only for the delayed tab restore in
     * onViewCreated.
     */
    private Handler mHandler = new Handler();

    public BuzzFragment() {
    }

    public static BuzzFragment newInstance() {
        return new BuzzFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached once so highlight and unhighlight do not look up resources on every tab change.
        mDefaultTextColor = getResources().getColor(R.color.default_text);
        mMainBackgroundColor = getResources().getColor(R.color.main_background);
        mSeaGreenColor = getResources().getColor(R.color.sea_green);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.buzz, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SetFont.forView(view, R.id.title, SetFont.CustomFont.HAGIN_CAPS);

        tab1 = (TextView) mView.findViewById(R.id.tab1);
        tab2 = (TextView) mView.findViewById(R.id.tab2);
        SetFont.forView(tab1, SetFont.CustomFont.SANS_LIGHT);
        SetFont.forView(tab2, SetFont.CustomFont.SANS_LIGHT);

        pager = (ViewPager) mView.findViewById(R.id.pager);

        tab1.setOnClickListener(makeTabClickListener(TAB_YOU));
        tab2.setOnClickListener(makeTabClickListener(TAB_NEWS));

        // Paints the default tab at once, before the delayed restore below picks the stored tab.
        markSelectedTab();

        tabPagerAdapter adapter = new tabPagerAdapter();
        pager.setAdapter(adapter);
        // With only two pages, a limit of 1 keeps the neighbour of the current page alive, so both
        // lists get built and both queries start early.
        pager.setOffscreenPageLimit(1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Swipes and tab clicks both pass through setSelectedTab, so the highlight follows
                // the pager either way.
                setSelectedTab(page);
            }

            // Required but unused
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Let's get some of the ui built before we do content
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the tab chosen last time, for example 1 to reopen on News. The 500 ms
                // delay lets the first layout pass finish before the pager moves.
                setSelectedTab(ParseApplication.sInitialTabToSetInBuzz);
            }
        }, 500);
    }

    private void setSelectedTab(int new_tab) {
        // The pager move, the stored tab and the tracking event happen only when the pager is not
        // already on new_tab. The highlight is refreshed in every case.
        if (pager.getCurrentItem() != new_tab) {
            pager.setCurrentItem(new_tab);
            ParseApplication.sInitialTabToSetInBuzz = new_tab;
            if (new_tab == TAB_NEWS) {
                track("Buzz / News - user did open list");
            } else if (new_tab == TAB_YOU) {
                track("Buzz / You - user did open list");
            }
        }

        selected_tab = new_tab;
        markSelectedTab();
    }

    @Override
    public void freeSomeMem() {
        // Reattaches the stored adapters to the pager's list views.
        resetAdapters();

        // Try to kick out the garbage
        System.gc();
    }

    // Make sure each of the listviews is hooked with the correct adapter
    private void resetAdapters() {
        // Child i gets the adapter of tab i, so this assumes the pager's children are ListViews in
        // tab order. A tab that has not loaded yet keeps its current adapter.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView lv = (ListView) pager.getChildAt(i);
            if (mAdapters[i] != null) {
                lv.setAdapter(mAdapters[i]);
            }
        }
    }

    /**
     * Each tab is checked on its own: a selected_tab of 0 or 1 highlights exactly one tab, and any
     * other value leaves both unhighlighted.
     */
    private void markSelectedTab() {
        if (selected_tab == TAB_YOU) {
            highlight(tab1);
        } else {
            unhighlight(tab1);
        }

        if (selected_tab == TAB_NEWS) {
            highlight(tab2);
        } else {
            unhighlight(tab2);
        }
    }

    private void highlight(TextView tab) {
        tab.setTextColor(mDefaultTextColor);
        tab.setBackgroundColor(mMainBackgroundColor);
    }

    private void unhighlight(TextView tab) {
        tab.setTextColor(Color.WHITE);
        tab.setBackgroundColor(mSeaGreenColor);
    }

    private View.OnClickListener makeTabClickListener(final int tab) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(tab);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle("Buzz");
        setLeftIcon(true);

        // Remove quiz from buzz if done
        LinearLayout buzzQuizDisclaimer = (LinearLayout) getActivity().findViewById(R.id.buzz_quiz_disclaimer);
        // The disclaimer sits in the You list's header, so it is found through the activity. It is
        // null if that header has not been inflated yet, and it is hidden once the user has quiz
        // answers.
        if (buzzQuizDisclaimer != null
                && ParseUserHelper.getAnswers(ParseUser.getCurrentUser()) != null) {
            buzzQuizDisclaimer.setVisibility(View.GONE);
        }

        // Reset the number of notifications for activity feed
        ParseApplication.sCounter = 0;
        // Posted sticky so that a subscriber registering later still receives the counter reset.
        EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());
    }

    /**
     * EventBus delivers this on the main thread. event.mTab selects which tab's query runs again.
     */
    public void onEventMainThread(final Events.RefreshBuzzStickyUiEvent event) {
        loadRequest(event.mTab);
    }

    /**
     * Results come back asynchronously. On success a new adapter is built for the tab and attached
     * if its ListView exists. For example, 12 News rows give mAdapters[1] 12 items, set on
     * mListViews[1]. Errors go to handleParseError and leave the old adapter in place.
     */
    private void loadRequest(final int tab) {
        LOGD(TAG, "loadRequest: " + tab);

        ParseQuery query;
        // TAB_YOU: activity addressed to the current user, newest first. Any other tab loads News.
        if (tab == TAB_YOU) {
            query = new ParseQuery("Activity");
            query.whereEqualTo("toUser", ParseUser.getCurrentUser());
            // Skips activity rows that have no sender, which the row click relies on when it reads
            // fromUser.
            query.whereExists("fromUser");
            // The includes fetch the photo, the sender and the sender's profile photo with the
            // same query, so rows can draw them without further lookups.
            query.include("photo");
            query.include("fromUser");
            query.include("fromUser.profilePhoto");
            query.orderByDescending("createdAt");
        } else {
            query = new ParseQuery("News");
            query.orderByDescending("createdAt");
        }

        showProgress();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                // Runs before the error check so the progress indicator is cleared on failure too.
                hideProgress();
                if (e != null) {
                    handleParseError(getContext(), TAG, e);
                } else {
                    if (items == null) {
                        LOGD(TAG, "List was null");
                    } else {
                        LOGD(TAG, "Set adapter for " + items.size() + " items");
                        // Guards the array index: a tab value of 2 or more still queries News, but
                        // its result is dropped.
                        if (tab < mAdapters.length) {
                            mAdapters[tab] = new BuzzItemListAdapter(items, tab);
                            ListView list = mListViews[tab];
                            if (list != null) {
                                list.setAdapter(mAdapters[tab]);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * ListAdapter for buzz (activity/news feed) list items.
     */
    private class BuzzItemListAdapter implements ListAdapter {
        /**
         * Filled by copying the query result in the constructor, so an empty result gives getCount
         * 0 and isEmpty true.
         */
        ArrayList<ParseObject> items = new ArrayList<>();
        private int mTab;

        public BuzzItemListAdapter(List<ParseObject> buzzItems, int tab) {
            mTab = tab;
            for (ParseObject obj : buzzItems) {
                items.add(obj);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null here and id 0 in getItemId, instead of throwing.
            return items == null || position >= items.size() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items == null || position >= items.size() ? 0 : position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BuzzElement v;
            // Recycled rows are reused as BuzzElement, since this adapter only ever creates
            // BuzzElement views.
            if (convertView != null) {
                v = (BuzzElement) convertView;
            } else {
                v = new BuzzElement(parent.getContext());
            }

            final ParseObject parseObject = items.get(position);
            v.setData(parseObject, position, v, parent);
            // The listener is set again on every bind so that it captures this row's object, not
            // that of a recycled row.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only You rows open a profile, and only while the fragment is attached to a
                    // D4DActivity. News rows ignore clicks.
                    if (mTab == TAB_YOU && getD4DActivity() != null) {
                        ParseObject user = parseObject.getParseObject("fromUser");
                        // fromUser may already be loaded through the query's include. Otherwise it
                        // is fetched first, and the callback receives the full user.
                        user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                if (e != null) {
                                    handleParseError(getContext(), TAG, e);
                                } else {
                                    try {
                                        final JSONObject params = new JSONObject();

                                        // The fetched object is read as a ParseUser to get the
                                        // analytics fields. ageFromBirthdate turns the stored
                                        // birthdate into an age.
                                        params.put("viewed person gender", ParseUserHelper.getGender((ParseUser) parseObject));
                                        params.put("viewed person age", ageFromBirthdate(ParseUserHelper.getBirthdate((ParseUser) parseObject)));
                                        params.put("viewed user declared city", ParseUserHelper.getCity((ParseUser) parseObject));
                                        params.put("viewed user username", ParseUserHelper.getNickname((ParseUser) parseObject));

                                        track("Buzz / You - user will see profile details", params);
                                    } catch (JSONException e1) {
                                        // A JSON failure only skips the tracking call. The profile
                                        // below still opens.
                                        LOGE(TAG, "", e1);
                                    }

                                    getD4DActivity().showProfile(parseObject.getObjectId());
                                }
                            }
                        });
                    }
                }
            });
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return items == null || items.size() == 0;
        }

        /**
         * Observers are never stored, so this adapter never reports changes. New data arrives as a
         * whole new adapter in loadRequest.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * This adapter is only used to hold the ListViews for the View Pager that shows the two tabs.
     */
    private class tabPagerAdapter extends PagerAdapter {
        /**
         * Each page keeps its ListView here after its first creation. When the pager destroys and
         * re-creates a page, the same list and its adapter come back without a new query.
         */
        ListView tab1 = null;
        ListView tab2 = null;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView lv = null;
            if (position == TAB_YOU) lv = tab1;
            if (position == TAB_NEWS) lv = tab2;

            if (lv == null) {
                LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                lv = (ListView) inflater.inflate(R.layout.buzz_listview, container, false);

                // Stored so that loadRequest can attach results to this list when its query
                // finishes.
                mListViews[position] = lv;

                if (position == TAB_YOU) {
                    tab1 = lv;

                    // The header is inflated without a parent and only for the You tab. It holds
                    // the quiz prompt, shown while the user has no answers; onResume hides it
                    // later.
                    LinearLayout buzzListViewHeader = (LinearLayout) inflater.inflate(R.layout.buzz_listview_header, null, false);
                    LinearLayout buzzQuizDisclaimer = (LinearLayout) buzzListViewHeader.findViewById(R.id.buzz_quiz_disclaimer);
                    if (ParseUserHelper.getAnswers(ParseUser.getCurrentUser()) == null) {
                        buzzQuizDisclaimer.setVisibility(View.VISIBLE);
                        RelativeLayout quizLink = (RelativeLayout) buzzListViewHeader.findViewById(R.id.buzz_quiz_rl);
                        quizLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the quiz in editable mode so the user can answer it from
                                // the feed.
                                Intent i = new Intent(mContext, QuizActivity.class);
                                i.putExtra("isEditable", true);
                                startActivity(i);
                            }
                        });

                    } else {
                        buzzQuizDisclaimer.setVisibility(View.GONE);
                    }
                    tab1.addHeaderView(buzzListViewHeader);
                }
                if (position == TAB_NEWS) {
                    tab2 = lv;
                }

                // Runs only the first time a page is built, which is when each tab's initial load
                // starts.
                loadRequest(position);
            }

            container.addView(lv);
            return lv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the cached ListView is kept for the next instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the ListView itself, so a plain identity
            // comparison is enough.
            return view == object;
        }
    }
}
