/*
 * Shows the TV shows stored in the Parse "TVShow" class as a selectable grid and saves the current
 * user's picks onto their Parse user. It works in two modes, chosen by the "is_signup" argument
 * and by whether the host activity implements SignUpNavigationInterface. In sign-up, the activity
 * drives navigation and this fragment saves before passing each step on. From the profile, a save
 * menu item triggers the same save, and a sticky finish event closes the screen afterwards.
 * onAttach wires the navigation references, and onViewCreated starts the catalogue query and
 * installs the tap handler. The adapter exists only once that query succeeds, so taps and saves do
 * nothing until then.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.adapters.GridWithSelectionAbstractAdapter;
import com.rallatix.datefordate.adapters.TVShowsAdapter;
import com.rallatix.datefordate.model.TVShow;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TVShowsFragment extends GridWithSelectionFragment implements SignUpNavigationInterface {
    private static final String TAG = LogUtils.makeLogTag(TVShowsFragment.class);
    /**
     * The host activity, kept only when it implements SignUpNavigationInterface. goForward and
     * goBack hand navigation on to it, and it is null in profile mode or after detach.
     */
    private SignUpNavigationInterface mProxySignUpNavigationInterface;

    /**
     * Built in the query callback of onViewCreated, so it stays null until the catalogue has
     * loaded, and stays null for good if the query fails.
     */
    private GridWithSelectionAbstractAdapter mGridAdapter;

    public TVShowsFragment() {
    }

    /**
     * Keeps the mode in the arguments bundle so that it survives re-creation of the fragment.
     * onCreate and the save callback read it back under the same "is_signup" key.
     */
    public static TVShowsFragment newInstance(final boolean isSignUp) {
        final TVShowsFragment fragment = new TVShowsFragment();
        final Bundle args = new Bundle();
        args.putBoolean("is_signup", isSignUp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isSignUp = false;
        if ( getArguments() != null ) {
            isSignUp = getArguments().getBoolean("is_signup", false);
        }
        // Only the profile mode gets the save menu. In sign-up, the host activity provides the
        // forward and back actions.
        if ( !isSignUp ) {
            setHasOptionsMenu(true);
        }
        // Analytics payload for the open event. A failure while building it is only logged, and
        // the event is still tracked.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("signup", isSignUp);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
        track("TV Shows - open", jsonObject);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are cleared so that later callbacks cannot reach the old activity. The
        // save callback checks the proxy for null for this reason.
        mProxySignUpNavigationInterface = null;
        mSignUpNavigationInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.only_save_menu, menu);
        fixIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean toReturn;
        switch ( item.getItemId() ) {
            // The save item runs the same save path as the forward step of sign-up.
            case R.id.menu_save:
                goForward();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    @Override
    public void goForward() {
        // save and go forward

        // Nothing is saved before the catalogue has loaded.
        if ( mGridAdapter != null && submitOk() ) {
            // The adapter's selection is written onto the user object first, so that the
            // background save below persists it.
            mGridAdapter.setSelectedItemsOnUser(user);

            showProgress();

            user.saveInBackground(new SaveCallback() {
                public void done(final ParseException e) {
                    hideProgress();
                    if ( e != null ) {
                        // The shared handler gets the first chance to deal with the error. The
                        // generic toast appears only when it reports that it did not handle it.
                        if ( !ParseErrorHandler.handleParseError(getContext(), TAG, e) ) {
                            Toast.makeText(mContext, "There was an error while saving that great selection. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // In sign-up the host activity moves on to the next step, unless the
                        // fragment has left it since. From the profile, a sticky finish event is
                        // posted; EventBus keeps it until a subscriber picks it up.
                        if ( mProxySignUpNavigationInterface != null ) {
                            mProxySignUpNavigationInterface.goForward();
                        } else if ( !getArguments().getBoolean("is_signup") ) {
                            // I'm already in my profile
                            EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
                        }
                    }
                }
            });
        }

    }

    @Override
    public void goBack() {
        // With no proxy, as in profile mode, going back does nothing here.
        if ( mProxySignUpNavigationInterface != null ) {
            mProxySignUpNavigationInterface.goBack();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tv_series_fragment, container, false);
        return mView;
    }

    /**
     * Tells the user how many picks remain. For example, 2 left gives the title "2 more", and 0
     * gives "That's all!". The dialog is posted as a sticky event, so a subscriber that registers
     * later still receives it.
     */
    private void showLeftBadgesCount() {
        String title = "That's all!";
        if ( mGridAdapter.getBadgesLeftToGoCount() != 0 ) {
            title = String.format("%d more", mGridAdapter.getBadgesLeftToGoCount());
        }
        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(title, "Nice shows btw!", R.drawable.notification_posicon));
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The fragment registers itself as the navigation interface while keeping the activity as
        // the proxy. Anything that calls mSignUpNavigationInterface then reaches this fragment's
        // goForward, which saves before it forwards.
        if ( activity instanceof SignUpNavigationInterface ) {
            mProxySignUpNavigationInterface = (SignUpNavigationInterface) activity;
            mSignUpNavigationInterface = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onAttach sets this reference when the activity implements the interface, so a non-null
        // value selects the sign-up action bar.
        if ( mSignUpNavigationInterface != null ) {
            prepareActionBarForSignUpFlow();
        } else {
            // I'm already in my profile
            setTitle(getResources().getString(R.string.tv_shows_ab_title));
            setLeftIcon(false);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mView is the layout that onCreateView inflated, which is why this lookup must happen
        // after that call.
        mGrid = (GridView) mView.findViewById(R.id.badges_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if ( mGridAdapter != null ) {
                    // The limit applies only to adding. With a limit of 6 and 6 shows selected,
                    // tapping a seventh show opens the dialog, while tapping one of the six
                    // deselects it. The count then drops to 5 and the remaining count is posted.
                    if ( mGridAdapter.getSelectedCount() >= mGridAdapter.getItemsCount() && !mGridAdapter.isSelected(position) ) {
                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("No more than 6", "Up to 6 TV shows that you enjoy the most.", R.drawable.notification_infoicon));
                    } else {
                        mGridAdapter.changeSelection(position);
                        mGridAdapter.notifyDataSetChanged();
                        showLeftBadgesCount();
                    }
                }
            }
        });
        // The same user object is handed to the adapter and later saved in goForward.
        user = ParseUser.getCurrentUser();
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(TVShow.TV_SHOW_CLASS_NAME);
        // The grid lists the shows alphabetically by title.
        query.orderByAscending("title");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> badges, final ParseException e) {
                // Progress is hidden on both outcomes. On error, the adapter stays null, so later
                // taps and saves are ignored.
                hideProgress();
                if ( e != null ) {
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    mGridAdapter = new TVShowsAdapter(badges, user);
                    mGrid.setAdapter(mGridAdapter);
                }
            }
        });

        // Progress is shown once the query is under way, and the query callback hides it.
        showProgress();
    }
}
