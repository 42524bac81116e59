/*
 * Screen for the logged-in Parse user's e-mail and password. The e-mail is read once in onCreate
 * and shown in an editable field. The save menu item validates the field and saves it as both
 * e-mail and username. The reset button, after a confirmation dialog, asks Parse to send a
 * password reset mail. Outcomes go out as sticky EventBus events that show or hide a dialog or
 * finish the activity, so the host has to subscribe to them.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;

import de.greenrobot.event.EventBus;

public class AccountFragment extends D4DFragment {


    private static final String TAG = LogUtils.makeLogTag(AccountFragment.class);
    private View mView;
    private String mEmail;
    private TextView mEmailTextView;
    private View mResetImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This needs a logged-in user. The value is read only here, so changes saved elsewhere do
        // not show until the fragment is created again.
        mEmail = ParseUser.getCurrentUser().getEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.account_fragment, container, false);

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mView is the view returned by onCreateView, the same one passed in here.
        this.mEmailTextView = (TextView) mView.findViewById(R.id.account_username_et);
        this.mEmailTextView.setText(mEmail);
        this.mResetImageView = mView.findViewById(R.id.account_reset_password_iv);
        this.mResetImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getResources().getString(R.string.account_ab_title));
        setLeftIcon(false);
    }

    private void resetPassword() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Reset password?")
                .setMessage("Are you sure you'd like to reset your password?")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This is posted before the request starts, so a progress dialog shows
                        // while it runs; the callback hides it unless the error handler takes the
                        // error.
                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Sending request", "Just a second", R.drawable.notification_infoicon));
                        sendChangePasswordRequest();
                    }
                })
                .setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void sendChangePasswordRequest() {

        ParseUser currentUser = ParseUser.getCurrentUser();
        // The reset goes to the address saved on the user, not the one in the text field, so an
        // unsaved edit has no effect here.
        ParseUser.requestPasswordResetInBackground(currentUser.getEmail(), new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                // There are three outcomes. No error hides the dialog and finishes the activity.
                // An error the handler does not take hides the dialog and shows a retry message.
                // An error the handler reports as handled posts nothing here.
                if(e==null || !ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                    EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
                    if (e == null)
                        EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
                    else
                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Error", "Something went wrong. Please try again", R.drawable.notification_negicon));
                }
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.only_save_menu, menu);
        fixIconColor(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only the save item is handled here; other items go to the parent's handling.
        if (item.getItemId() == R.id.menu_save) {
            changeEmail();
        } else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    boolean isValidEmail(String candidate){
        // matches needs the whole string to fit: a local part, an @, a domain, then a dot and at
        // least two letters. A domain with no dot, or an empty field, fails.
        return candidate.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    private void changeEmail() {
        String newEmail = this.mEmailTextView.getText().toString();
        // Invalid input never touches the user object and shows the "Not an e-mail" dialog
        // instead.
        if(isValidEmail(newEmail)) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // The username is set to the same value as the email. Both fields change on the local
            // user object before saving, and are reverted if the save fails.
            currentUser.setEmail(newEmail);
            currentUser.setUsername(newEmail);
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        // revert drops only the unsaved changes to these two keys and leaves any
                        // other pending changes on the user.
                        currentUser.revert("email");
                        currentUser.revert("username");
                        if (!ParseErrorHandler.handleParseError(getContext(), TAG, e))
                            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Error", "Error occured", R.drawable.notification_negicon));
                    } else {
                        // Success finishes the activity with no confirmation message.
                        EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
                    }
                }
            });
        } else
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Not an e-mail", "It doesn't look like an e-mail", R.drawable.notification_negicon));
    }


    public static D4DFragment newInstance() {
        // Takes no arguments; all state comes from the current Parse user.
        return new AccountFragment();
    }

}
