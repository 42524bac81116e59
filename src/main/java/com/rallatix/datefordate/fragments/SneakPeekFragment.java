/*
 * Shows a list of nearby profiles to someone without an account. Each onResume sets the action bar
 * title and calls refreshNearby. That method reads the last known device location, passes it to
 * the cloud function new_sneakPeekNearby, converts the returned users to D4DUser, and hands them
 * with the location to a distance-labelling adapter. The onEventMainThread methods are EventBus
 * handlers: a tap on the retry dialog refreshes, a location update refreshes only while nothing
 * has loaded yet, and a profile tap asks the user to sign up. A missing location, an empty result
 * or an unhandled error each post a sticky dialog that leads back to a refresh.
 */
package com.rallatix.datefordate.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.adapters.ProfilesWithDistanceAdapter;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.Locater;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SneakPeekFragment extends D4DFragment {

    private static final String TAG = LogUtils.makeLogTag(SneakPeekFragment.class);
    private ListView mListView;
    /**
     * Null until the first non-empty result; the location handler reads it as the "already loaded"
     * flag.
     */
    private ProfilesWithDistanceAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mListView = (ListView) inflater.inflate(R.layout.sneak_peek_fragment, container, false);
        return mListView;
    }

    // when the refresh dialog is tapped
    public void onEventMainThread(Events.RefreshDialogClickedEvent event) {
        refreshNearby();
    }
    public void onEventMainThread(Events.LocationWasUpdatedEvent event){
        // Only the first load reacts to location updates; the "Waiting for location" dialog posted
        // by refreshNearby is hidden here.
        if (mAdapter == null) {
            refreshNearby();
            EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
        }
    }

    /**
     * Fires for a tap on any profile; profiles are never opened from this screen.
     */
    public void onEventMainThread(Events.ProfileClickedEvent event) {
        // ask to create an account if some profile in the list is clicked
        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
                        "Enough peeking",
                        "Create an account to see profiles, photos, start chats and more",
                        R.drawable.notification_infoicon)
        );
    }

    public static D4DFragment newInstance() {
        return new SneakPeekFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted sticky so the title is applied even if the action bar's subscriber registers
        // later.
        EventBus.getDefault().postSticky(new Events.SetABTitleStickyUiEvent(getResources().getString(R.string.sneak_peek_ab_title)));

        // Each resume re-queries the server, but see the adapter check in the callback for what is
        // actually shown.
        refreshNearby();
    }


    private void refreshNearby() {

        // mark this event
        track("Sneak peek");

        showProgress();

        Locater locater = Locater.getInstance(mContext);
        // Final so the callback can use it; distance labels are measured from the location at
        // request time, not at response time.
        final Location currentLocation = locater.currentLocation();

        // if current location is null perhaps location is not reported yet.
        if( currentLocation != null ) {

            // Sends a nested map, for example {"location": {"latitude": 48.1, "longitude": 11.5}}.
            Map<String, Object> parametersForFunction = new HashMap();
            Map<String, Object> geoPoint = new HashMap();
            geoPoint.put("latitude", currentLocation.getLatitude());
            geoPoint.put("longitude", currentLocation.getLongitude());
            parametersForFunction.put("location", geoPoint);
            ParseCloud.<ArrayList<ParseUser>>callFunctionInBackground("new_sneakPeekNearby", parametersForFunction, new FunctionCallback<ArrayList<ParseUser>>() {
                @Override
                public void done(ArrayList<ParseUser> resultList, ParseException e) {

                    hideProgress();

                    boolean showError = false;
                    if (e == null) {
                        // An empty list counts as an error and leads to the retry dialog rather
                        // than an empty screen.
                        if ( resultList.size() != 0){
                            EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
                            // Just create it once
                            if (mAdapter == null) {
                                mAdapter = new ProfilesWithDistanceAdapter(mContext);
                                List<D4DUser> users = new ArrayList<>();
                                for (int i = 0; i < resultList.size(); i++) {
                                    users.add(D4DUser.fromParseObject(resultList.get(i)));
                                }

                                // Built only from the first successful result; later refreshes
                                // skip this block, so the list keeps its first users and location.
                                mAdapter.setUsersWithLabels(users, currentLocation);
                            }
                            // Set again on every success, reattaching the adapter that already
                            // exists.
                            mListView.setAdapter(mAdapter);
                        } else {
                            showError = true;
                        }
                    } else {
                        // ParseErrorHandler returns true when it has dealt with the error itself;
                        // only otherwise is the retry dialog shown.
                        if (!ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                            showError = true;
                        }
                    }
                    if (showError) {
                        // The dialog carries RefreshDialogClickedEvent, the event handled above by
                        // calling refreshNearby again.
                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
                                        "Whoops... looks like an error",
                                        "Tap to try again",
                                        R.drawable.notification_negicon,
                                        Events.RefreshDialogClickedEvent.class,
                                        true)
                        );
                    }
                }
            });
        } else {
            // No location yet; when a LocationWasUpdatedEvent arrives and no adapter exists, the
            // handler above retries on its own.
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
                    "Waiting for location",
                    "Tap to try again",
                    R.drawable.notification_infoicon,
                    Events.RefreshDialogClickedEvent.class,
                    false)
            );
        }
    }

}
