/*
 * Logs a user in with the username and password typed into two fields, started from the action
 * bar's go item. go checks that both fields are non-empty, then calls Parse's background login,
 * whose callback lands in loginDone. On success it records the login with the host activity's
 * Mixpanel instance when one is available, opens MainFragmentActivity and finishes this activity
 * and the welcome activity. On failure it shows a dialog that tells a connection failure apart
 * from other errors.
 */
package com.rallatix.datefordate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.rallatix.datefordate.MainFragmentActivity;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.Welcome;
import com.rallatix.datefordate.util.OkDialogBox;
import com.rallatix.datefordate.util.ParseUserHelper;
import com.rallatix.datefordate.util.SetFont;

public class LogInFragment extends D4DFragment {
  private EditText mLogin_username;
  private EditText mLogin_password;

  public static LogInFragment newInstance() {
    LogInFragment logInFragment = new LogInFragment();
    return logInFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public void onResume() {
    super.onResume();
    hideProgress();
    setTitle(getResources().getString(R.string.login_title));
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.login_menu, menu);
    fixIconColor(menu);
  }

  /**
   * The view argument is not read, so the menu item passes null.
   */
  public void go(View view){
    // The spinner is shown before validation and hidden again on the empty-field path or in
    // loginDone.
    showProgress();

    //read the entered credentials
    String userName = mLogin_username.getText().toString();
    String password = mLogin_password.getText().toString();

    // Only empty fields are rejected; whitespace counts as input.
    if ((userName.length() == 0) || (password.length() == 0)) {
      hideProgress();
      OkDialogBox.show(getActivity(),
          getResources().getString(R.string.login_information_missing_title), getResources().getString(R.string.login_information_missing_message));
    } else {
      ParseUser.logInInBackground(userName, password, new LogInCallback() {
        public void done(ParseUser user, ParseException err) {
          loginDone(user, err);
        }
      });
    }
  }

  /**
   * Called from the login callback; a null user means the login failed and err carries the reason.
   */
  private void loginDone(ParseUser user, ParseException err){
    hideProgress();
    if (user != null) {
      //log that user is now associated with parse.
      MixpanelAPI mixpanelAPI = null;
      // Without a D4D activity the login is recorded with a null Mixpanel instance.
      if(getD4DActivity() != null){
        mixpanelAPI = getD4DActivity().getMixpanelAPI();
      }
      ParseUserHelper.didLogInUser(user, mixpanelAPI);
      //start main activity
      Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
      startActivity(intent);

      // Finishing the login activity after starting the main one keeps back navigation from
      // returning to the login screen.
      getActivity().finish();

      // The welcome activity is reached through its static field and is closed only if it exists
      // and is not already finishing.
      if (Welcome.welcomeActivity != null && !Welcome.welcomeActivity.isFinishing()) {
        Welcome.welcomeActivity.finish();
      }
    } else {
      //show error
      if (err.getCode() == ParseException.CONNECTION_FAILED) {
        OkDialogBox.show(getActivity(), "Failure", "Connection failed");
      } else {
        OkDialogBox.show(getActivity(), "Failure", "Username or password incorrect");
      }
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;
    switch (item.getItemId()) {
      case R.id.menu_login_go:
        //send user forward
        go(null);
        ret = true;
        break;

      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.login, container, false);

    mLogin_username = (EditText) mView.findViewById(R.id.login_username);
    mLogin_password = (EditText) mView.findViewById(R.id.login_password);

    SetFont.forView(mLogin_username, SetFont.CustomFont.SANS_REGULAR);
    SetFont.forView(mLogin_password, SetFont.CustomFont.SANS_REGULAR);

    return mView;
  }
}
