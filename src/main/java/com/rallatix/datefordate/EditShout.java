/*
 * Lets the user write a short text and post it as a Parse "Shout" object tied to the current user.
 * onCreate inflates the layout, caches the user and the progress bar, and records an analytics
 * event. The post menu item calls post, which checks the text and then does one of two things: it
 * posts a sticky dialog event through EventBus, or it saves in the background with the progress
 * bar shown. A successful save finishes the activity. A failed save goes first to
 * ParseErrorHandler, and a generic dialog appears only when that handler reports it did not deal
 * with the error.
 */
package com.rallatix.datefordate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class EditShout extends DateForDateFragmentActivity {
    private static final String TAG = LogUtils.makeLogTag(EditShout.class);
    /**
     * Measured with String.length: a 140-character shout is accepted and a 141-character one is
     * rejected.
     */
    private static final int SHOUT_MAX_LENGTH = 140;
    private MaterialProgressBar mProgressBar;
    /**
     * Read once in onCreate and stored as the "user" field of every shout this screen saves.
     */
    private ParseUser user = null;

    @Override
    protected void onResume() {
        super.onResume();
        setLeftIcon(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into the base layout, which keeps the banner that shows this screen's dialogs.
        getLayoutInflater().inflate(R.layout.edit_shout, (ViewGroup) findViewById(R.id.main_content));
        setActionBarTitle("Shout");
        SetFont.forView(this, R.id.your_shout, SetFont.CustomFont.SANS_REGULAR);
        SetFont.forView(this, R.id.edit_shout, SetFont.CustomFont.SANS_REGULAR);
        user = ParseUser.getCurrentUser();
        // showProgress and hideProgress dereference this field, so it must be looked up before
        // either of them runs.
        mProgressBar = (MaterialProgressBar) findViewById(R.id.progressbar);

        mMixpanelAPI.track("Shout view loaded", null);
    }

    @Override
    public void showProgress() {
        super.showProgress();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected D4DFragment getMainFragment() {
        // No hosted fragment; the content is inflated in onCreate.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.shout_menu, menu);
        D4DFragment.fixIconColor(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_shout_post:
                post();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The up-arrow event is removed from the sticky store before it is handled, so the same event
     * is not delivered again to a subscriber that registers later.
     */
    public void onEventMainThread(Events.UpArrowClickedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        upWasClicked();
    }

    /**
     * There are three outcomes: empty text and over-long text each post an error dialog without
     * saving, and only text from 1 to 140 characters reaches the save.
     */
    private void post() {
        mMixpanelAPI.track("Try to send shout", null);
        EditText edit_shout = (EditText) findViewById(R.id.edit_shout);
        String shout = edit_shout.getText().toString();
        if (TextUtils.isEmpty(shout)) {
            mMixpanelAPI.track("Try to send shout nBAD shout", null);
            // Posted sticky so the dialog event is kept for a subscriber that registers after this
            // call.
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Shout can't be empty", "Maybe tell people how's your day", R.drawable.notification_negicon));
        } else if (shout.length() <= SHOUT_MAX_LENGTH) {
            ParseObject shoutObj = new ParseObject("Shout");
            shoutObj.put("user", user);
            shoutObj.put("body", shout);
            // The progress bar is shown just before the save starts and hidden first in the
            // callback, so it comes down on success and on failure.
            showProgress();
            shoutObj.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    hideProgress();
                    if (e != null) {
                        // handleParseError returns true when it handled the error itself; only a
                        // false result leads to the generic dialog.
                        if (!ParseErrorHandler.handleParseError(getApplicationContext(), TAG, e)) {
                            mMixpanelAPI.track("Shout sending error", null);
                            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Error",  "Looks like an error. Maybe no connection?", R.drawable.notification_negicon));
                        }
                    } else {
                        mMixpanelAPI.track("Shout sent", null);
                        // The screen closes only after the save succeeds; on an error it stays
                        // open with the text still in the field, so the user can post again.
                        finish();
                    }
                }
            });
        } else {
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Shout too long",  "Please make the shout shorter", R.drawable.notification_negicon));
        }
    }
}
