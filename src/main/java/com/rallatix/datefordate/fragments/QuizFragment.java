/*
 * Shows a questionnaire for one user, building one row per question from the user's saved answers,
 * and saves those answers back when the user moves forward. newInstance packs the user id and mode
 * flags into the arguments, and onCreate reads them back. onCreateView wires the now/later
 * toggles. onViewCreated resolves the user, either by id or the current user, fetches it in the
 * background, and only then fills the rows through displayUser and fillQuizAnswers. goForward
 * either leaves without saving (the "later" choice) or checks that every question has an answer
 * and saves mAnswers. When the hosting activity implements SignUpNavigationInterface, forward and
 * back steps are handed to it.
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
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpActivity;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.components.CustomTextToggleButton;
import com.rallatix.datefordate.components.ProfilePhoto;
import com.rallatix.datefordate.components.QuizItemLayout;
import com.rallatix.datefordate.model.QuizItem;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizFragment extends D4DFragment implements SignUpNavigationInterface {

	/**
	 * Bound in onCreateView; the radio group keeps at most one of the two toggles checked.
	 */
	RadioGroup mQuizNowOrLaterRadioGroup;
	CustomTextToggleButton mQuizNowToggleButton;
	CustomTextToggleButton mQuizLaterToggleButton;

	private static final String TAG = LogUtils.makeLogTag(QuizFragment.class);
	private ParseUser mParseUser;
	/**
	 * Question-to-answer JSON shared with every row in fillQuizAnswers; it stays null until the
	 * background fetch in onViewCreated succeeds.
	 */
	private JSONObject mAnswers;
	/**
	 * Null means the quiz is for the currently logged-in user rather than a user looked up by id.
	 */
	private String mUserId;

	private boolean mIsEditMode;
	private boolean mSignUp;
	/**
	 * Set only by the "later" toggle and never reset here; while true, goForward leaves without
	 * validating or saving.
	 */
	private boolean mSignUpLater = false;

	/**
	 * The hosting activity when it implements SignUpNavigationInterface; set in onAttach and
	 * cleared in onDetach, so it is null outside the sign-up flow.
	 */
	private SignUpNavigationInterface mProxySignUpNavigationInterface;
	private RelativeLayout mInfoBoxRelativeLayout;
	private RelativeLayout mInfoBoxProfileRelativeLayout;
	private ProfilePhoto mProfilePhoto;

	/**
	 * always call this method to instantiate the fragment
	 * @return new instance of this fragment
	 */
	public static QuizFragment newInstance(String userId,
										   boolean _isSignup,
										   boolean _isEditMode) {
		QuizFragment quizFragment = new QuizFragment();
		Bundle args = new Bundle();
		// These keys must match the ones read in onCreate.
		args.putString("user_id", userId);
		args.putBoolean("is_edit_mode", _isEditMode);
		args.putBoolean("is_signup", _isSignup);
		quizFragment.setArguments(args);
		return quizFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mSignUp = getArguments().getBoolean("is_signup", false);
			// A missing key yields false, the same default as the explicit one used for is_signup.
			mIsEditMode = args.getBoolean("is_edit_mode" );
			mUserId = args.getString("user_id");
		}

		// The options menu holds only the save item, so it is offered only when editing outside
		// sign-up.
		if (!mSignUp && mIsEditMode) {
			setHasOptionsMenu(true);
		}

		JSONObject properties = new JSONObject();
		try {
			properties.put("signup", mSignUp);
		} catch (JSONException e) {
			LogUtils.LOGE(TAG, "", e);
		}
		track("Quiz - open", properties);
	}

	@Override
	protected boolean submitOk() {
		boolean submitOk;
		// check if number of answered questions is equal to the total
		int answersCount = 0;
		// mAnswers is set only after the user fetch in onViewCreated succeeds; until then no answer
		// counts.
		if (mAnswers != null) {
			for (Iterator i = mAnswers . keys(); i . hasNext() ; ) {
				i.next();
				answersCount++;
			}
		}
		// Every key counts, whether or not it matches a title; for example, with 10 titles and 9
		// stored answers, submitOk is false and the dialog below is posted.
		submitOk = answersCount == QuizItem.titles.length;

		// alert user if not ok
		if (!submitOk){
			// Posted sticky so the dialog still reaches a subscriber that registers after the
			// post.
			EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
					"Let other people know you",
					"It's not so long and you'll have things to talk about.",
					R.drawable.notification_infoicon)
			);
		}

		return submitOk;
	}

	@Override
	public void goForward() {
		if (mSignUpLater){
			// quiz postponed, leave without saving
			if (mProxySignUpNavigationInterface != null) {
				((SignUpActivity)getActivity()).endSignupActivity();
			} else {
				EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
			}
		} else if (submitOk()) {
			// The answers must be put on the user before the save, or the save would not include
			// them.
			mParseUser.put("quizAnswers", mAnswers);
			showProgress();
			mParseUser.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// Runs on every outcome, so the progress indicator never stays up after the
					// save returns.
					hideProgress();
					if (e != null) {
						ParseErrorHandler.handleParseError(getContext(), TAG, e);
					}
					else {
						// In the signup flow, advance to the next step, unless the fragment has
						// left its activity since. Otherwise close the hosting activity through a
						// sticky event.
						if (mProxySignUpNavigationInterface != null) {
							mProxySignUpNavigationInterface.goForward();
						} else if (!mSignUp) {
							EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
						}
					}
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.only_save_menu, menu);
		fixIconColor(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.menu_save:
				goForward();
				result = true; // consume event here
				break;
			default:
				result =super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void goBack() {
		if (mProxySignUpNavigationInterface != null){
			mProxySignUpNavigationInterface.goBack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.quiz, container, false);
		mQuizNowOrLaterRadioGroup = (RadioGroup)mView.findViewById(R.id.quiz_now_or_later_rg);
		mQuizNowToggleButton = (CustomTextToggleButton)mView.findViewById(R.id.quiz_now_tb);
		mQuizLaterToggleButton = (CustomTextToggleButton)mView.findViewById(R.id.quiz_later_tb);

		// Checks the selected toggle and unchecks the other, and disables the checked one so
		// tapping it again cannot clear the choice.
		mQuizNowOrLaterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int j = 0; j < group.getChildCount(); j++) {
					final ToggleButton view = (ToggleButton) group.getChildAt(j);
					view.setChecked(view.getId() == checkedId);
					view.setEnabled( view.getId() != checkedId );
				}
			}
		});

		mQuizNowToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToggle(v);
			}
		});

		mQuizLaterToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToggle(v);
				// The flag must be set before goForward so that it takes the leave-without-saving
				// branch.
				mSignUpLater = true;
				goForward();
			}
		});
		return mView;
	}

	/**
	 * Requires the toggle's parent to be a RadioGroup; checking it there fires the group listener
	 * above.
	 */
	public void onToggle(View view) {
		((RadioGroup) view.getParent()).check(view.getId());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof SignUpNavigationInterface){
			mProxySignUpNavigationInterface = (SignUpNavigationInterface)activity;
			// The inherited field is set to this fragment only inside the sign-up flow; onResume
			// uses it to pick the sign-up action bar.
			mSignUpNavigationInterface = this;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mSignUpNavigationInterface != null){
			prepareActionBarForSignUpFlow();
		} else {
			if (mIsEditMode) {
				setTitle(getResources().getString(R.string.quiz_title));
			} else {
				setTitle("Match");
			}
			setLeftIcon(false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mProxySignUpNavigationInterface = null;
		mSignUpNavigationInterface = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mProfilePhoto = ((ProfilePhoto) mView.findViewById(R.id.photo));
		mInfoBoxRelativeLayout = (RelativeLayout) mView.findViewById(R.id.quiz_info_box_rl);
		mInfoBoxProfileRelativeLayout = (RelativeLayout) mView.findViewById(R.id.quiz_info_box_profile_rl);


		if (mIsEditMode) {
			// hide photo in edit mode
			mProfilePhoto.setVisibility(View.GONE);
			// mAnswers is normally still null when the view is first created, so the profile info
			// box starts visible; fillQuizAnswers checks it again after the fetch.
			mInfoBoxProfileRelativeLayout.setVisibility(
					(mAnswers == null || mAnswers.length() == 0) ? View.VISIBLE : View.GONE
			);
		}

		// Sign-up mode overrides the edit-mode choice and always shows the general info box
		// instead of the profile one.
		if (mSignUp) {
			mInfoBoxRelativeLayout.setVisibility(View.VISIBLE);
			mInfoBoxProfileRelativeLayout.setVisibility(View.GONE);
		}

		// if there is a user id passed as argument then fetch user from that argumnet
		// otherwise get current user.
		if (mUserId != null) {
			// createWithoutData gives an unfetched pointer, which fetchIfNeededInBackground below
			// then loads.
			mParseUser = (ParseUser) ParseUser.createWithoutData("_User", mUserId);
		} else {
			mParseUser = ParseUser.getCurrentUser();
		}

		// fetchin data from where ever it came from
		mParseUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject user, ParseException e) {
				if (e != null) {
					ParseErrorHandler.handleParseError(getContext(), TAG, e);
				} else {
					mParseUser = (ParseUser)user;
					mAnswers = ParseUserHelper.getAnswers(mParseUser);
					// An empty object keeps submitOk's count at zero and hands the rows a non-null
					// map.
					if (mAnswers == null) {
						mAnswers = new JSONObject();
					}

					displayUser();
				}
			}
		});
	}

	/**
	 * Populates xml layout with users information
	 */
	public void displayUser() {
		// Looks up the same photo view as mProfilePhoto; in edit mode it remains hidden.
		ProfilePhoto photo = ((ProfilePhoto) mView.findViewById(R.id.photo));
		photo.setUser(mParseUser, false);

		fillQuizAnswers();
	}

	/**
	 * This method fills quiz questions scrollview with questions and answers
	 */
	private void fillQuizAnswers () {

		if (!mSignUp) {
			mInfoBoxProfileRelativeLayout.setVisibility(
					(mAnswers == null || mAnswers.length() == 0 ) ? View.VISIBLE : View.GONE
			);
		}

		LinearLayout quiz_area = (LinearLayout) mView.findViewById(R.id.quiz_area);
		// Rows are added to whatever quiz_area already holds, one QuizItemLayout per title, in
		// title order.
		for (int i = 0; i < QuizItem.titles.length; i++) {
			QuizItemLayout item = new QuizItemLayout(quiz_area.getContext());
			item.setupWithQuestion(QuizItem.titles[i], mAnswers, mParseUser, mIsEditMode);

			quiz_area.addView(item);
		}
	}

}
