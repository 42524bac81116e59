/*
 * Runs a swipeable "play" screen that fetches nearby users from the Parse cloud function
 * "new_peopleToPlay" and shows one pager page per user, each page listing that user's photos so
 * the viewer can pick the best one. updateList reads the current location, calls the function and
 * hands the users to PlayPagerAdapter, whose page-change listener calls displayImagesAt. That
 * method loads a user's photos relation once per position, caches a PhotosOnPlayAdapter for it and
 * sizes the page's ListView to its rows. Tapping a photo records a like and moves the pager to the
 * next user. Missing location, empty results and errors post sticky EventBus dialogs whose retry
 * event calls updateList again.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.BuzzElement;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.parse.ActivitiesManager;
import com.rallatix.datefordate.util.FixedSpeedScroller;
import com.rallatix.datefordate.util.Locater;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayFragment extends D4DFragment

{

    /**
     * Log tag passed to LogUtils and ParseErrorHandler by every error path here.
     */
    private static final String TAG = LogUtils.makeLogTag(PlayFragment.class);
    /**
     * Assigned in onViewCreated; the cloud-function callback and the pager adapter both read it,
     * so they rely on the view having been created by the time they run.
     */
    private ViewPager mPager;
    /**
     * Created with the fragment, so its count is 0 until the first non-empty cloud response; the
     * location-update handler uses that 0 to decide whether to fetch again.
     */
    private PlayPagerAdapter mAdapter = new PlayPagerAdapter();
    /**
     * Bitmap that AQuery shows in each photo slot while the real image is still downloading.
     */
    private Bitmap mPlaceholder;
    /**
     * Default display width in pixels, halved in getView to get the target width for photo
     * downloads.
     */
    private int mScreenWidth;
    /**
     * Last location read by updateList; null means no fix yet, which shows the waiting dialog
     * instead of calling the cloud function.
     */
    private Location location = null;
    /**
     * Cleared by displayUser after it posts the rules dialog, so that dialog appears once per
     * fragment instance.
     */
    private boolean firstTime = true;


    public PlayFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes placeholder_video is a bitmap drawable; any other drawable type would
        // throw ClassCastException here.
        mPlaceholder = ((BitmapDrawable) getResources().getDrawable(R.drawable.placeholder_video)).getBitmap();
        mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // The fetch starts before any view exists; the cloud function answers asynchronously,
        // after which the callback works with the pager.
        updateList();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored in mView so that onViewCreated can find the pager inside the inflated layout.
        mView = inflater.inflate(R.layout.play_fragment, container, false);

        return mView;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = (ViewPager) mView.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);


        // Swap the pager's private scroller for one with a fixed scroll speed
        try {
            Field mScroller;
            // If the field cannot be found or set, one of the three exceptions below is swallowed
            // and the pager keeps its default scroller.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext());
            mScroller.set(mPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("Play");
        setLeftIcon(true);
        // Reloads photos for the visible page after a resume; with no users loaded there is no
        // recorded page view, so nothing loads.
        mAdapter.displayImagesAt(mPager.getCurrentItem());
    }
    /**
     * Fetches the users to show, or asks the user to wait for a location first. Each outcome ends
     * in a refreshed pager, a dialog or a handled Parse error.
     */
    public void updateList() {

        location = Locater.getInstance(mContext).currentLocation();
        if (location == null) {
            // The dialog names RetryDialogClickedEvent as its tap event, and this fragment answers
            // that event by calling updateList again.
            EventBus.getDefault().postSticky(
                    new Events.ShowDialogStickyUiEvent(
                            "Waiting for location", "Tap to try again",
                            R.drawable.notification_negicon, Events.RetryDialogClickedEvent.class, false));
        } else {
            // The cloud function receives the current user's object id and a geopoint built from
            // the device's latitude and longitude.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            params.put("location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));

            FunctionCallback<ArrayList<ParseUser>> round = new FunctionCallback<ArrayList<ParseUser>>() {
                public void done(ArrayList<ParseUser> response, ParseException e) {
                    // Runs before the outcome is checked, so the spinner started after the call is
                    // cleared on success, on error and on an empty result.
                    hideProgress();
                    if (e != null) {
                        ParseErrorHandler.handleParseError(getContext(),TAG,e);



                    } else {

                        try {
                            // On an empty response the adapter is not refreshed, so any users
                            // loaded earlier stay in the pager behind the dialog.
                            if (response.size() == 0) {
                                EventBus.getDefault().postSticky(
                                        new Events.ShowDialogStickyUiEvent(
                                                "No one to play with", "Tap to try again",
                                                R.drawable.notification_negicon, Events.RetryDialogClickedEvent.class, false));
                            } else {

                                mAdapter.refresh(response);
                                // Keeps one page on each side of the current one alive, so about
                                // three page views sit in the views map at once.
                                mPager.setOffscreenPageLimit(1);
                                // setOnPageChangeListener replaces the previous listener, so
                                // repeated refreshes do not stack listeners.
                                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int i, float v, int i2) {

                                    }

                                    @Override
                                    public void onPageSelected(int i) {
                                        mAdapter.displayImagesAt(i);
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int i) {

                                    }
                                });
                                // onPageSelected does not fire for the page already showing, so
                                // its photos are requested directly; this does nothing if that
                                // page's view has not been instantiated yet.
                                mAdapter.displayImagesAt(mPager.getCurrentItem());
                            }
                        } catch (Exception err) {
                            LogUtils.LOGE(TAG, "", err);
                            EventBus.getDefault().postSticky(
                                    new Events.ShowDialogStickyUiEvent(
                                            "Whoops... looks like an error", "Tap to try again",
                                            R.drawable.notification_negicon, Events.RetryDialogClickedEvent.class, true));
                        }

                    }
                }
            };


            ParseCloud.callFunctionInBackground("new_peopleToPlay", params, round);
            // Called right after the background call is issued; hideProgress in the callback
            // balances it.
            showProgress();
        }
    }

    @Override
    public void freeSomeMem() {
        super.freeSomeMem();
        // Setting a list's current adapter on it again makes the ListView drop the rows it had
        // recycled and build them again from the adapter.
        mAdapter.resetAdaptersOnLists();

    }


    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    /****
     * Method for Setting the Height of the ListView dynamically.
     *
     * @param listView - the ListView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Without an adapter there is nothing to measure, so the list keeps its current height.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Uses the list's current width, so the measurement only makes sense after the list has
        // been laid out; callers post it with a short delay for this.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);

            // set FILL_PARENT.
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // A height of UNSPECIFIED lets each row report its full natural height, e.g. rows of
            // 200, 200 and 200 px add up to 600.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, so the 600 px example with a 2 px divider
        // gives 600 + 2 × 2 = 604 px.
        params.height = totalHeight + (listView.getDividerHeight()
                * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }



    /**
     * Fetches again only while no users are loaded, then hides the sticky dialog that was waiting
     * for a location.
     */
    public void onEventMainThread(Events.LocationWasUpdatedEvent event) {
        if (mAdapter.getCount() == 0) {
            updateList();
            EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
        }
    }

    public void onEventMainThread(Events.RetryDialogClickedEvent event) {
        updateList();
    }

    /**
     * Pager adapter holding one page per user; pages are inflated on demand, and each page's photo
     * list is filled only when that page becomes current.
     */
    private class PlayPagerAdapter extends PagerAdapter

    {

        /**
         * Users in pager order; refresh replaces the whole list, and a user's index is their page
         * position.
         */
        private ArrayList<D4DUser> mUsers = new ArrayList<D4DUser>();
        /**
         * Live page views by position: instantiateItem adds them and destroyItem removes them, so
         * only pages inside the offscreen limit are present.
         */
        Map<Integer, Object> views = new HashMap<Integer, Object>();
        /**
         * Photo adapters by position, kept for the life of the pager adapter, so returning to a
         * page reuses its photos and selection without new queries.
         */
        Map<Integer,PhotosOnPlayAdapter> mAdapters=new HashMap<Integer, PhotosOnPlayAdapter>();

        /**
         * Walks only the recorded page views and skips any that lack the photo list.
         */
        public void resetAdaptersOnLists(){
            for ( Object object: views.values()) {
                if (object instanceof View){
                    ListView play_content = (ListView)((View)object).findViewById(R.id.play_content_lv);
                    if (play_content!=null){
                        ListAdapter adapter=play_content.getAdapter();
                        play_content.setAdapter(adapter);

                    }
                }
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The inflated view is itself the page key returned to the pager, which is why
            // isViewFromObject compares by identity.
            final View view = inflater.inflate(R.layout.play, container, false);
            container.addView(view);
            views.put(position, view);
            displayUser(view, mUsers.get(position));

            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            views.remove(position);


        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Finds the page view for a position, or null if it is not recorded or is no longer a
         * child of the pager.
         */
        protected View findViewForPosition(int position) {
            Object object = views.get(position);
            if (object == null) {
                return null;
            }

            // There is no nice public function to do this, have to do it manually
            for (int i = 0; i < mPager.getChildCount(); ++i) {
                View v = mPager.getChildAt(i);
                if (isViewFromObject(v, object)) {
                    return v;
                }
            }

            return null;
        }

        public void displayImagesAt(int position) {
            // The tracking call runs on every selection, even when no page view exists yet to load
            // photos into.
            track("Play - specific user");
            if (findViewForPosition(position) != null) {
                displayImages(findViewForPosition(position), mUsers.get(position).mObjectId, position);
            }
        }


        private void displayImages(final View view, final String userObjectId, final int position) {
            // First visit to a position: fetch the _User row by id, then its "photos" relation,
            // build an adapter, cache it and size the list. Later visits take the cached branch
            // instead.
            if (mAdapters.get(position)==null){
                ParseQuery userQuery = new ParseQuery("_User");
                try {
                    userQuery.getInBackground(userObjectId, new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject obj, ParseException e) {
                            if (e != null) {
                                hideProgress();
                                ParseErrorHandler.handleParseError(getContext(),TAG,e);
                            } else {


                                ParseRelation<ParseObject> relation = obj.getRelation("photos");
                                relation.getQuery().findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> photos, ParseException err) {
                                        if (err != null) {
                                            hideProgress();
                                            ParseErrorHandler.handleParseError(getContext(), TAG, err);

                                        } else {
                                            final ListView play_content = (ListView) view.findViewById(R.id.play_content_lv);
                                            // The user object comes from the _User class, which
                                            // Parse returns as a ParseUser, so the cast holds for
                                            // this query.
                                            final PhotosOnPlayAdapter adapter = new PhotosOnPlayAdapter(photos, (ParseUser) obj, position);
                                            mAdapters.put(position, adapter);
                                            play_content.setAdapter(adapter);

                                            // The 10 ms delay lets the ListView pick up the new
                                            // adapter before its height is measured; the spinner
                                            // is hidden only after that.
                                            play_content.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setListViewHeightBasedOnChildren(play_content);
                                                    hideProgress();
                                                }
                                            }, 10);
                                        }
                                    }
                                });

                            }
                        }
                    });


                } catch (Exception e)
                {
                    LogUtils.LOGE(TAG, "", e);
                    EventBus.getDefault().postSticky(
                            new Events.ShowDialogStickyUiEvent(
                                    "Whoops... looks like an error", "Tap to try again",
                                    R.drawable.notification_negicon, Events.RetryDialogClickedEvent.class, false));
                }

                // Called right after the query is issued; the spinner is hidden in the photos
                // callback once the list height is set, or when either query fails.
                showProgress();
            }else{
                // Cached path: the adapter already holds the photos and the selected photo, so
                // only the list height is measured again, with no spinner.
                final ListView play_content = (ListView) view.findViewById(R.id.play_content_lv);
                final PhotosOnPlayAdapter adapter= mAdapters.get(position);
                play_content.setAdapter(adapter);
                play_content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setListViewHeightBasedOnChildren(play_content);
                    }
                }, 10);

            }
        }





        /**
         * Fills a page's header with the user's summary, a divider and the "Like my best photo"
         * caption, and posts the one-time rules dialog.
         */
        private void displayUser(View view, D4DUser user) {
            if (firstTime) {
                EventBus.getDefault().postSticky(
                        new Events.ShowDialogStickyUiEvent(
                                "Rules are simple", "Help people choose their best photo",
                                R.drawable.notification_infoicon));
                firstTime = false;

            }
            BuzzElement user_summary = (BuzzElement) view.findViewById(R.id.user_summary);

            user_summary.setUser(user);
            user_summary.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            TextView message = (TextView) view.findViewById(R.id.message);
            SetFont.forView(message, SetFont.CustomFont.HAGIN_CAPS);
            message.setText("Like my best photo");
            message.setVisibility(View.VISIBLE);
        }


        /**
         * Turns each ParseUser into a D4DUser in response order, then asks the pager to rebuild
         * its pages.
         */
        public void refresh(ArrayList<ParseUser> response) {
            mUsers.clear();
            for (ParseUser parseUser : response) {
                mUsers.add(D4DUser.fromParseObject(parseUser));
            }
            notifyDataSetChanged();
        }

        /**
         * On the last user, nextPosition equals the count, so the pager stays where it is.
         */
        private void goToNextUser(int position) {
            final int nextPosition = position + 1;
            if (nextPosition < mAdapter.getCount()) {
                /*increase the current item in the view pager*/
                mPager.setCurrentItem(nextPosition);

            }

        }

        /**
         * Photo list for one user's page; it remembers which photo was tapped so the selected mark
         * survives redraws and later revisits.
         */
        private class PhotosOnPlayAdapter extends BaseAdapter {

            private final List<ParseObject> mPhotos;
            private final int mPosition;
            private final ParseUser mUser;
            /**
             * Object id of the tapped photo, or null before any tap; getView shows the selected
             * mark only on the photo whose id matches.
             */
            private String mSelectedObjectId;

            public PhotosOnPlayAdapter(List<ParseObject> photos, ParseUser user, int position) {
                super();
                mPhotos = photos;
                mUser = user;
                mPosition = position;
            }

            @Override
            public int getCount() {
                return mPhotos.size();
            }

            @Override
            public ParseObject getItem(int i) {
                return mPhotos.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Every row reports id 0, which matches hasStableIds returning false.
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                ViewHolder holder = null;

                // Reuses the holder stored in a recycled row's tag, so the findViewById lookups
                // run only when a row is first inflated.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    convertView = inflater.inflate(R.layout.image_for_play, viewGroup, false);
                    holder = new ViewHolder();
                    holder.mPhotoImageView = (ImageView) convertView.findViewById(R.id.photo_iv);
                    holder.mSelectedImageView = (ImageView) convertView.findViewById(R.id.photo_selected_iv);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }


                final ParseObject photo = getItem(i);
                ParseFile file = photo.getParseFile("file");
                // Recycled rows carry the previous row's mark, so visibility is set in both
                // branches.
                if (photo.getObjectId().equals(mSelectedObjectId)) {
                    holder.mSelectedImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.mSelectedImageView.setVisibility(View.GONE);
                }
                // A tap hides any sticky dialog, marks this photo as selected, redraws the list,
                // records the like for this page's user and moves the pager on by one page.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
                        mSelectedObjectId = photo.getObjectId();
                        notifyDataSetChanged();
                        ActivitiesManager.createLikedAPhoto(mUser, photo);
                        track("Play - photo selected");

                        goToNextUser(mPosition);
                    }
                });
                AQuery photoAq = new AQuery(holder.mPhotoImageView);
                // Requests the image at half the screen width, e.g. 540px on a 1080px-wide screen,
                // with memory and file caching. mPlaceholder is shown while it loads, and
                // placeholder_userphoto is the fallback. id() first: AQuery 0.25.9 sets its cache
                // policy only there.
                photoAq.id(holder.mPhotoImageView).image(file.getUrl(), true, true, mScreenWidth / 2, R.drawable.placeholder_userphoto, mPlaceholder, 0,
                        1.0f);
                return convertView;
            }

            /**
             * Holds the photo view and the selected-mark view found when a row is inflated.
             */
            private class ViewHolder {

                ImageView mPhotoImageView;
                ImageView mSelectedImageView;
            }
        }
    }

}
