/*
 * Lets the user pick movies from a catalogue loaded from Parse, sorted by title, and saves the
 * picks on the current Parse user. If the host activity implements SignUpNavigationInterface, the
 * fragment works as a sign-up step: it registers itself as the navigation handler and passes
 * goForward and goBack on to the activity after a save. Otherwise, when not in sign-up mode, it
 * shows a Save menu and posts a sticky FinishActivity event once the save succeeds.
 * onViewStateRestored fetches the user and starts the catalogue query, and clicks and saves do
 * nothing until that query has built the adapter. Dialogs and closing the screen go through sticky
 * EventBus events.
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
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Constants;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.adapters.MoviesGridAdapter;
import com.rallatix.datefordate.model.Movie;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoviesFragment extends GridWithSelectionFragment implements SignUpNavigationInterface {

    private static final String TAG = LogUtils.makeLogTag(MoviesFragment.class);
    private SignUpNavigationInterface mProxySignUpNavigationInterface;

    private MoviesGridAdapter mMoviesGridAdapter;
    /**
     * The "is_signup" flag is read back in onCreate, to decide on the options menu, and in the
     * save callback, to decide whether a standalone save closes the activity.
     */
    public static MoviesFragment newInstance(boolean isSignUp) {
        MoviesFragment f = new MoviesFragment();

        Bundle b = new Bundle();
        b.putBoolean("is_signup", isSignUp);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // If there are no arguments, the fragment counts as not in sign-up mode, so it gets the
        // Save menu.
        boolean isSignUp = false;
        if (args != null) {
            isSignUp = getArguments().getBoolean("is_signup", false);
        }

        // In sign-up mode there is no Save menu, and saving starts when the activity calls
        // goForward.
        if (!isSignUp) {
            setHasOptionsMenu(true);
        }

        // The analytics event records whether the screen was opened from sign-up.
        JSONObject o = new JSONObject();
        try {
            o.put("signup", isSignUp);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
        track("Movies - open", o);
    }
         
    @Override
    public void onDetach() {
        super.onDetach();
        // Both references are cleared so nothing calls into a detached activity, and so onResume
        // takes the standalone action-bar branch if the fragment is attached again to a different
        // host.
        mProxySignUpNavigationInterface = null;
        mSignUpNavigationInterface = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.only_save_menu, menu);
        fixIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the Save item is handled here, and every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_save:
                goForward();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void goForward() {
        // Nothing is saved before the catalogue has loaded.
        if (mMoviesGridAdapter != null && submitOk()) {
            // The adapter's selection is copied onto the user first, because the save writes
            // whatever the user object holds at that moment.
            mMoviesGridAdapter.setSelectedMoviesOnUser(user);
            showProgress();
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hideProgress();
                    if (e != null) {
                        // The toast appears only when the shared error handler has not already
                        // dealt with the error.
                        if (!ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                            Toast.makeText(mContext, "There was an error while saving that great selection. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // After a successful save, the sign-up flow advances through the activity,
                        // while a standalone screen closes itself.
                        if (mProxySignUpNavigationInterface != null) {
                            mProxySignUpNavigationInterface.goForward();
                        } else if (!getArguments().getBoolean("is_signup")) {
                            EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void goBack() {
        // Outside the sign-up flow, going back is a no-op.
        if (mProxySignUpNavigationInterface != null) {
            mProxySignUpNavigationInterface.goBack();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.movies_fragment, container, false);
        return mView;
    }

    private void showLeftBadgesCount() {
        String title;
        // Example: 2 badges left gives the title "2 more", and 0 gives "That's all!".
        if (mMoviesGridAdapter.getBadgesLeftToGoCount() == 0) {
            title = "That's all!";
        } else {
            title = String.format("%d more", mMoviesGridAdapter.getBadgesLeftToGoCount());
        }
        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(title, "Great movies!", R.drawable.notification_posicon));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements the interface turns on sign-up mode, and setting
        // mSignUpNavigationInterface makes onResume use the sign-up action bar.
        if (activity instanceof SignUpNavigationInterface) {
            mProxySignUpNavigationInterface = (SignUpNavigationInterface) activity;
            mSignUpNavigationInterface = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSignUpNavigationInterface != null) {
            prepareActionBarForSignUpFlow();
        } else {
            setTitle(getResources().getString(R.string.movies_ab_title));
            setLeftIcon(false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
    
        super.onViewStateRestored(savedInstanceState);
        // The grid is looked up here, after inflation, and the lookup runs again on each restore
        // of the view state.
        mGrid = (GridView) mView.findViewById(R.id.badges_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                             if (mMoviesGridAdapter != null) {
                                                 // At the limit, a click on a tile that is not
                                                 // selected shows the dialog and is ignored, but a
                                                 // click on a selected tile still goes through and
                                                 // deselects it.
                                                 if (mMoviesGridAdapter.getSelectedCount() >= Constants.MAX_MOVIES) {
                                                     if (!mMoviesGridAdapter.isSelected(position)) {
                                                         EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("No more than 6", "You can pick up to 6 movies that you feel close with.", R.drawable.notification_infoicon));
                                                         return;
                                                     }
                                                 }
                                                 mMoviesGridAdapter.changeSelection(position);
                                                 mMoviesGridAdapter.notifyDataSetChanged();
                                                 // After each toggle, the number still to pick is
                                                 // shown as a sticky dialog.
                                                 showLeftBadgesCount();
                                             }
                                         }
                                     }

        );
        // The user must be set before the adapter is built and before goForward saves it.
        user = ParseUser.getCurrentUser();
        ParseQuery<Movie> q = ParseQuery.getQuery(Movie.class);
        q.orderByAscending("title");
        q.findInBackground(new FindCallback<Movie>() {
            public void done(List<Movie> badges, ParseException e) {
                hideProgress();
                // On failure the adapter stays null, so grid clicks and goForward stay inert.
                if (e != null) {
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                    return;
                }
                mMoviesGridAdapter = new MoviesGridAdapter(mContext, badges, user);
                mGrid.setAdapter(mMoviesGridAdapter);
            }
        });
        // Progress shows while the query runs, and the callback above hides it.
        showProgress();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


    }
}
