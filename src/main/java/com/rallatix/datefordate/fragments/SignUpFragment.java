/*
 * Collects an email and password and creates an account. submitOk posts a "Missing info" dialog
 * naming the empty fields, and goForward signs up a new ParseUser in the background. On success,
 * the flow either steps forward through the hosting activity, when that activity implements
 * SignUpNavigationInterface, or posts a sticky finish event. Errors go first to ParseErrorHandler,
 * and a dialog with the error message is posted only when the handler reports the error as
 * unhandled. The save menu is enabled only outside the sign-up flow.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SignUpFragment extends D4DFragment implements SignUpNavigationInterface {


	private static final String TAG = LogUtils.makeLogTag(SignUpFragment.class);

	/**
	 * Bound in onViewCreated; submitOk and goForward read them, so the view must exist before
	 * either is called.
	 */
	private EditText loginEditText;
	private EditText passwordEditText;

	private SignUpNavigationInterface mProxySignUpNavigationInterface;

	/**
	 * always call this method to instantiate the fragment
	 * @return new instance of this fragment
	 */
	public static SignUpFragment newInstance(boolean signup) {
		SignUpFragment signUpFragment = new SignUpFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_signup", signup);
		signUpFragment.setArguments(args);
		return signUpFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		boolean isSignUp = false;
		if (args != null) {
			isSignUp = getArguments().getBoolean("is_signup", false);
		}


		// Outside the sign-up flow the fragment offers an options menu.
		if (!isSignUp) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mProxySignUpNavigationInterface = null;
		mSignUpNavigationInterface = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SignUpNavigationInterface){
			mProxySignUpNavigationInterface = (SignUpNavigationInterface)activity;
			// This inherited field being non-null is what onViewCreated uses to choose the sign-up
			// action bar.
			mSignUpNavigationInterface = this;
		}
	}

	@Override
	protected boolean submitOk() {
		// check if all fields are filled
		boolean submitOk = true;

		// Field names for the dialog, added in form order.
		ArrayList<String> errorMessages = new ArrayList<String>();

		if( TextUtils.isEmpty(loginEditText.getText().toString()) )
		{
			submitOk = false;
			errorMessages.add("email");
		}
		if( TextUtils.isEmpty(passwordEditText.getText().toString()) )
		{
			submitOk = false;
			errorMessages.add("password");
		}

		// alert user if not ok
		if (!submitOk){
			// With both fields empty the message reads "email, password"; with only the password
			// empty it reads "password".
			String msg = join( errorMessages, ", " );
			EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
					"Missing info",
					msg,
					R.drawable.notification_negicon)
			);
		}

		return submitOk;
	}

	@Override
	public void goForward() {
		if (submitOk()) {

			String email = loginEditText.getText().toString();
			String password = passwordEditText.getText().toString();

			// creating parse object
			ParseUser parseUser = new ParseUser();
			parseUser.setEmail(email);
			// The email also serves as the username, so login uses the email address.
			parseUser.setUsername(email);
			parseUser.setPassword(password);

			parseUser.signUpInBackground(new SignUpCallback() {
				@Override
				public void done(ParseException e) {
					// The block runs when sign-up succeeded, or when it failed and
					// ParseErrorHandler returned false; an error that the handler dealt with ends
					// here silently.
					if (e == null || !ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
						if( e == null )
						{
							if (mProxySignUpNavigationInterface != null){
								mProxySignUpNavigationInterface.goForward();
							} else {
								EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
							}
						}
						else
						{
							// Reached only for errors the handler left to this code; the server's
							// message is shown as is.
							EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
									"Sign up problem",
									e.getMessage(),
									R.drawable.notification_negicon)
							);
						}
					}
				}
			});
		}
	}



	@Override
	public void goBack() {
		// just a proxy
		if (mProxySignUpNavigationInterface != null){
			mProxySignUpNavigationInterface.goBack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.signup_fragment, container, false);
		return mView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onAttach runs before onViewCreated, so the field already shows whether the fragment is
		// hosted in the sign-up flow.
		if (mSignUpNavigationInterface != null){
			prepareActionBarForSignUpFlow();
		}


		loginEditText = (EditText)mView.findViewById(R.id.login_username);
		SetFont.forView(loginEditText, SetFont.CustomFont.SANS_REGULAR);
		passwordEditText = (EditText)mView.findViewById(R.id.login_password);
		SetFont.forView(passwordEditText, SetFont.CustomFont.SANS_REGULAR);

		SetFont.forView((TextView)mView.findViewById(R.id.signup_1), SetFont.CustomFont.SANS_BOLD);
		SetFont.forView((TextView)mView.findViewById(R.id.signup_2), SetFont.CustomFont.SANS_REGULAR);

		// Both labels are made visible each time the view is created, whatever the layout's
		// default.
		mView.findViewById(R.id.signup_1).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.signup_2).setVisibility(View.VISIBLE);

	}

	public void close(View v) {
	}

	public void go(View v) {
	}


}
