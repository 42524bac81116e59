/*
 * Runs an eight-step sign-up wizard, one fragment on screen at a time, with currentStep as its
 * only navigation state. getMainFragment picks the starting step from the current user's progress.
 * goForward and goBack, exposed through SignUpNavigationInterface, then move currentStep by one
 * and rebuild the screen through getFragmentByStepId. The last forward step records the new
 * account and hands off to Welcome. The forward menu item is hidden while progress shows and comes
 * back when it ends.
 */
package com.rallatix.datefordate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.parse.ParseUser;
import com.rallatix.datefordate.fragments.BasicInfoFragment;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.GlossaryFragment;
import com.rallatix.datefordate.fragments.MoviesFragment;
import com.rallatix.datefordate.fragments.MusicFragment;
import com.rallatix.datefordate.fragments.PhotosFragment;
import com.rallatix.datefordate.fragments.QuizFragment;
import com.rallatix.datefordate.fragments.SignUpFragment;
import com.rallatix.datefordate.fragments.TVShowsFragment;
import com.rallatix.datefordate.util.ParseUserHelper;

public class SignUpActivity extends DateForDateFragmentActivity implements
		SignUpNavigationInterface {
	/**
	 * The step ids are also the screen order, since goForward adds one and goBack subtracts one.
	 */
	public static final int SIGN_UP_STEP = 0;
	public static final int BASIC_INFO_STEP = 1;
	public static final int PHOTOS_STEP = 2;
	public static final int QUIZ_STEP = 3;
	public static final int GLOSSARY_STEP = 4;
	public static final int MOVIES_STEP = 5;
	public static final int TV_SHOWS_STEP = 6;
	public static final int MUSIC_STEP = 7;

	private int currentStep = SIGN_UP_STEP;

	private MenuItem mForwardItem;

	/**
	 * Keeps the wanted visibility of the forward item, because showProgress or hideProgress can
	 * run before onCreateOptionsMenu has created the item.
	 */
	private boolean mForwardShouldBeVisible = true;

	private InputMethodManager mImm;

	/**
	 * Kept so getUploadCompletedCallback can pass photo upload results to the photos screen; it is
	 * null until that step's fragment is built.
	 */
	private PhotosFragment mPhotosFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	/**
	 * Records the account creation with the Mixpanel instance, opens Welcome with skipQuiz set to
	 * true, and finishes so that back cannot return into the wizard.
	 */
	public void endSignupActivity() {
		ParseUserHelper.didCreateAccount(ParseUser.getCurrentUser(),
				mMixpanelAPI);
		Welcome.startWelcomeActivity(this, true);
		finish();
	}

	@Override
	public void goForward() {
		// The open dialog and the keyboard are cleared before the screen is swapped, so neither
		// stays over the next step.
		hideDialog();
		hideSoftKeyboard();
		if (currentStep == MUSIC_STEP) {
			endSignupActivity();
		} else {
			// The pre-increment moves currentStep first, so the new fragment is for the next step;
			// from PHOTOS_STEP (2) it builds the QuizFragment for step 3.
			D4DFragment nextFragment = getFragmentByStepId(++currentStep);
			replaceMainFragment(nextFragment);
		}
	}

	private void hideSoftKeyboard() {
		// With nothing focused there is no window token to pass, so the call is skipped.
		if (getCurrentFocus() != null) {
			mImm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void goBack() {
		hideDialog();
		hideSoftKeyboard();
		ParseUser parseUser = ParseUser.getCurrentUser();
		// Back leaves the activity from the first step, or from basic info once the user is
		// authenticated, because the account already exists. Otherwise it steps back one screen,
		// for example from QUIZ_STEP (3) to PHOTOS_STEP (2).
		if (currentStep == SIGN_UP_STEP
				|| (currentStep == BASIC_INFO_STEP && parseUser != null && parseUser
						.isAuthenticated())) {
			super.onBackPressed();
		} else {
			D4DFragment prevFragment = getFragmentByStepId(--currentStep);
			replaceMainFragment(prevFragment);
		}
	}

	/**
	 * Sends the system back button through the wizard, so it walks back through the steps.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}

	private D4DFragment getFragmentByStepId(int stepId) {
		D4DFragment fragment = null;
		// The switch reads currentStep, which goForward and goBack have already moved to stepId.
		// Any value outside 0 to 7 reaches default and throws.
		switch (currentStep) {
		case SIGN_UP_STEP:
			fragment = SignUpFragment.newInstance(true);
			break;
		case BASIC_INFO_STEP:
			fragment = BasicInfoFragment.newInstance(true);
			break;
		case PHOTOS_STEP:
			// The photos fragment is also stored, so upload callbacks can reach it.
			mPhotosFragment = PhotosFragment.newInstance(null, true, true);
			fragment = mPhotosFragment;
			break;
		case QUIZ_STEP:
			fragment = QuizFragment.newInstance(null, true, true);
			break;
		case GLOSSARY_STEP:
			fragment = GlossaryFragment.newInstance(true);
			break;
		case MOVIES_STEP:
			fragment = MoviesFragment.newInstance(true);
			break;
		case TV_SHOWS_STEP:
			fragment = TVShowsFragment.newInstance(true);
			break;
		case MUSIC_STEP:
			fragment = MusicFragment.newInstance(true);
			break;
		default:
			throw new IllegalStateException("No fragment for step:" + stepId);
		}
		return fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.signup_menu, menu);
		D4DFragment.fixIconColor(menu);
		// Finds the forward item and applies the stored visibility, so a progress state set before
		// the menu existed still takes effect.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.menu_signup_forward) {
				mForwardItem = item;
				mForwardItem.setVisible(mForwardShouldBeVisible);
			}
		}
		return true;
	}

	@Override
	public void hideProgress() {
		super.hideProgress();
		// Before the menu exists, mForwardItem is null and only the flag is set.
		mForwardShouldBeVisible = true;
		if (mForwardItem != null) {
			mForwardItem.setVisible(true);
		}
	}

	@Override
	public void showProgress() {
		super.showProgress();
		mForwardShouldBeVisible = false;
		if (mForwardItem != null) {
			mForwardItem.setVisible(false);
		}
	}

	@Override
	protected D4DFragment getMainFragment() {
		ParseUser parseUser = ParseUser.getCurrentUser();
		D4DFragment fragment;
		if ((parseUser == null) || !parseUser.isAuthenticated()) {
			currentStep = SIGN_UP_STEP;
			fragment = SignUpFragment.newInstance(true);
		} else if (!ParseUserHelper.isBasicInfoFinished(parseUser)) {
			currentStep = BASIC_INFO_STEP;
			fragment = BasicInfoFragment.newInstance(true);
		} else if (!ParseUserHelper.isPhotosFinished(parseUser)) {
			currentStep = PHOTOS_STEP;
			fragment = mPhotosFragment = PhotosFragment.newInstance(null, true, true);
		} else {
			currentStep = QUIZ_STEP;
			fragment = QuizFragment.newInstance(null, true, true);
		}
		return fragment;
	}

	@Override
	protected OnPhotoUploadCompleted getUploadCompletedCallback() {
		return mPhotosFragment;
	}

}
