/*
 * Shows and edits the current Parse user's basic profile (nickname, city, country, gender,
 * interest, what they look for, birth date), either inside a sign-up flow or as a standalone
 * screen with a save menu item. onCreateView fills the toggles and fields from the user through
 * ParseUserHelper. Click listeners route each toggle's click into its RadioGroup, whose change
 * listener then leaves only the clicked toggle checked. goForward calls submitOk, which validates
 * the form and writes the values onto mCurrentUser, and the user is then saved in the background.
 * After a successful save, control passes to the hosting activity's navigation when the activity
 * implements it; otherwise a sticky event asks for the activity to finish.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment is its own date-set listener for the birth-date picker, and it forwards navigation
 * calls to the activity when that activity implements SignUpNavigationInterface.
 */
public class BasicInfoFragment extends D4DFragment
  implements DatePickerDialog.OnDateSetListener, SignUpNavigationInterface {
  private static final String TAG = LogUtils.makeLogTag(BasicInfoFragment.class);

  /**
   * Fetched once in onCreate; every read in onCreateView and every write in submitOk goes to this
   * same object, which goForward then saves.
   */
  private ParseUser mCurrentUser;
  /**
   * Set in onAttach only when the activity implements the navigation interface, and cleared in
   * onDetach; when null, goBack does nothing and goForward posts a finish event instead.
   */
  private SignUpNavigationInterface mProxySignUpNavigationInterface;
  private ToggleButton mInterestsBothToggleButton;
  private ToggleButton mInterestsManToggleButton;
  private ToggleButton mInterestsWomanToggleButton;
  private RadioGroup mInterestsRadioGroup;
  private ToggleButton mGenderManToggleButton;
  private ToggleButton mGenderWomanToggleButton;
  private RadioGroup mGenderRadioGroup;
  private EditText mBirthdayEditText;
  private ToggleButton mLookingForFriendshipToggleButton;
  private ToggleButton mLookingForFlirtToggleButton;
  private ToggleButton mLookingForRomanceToggleButton;
  private ToggleButton mLookingForRelationshipToggleButton;
  private RadioGroup mLookingForRadioGroup;
  private EditText mCountryEditText;
  private EditText mCityEditText;

  /**
   * Null until it is loaded from the user or picked in the dialog; submitOk treats null as
   * missing, so a save never goes through without a birth date.
   */
  private Date dateOfBirth;
  private EditText mNicknameEditText;

  public BasicInfoFragment() {
  }

  /**
   * The flag is read back in onCreate under the same "is_signup" key; passing true suppresses the
   * save menu, so the flow's own navigation drives saving.
   */
  public static BasicInfoFragment newInstance(boolean isSignUp) {
    BasicInfoFragment basicInfoFragment = new BasicInfoFragment();
    Bundle args = new Bundle();
    args.putBoolean("is_signup", isSignUp);
    basicInfoFragment.setArguments(args);
    return basicInfoFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Precondition: a user is logged in, since the returned user is dereferenced in onCreateView
    // and goForward.
    mCurrentUser = ParseUser.getCurrentUser();

    boolean isSignUp = false;
    if (getArguments() != null) {
      isSignUp = getArguments().getBoolean("is_signup", false);
    }

    // Without arguments, or with the flag false, the fragment acts as a standalone editor and
    // offers the save item.
    if(!isSignUp) {
      setHasOptionsMenu(true);
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.only_save_menu, menu);
    fixIconColor(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.menu_save:
        goForward();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void goForward() {
    // Validation also copies the values onto the user, so the save below sends the freshly set
    // fields; nothing is saved when any check fails.
    if (submitOk()) {
      showProgress();
      mCurrentUser.saveInBackground(new SaveCallback() {
        @Override public void done(ParseException e) {
          // Progress is hidden before branching, so it goes away on both error and success.
          hideProgress();
          if (e != null) {
            ParseErrorHandler.handleParseError(getContext(),TAG, e);
          } else {
            // In the sign-up flow the next step is taken only after the save succeeded; on error
            // the user stays on this screen.
            if (mProxySignUpNavigationInterface != null) {
              mProxySignUpNavigationInterface.goForward();
            } else {
              EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
            }
          }
        }
      });
    }
  }

  @Override public void goBack() {
    if (mProxySignUpNavigationInterface != null) {
      mProxySignUpNavigationInterface.goBack();
    }
  }



  /**
   * Store the data on the user if everything is OK, otherwise send an event with the warnings.
   * Reject the data if the person is younger than 17.
   * */
  @Override
  protected boolean submitOk() {
    // Every check runs even after one fails, so the dialog lists all missing items at once rather
    // than only the first.
    boolean isEverythingOK = true;
    ArrayList<String> errorMessages = new ArrayList<String>();

    if (!mLookingForFlirtToggleButton.isChecked() && !mLookingForFriendshipToggleButton.isChecked() &&
      !mLookingForRelationshipToggleButton.isChecked() && !mLookingForRomanceToggleButton.isChecked()) {
      isEverythingOK = false;
      errorMessages.add("looking for");
    }

    if (!mGenderManToggleButton.isChecked() && !mGenderWomanToggleButton.isChecked()) {
      isEverythingOK = false;
      errorMessages.add("gender");
    }

    if (!mInterestsWomanToggleButton.isChecked() && !mInterestsManToggleButton.isChecked() &&
      !mInterestsBothToggleButton.isChecked()) {
      isEverythingOK = false;
      errorMessages.add("you like");
    }

    // TextUtils.isEmpty tests only for null or zero length, so a city made of spaces passes.
    String city = mCityEditText.getText().toString();
    if (TextUtils.isEmpty(city)) {
      isEverythingOK = false;
      errorMessages.add("city");
    }

    String country = mCountryEditText.getText().toString();
    if (TextUtils.isEmpty(country)) {
      isEverythingOK = false;
      errorMessages.add("country");
    }

        /* Nickname*/
    String nickname = mNicknameEditText.getText().toString();
    if (TextUtils.isEmpty(nickname)) {
      isEverythingOK = false;
      errorMessages.add("nickname");
    }
        /* dateOfBirth*/
    if (dateOfBirth == null) {
      isEverythingOK = false;
      errorMessages.add("date of birth");
    } else {
      Calendar birthDateCalendar = Calendar.getInstance();
      birthDateCalendar.setTime(dateOfBirth);
      Calendar today = Calendar.getInstance();

      int curYear = today.get(Calendar.YEAR);
      int curMonth = today.get(Calendar.MONTH);
      int curDay = today.get(Calendar.DAY_OF_MONTH);

      int year = birthDateCalendar.get(Calendar.YEAR);
      int month = birthDateCalendar.get(Calendar.MONTH);
      int day = birthDateCalendar.get(Calendar.DAY_OF_MONTH);

      // Calendar months are zero-based on both sides, so comparing them directly is consistent.
      // Suppose the birth year is exactly 17 years back, today is 10 March (month 2) and the
      // birthday is 20 June (month 5). curYear - year gives 17, the month test lowers it to 16,
      // and the entry is rejected. On 20 June itself neither test holds, and 17 passes.
      int age = curYear - year;
      // ...and lower the age if the birthday hasn't happened yet this year
      if (curMonth < month || (month == curMonth && curDay < day)) {
        --age;
      }
      if (age < 17) {
        isEverythingOK = false;
        errorMessages.add("age < 17");
      }
    }

    if (!isEverythingOK)
    {
      // For example, a form missing only gender and city yields "gender, city", since labels are
      // added in check order.
      String msg = join(errorMessages, ", ");

      // The dialog is requested through the event bus rather than shown here; posting it sticky
      // keeps the event for subscribers that register later.
      EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Missing info",msg, R.drawable.notification_infoicon));
    }
    else {
      // Reached only when every check passed, so dateOfBirth is non-null and at least one gender,
      // interest and looking-for toggle is on.
      ParseUserHelper.setDateOfBirth(mCurrentUser, dateOfBirth);


      // Since validation requires a gender toggle, anything but the man toggle maps to "Female".
      if (mGenderManToggleButton.isChecked()) {
        ParseUserHelper.setGender(mCurrentUser, "Male");
      } else {
        ParseUserHelper.setGender(mCurrentUser, "Female");
      }
      // Checked options are joined with "|" in a fixed order; for example, Friendship and Romance
      // give "Friendship|Romance". onCreateView reads them back by substring search.
      String lookingFor = "";
      if (mLookingForFriendshipToggleButton.isChecked()) {
        lookingFor += lookingFor.length() > 0 ? "|Friendship" : "Friendship";
      }
      if (mLookingForFlirtToggleButton.isChecked()) {
        lookingFor += lookingFor.length() > 0 ? "|Flirt" : "Flirt";
      }
      if (mLookingForRomanceToggleButton.isChecked()) {
        lookingFor += lookingFor.length() > 0 ? "|Romance" : "Romance";
      }
      if (mLookingForRelationshipToggleButton.isChecked()) {
        lookingFor += lookingFor.length() > 0 ? "|Relationship" : "Relationship";
      }
      ParseUserHelper.setLookingFor(mCurrentUser, lookingFor);

      // Each interest toggle sets both flags, so if several are checked the later block wins, with
      // "both" applied last.
      if (mInterestsManToggleButton.isChecked()){
        ParseUserHelper.setInterestedInMan(mCurrentUser, true);
        ParseUserHelper.setInterestedInWoman(mCurrentUser, false);
      }

      if (mInterestsWomanToggleButton.isChecked()){
        ParseUserHelper.setInterestedInMan(mCurrentUser, false);
        ParseUserHelper.setInterestedInWoman(mCurrentUser, true);

      }

      if (mInterestsBothToggleButton.isChecked()) {
        ParseUserHelper.setInterestedInMan(mCurrentUser, true);
        ParseUserHelper.setInterestedInWoman(mCurrentUser, true);
      }



      ParseUserHelper.setCity(mCurrentUser, city);
      ParseUserHelper.setCountry(mCurrentUser, country);
      ParseUserHelper.setNickname(mCurrentUser, nickname);
    }

    return isEverythingOK;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.basic_info_layout, container, false);


    mInterestsRadioGroup = (RadioGroup) view.findViewById(R.id.basic_interests_ll);
    mInterestsRadioGroup.setOnCheckedChangeListener(mToggleListener);

    mGenderRadioGroup = (RadioGroup) view.findViewById(R.id.basic_gender_ll);
    mGenderRadioGroup.setOnCheckedChangeListener(mToggleListener);

    mLookingForRadioGroup = (RadioGroup) view.findViewById(R.id.basic_lookingfor_ll);
    mLookingForRadioGroup.setOnCheckedChangeListener(mLookingForToggleListener);

    mBirthdayEditText = (EditText) view.findViewById(R.id.basic_birthday_et);
    // Touching the birthday field opens the date picker seeded with the current dateOfBirth, and
    // the picked date comes back through onDateSet.
    mBirthdayEditText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          getD4DActivity().showDatePickerDialog(view, BasicInfoFragment.this, dateOfBirth);
        }
        // Returning true consumes every touch event, so the field never gets its default touch
        // handling and the date comes only from the picker.
        return true;
      }
    });


    mLookingForFriendshipToggleButton = (ToggleButton) view.findViewById(R.id.basic_lookingfor_friendship_tg);
    mLookingForFriendshipToggleButton.setOnClickListener(mLookingForCheckedChangeListener);

    mLookingForFlirtToggleButton = (ToggleButton) view.findViewById(R.id.basic_lookingfor_flirt_tg);
    mLookingForFlirtToggleButton.setOnClickListener(mLookingForCheckedChangeListener);

    mLookingForRomanceToggleButton = (ToggleButton) view.findViewById(R.id.basic_lookingfor_romance_tg);
    mLookingForRomanceToggleButton.setOnClickListener(mLookingForCheckedChangeListener);

    mLookingForRelationshipToggleButton = (ToggleButton) view.findViewById(R.id.basic_lookingfor_relationship_tg);
    mLookingForRelationshipToggleButton.setOnClickListener(mLookingForCheckedChangeListener);

    mInterestsManToggleButton = (ToggleButton) view.findViewById(R.id.basic_interests_man_tb);
    mInterestsManToggleButton.setOnClickListener(mCheckedChangeListener);

    mInterestsWomanToggleButton = (ToggleButton) view.findViewById(R.id.basic_interests_woman_tb);
    mInterestsWomanToggleButton.setOnClickListener(mCheckedChangeListener);

    mInterestsBothToggleButton = (ToggleButton) view.findViewById(R.id.basic_interests_both_tb);
    mInterestsBothToggleButton.setOnClickListener(mCheckedChangeListener);

    mGenderManToggleButton = (ToggleButton) view.findViewById(R.id.basic_gender_man_tg);
    mGenderManToggleButton.setOnClickListener(mCheckedChangeListener);

    mGenderWomanToggleButton = (ToggleButton) view.findViewById(R.id.basic_gender_woman_tg);
    mGenderWomanToggleButton.setOnClickListener(mCheckedChangeListener);

    mCityEditText = (EditText)view.findViewById(R.id.basic_city_et);
    mCountryEditText = (EditText)view.findViewById(R.id.basic_country_et);

    mNicknameEditText = (EditText)view.findViewById(R.id.basic_nickname_et);
    // Stored values are pushed into the form so that an existing profile is edited rather than
    // re-entered.
    mNicknameEditText.setText(ParseUserHelper.getNickname(mCurrentUser));

    mCountryEditText.setText(ParseUserHelper.getCountry(mCurrentUser));
    mCityEditText.setText(ParseUserHelper.getCity(mCurrentUser));

    String gender = ParseUserHelper.getGender(mCurrentUser);

    // A stored gender other than "Male" or "Female", or none at all, leaves both toggles off,
    // which submitOk then reports as missing.
    if ("Male".equals(gender)) {
      mGenderManToggleButton.setChecked(true);
    }
    else if ("Female".equals(gender)) {
      mGenderWomanToggleButton.setChecked(true);
    }

    String lookingFor = ParseUserHelper.getLookingFor(mCurrentUser);
    // Matched by substring, the counterpart of the "|"-joined string built in submitOk; a null
    // value leaves all four toggles off.
    if (lookingFor != null) {
      if (lookingFor.contains("Friendship")) {
        mLookingForFriendshipToggleButton.setChecked(true);
      }
      if (lookingFor.contains("Flirt")) {
        mLookingForFlirtToggleButton.setChecked(true);
      }
      if (lookingFor.contains("Romance")) {
        mLookingForRomanceToggleButton.setChecked(true);
      }
      if (lookingFor.contains("Relationship")) {
        mLookingForRelationshipToggleButton.setChecked(true);
      }
    }



    boolean inMan = ParseUserHelper.isInterestedInMan(mCurrentUser);
    boolean inWoman = ParseUserHelper.isInterestedInWoman(mCurrentUser);

    // Both flags map to the single "both" toggle, mirroring how submitOk writes them.
    if (inMan && inWoman) {
      mInterestsBothToggleButton.setChecked(true);
    }
    else if (inMan) {
      mInterestsManToggleButton.setChecked(true);
    }
    else if (inWoman){
      mInterestsWomanToggleButton.setChecked(true);
    }

    // Loaded just before showBirthDateInTextField so it has a value to format; a null birth date
    // leaves the field as inflated.
    dateOfBirth = ParseUserHelper.getBirthdate(mCurrentUser);

    showBirthDateInTextField();

    return view;
  }



  @Override
  public void onDetach() {
    super.onDetach();
    // Both navigation references are dropped, so later calls, including a save callback that
    // completes after detaching, do not reach the old activity.
    mSignUpNavigationInterface = null;
    mProxySignUpNavigationInterface = null;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Only an activity implementing the interface puts the fragment in sign-up mode; onResume
    // tests mSignUpNavigationInterface being non-null to tell the modes apart.
    if (activity instanceof SignUpNavigationInterface) {
      mProxySignUpNavigationInterface = (SignUpNavigationInterface) activity;
      mSignUpNavigationInterface = this;
    }

  }

  @Override public void onResume() {
    super.onResume();
    // Outside sign-up, the title is set through a sticky event and setLeftIcon is called with
    // false.
    if (mSignUpNavigationInterface != null) {
      prepareActionBarForSignUpFlow();
    }
    else {
      EventBus.getDefault().postSticky(new Events.SetABTitleStickyUiEvent(getResources().getString(R.string.basic_info_ab_title)));
      setLeftIcon(false);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);


  }

  /**
   * DatePicker delivers the month zero-based, matching Calendar.set, so no adjustment is needed.
   */
  @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    // The three-argument set keeps the current time of day, so the stored date carries the moment
    // of picking rather than midnight.
    calendar.set(year, month, day);
    dateOfBirth = calendar.getTime();
    showBirthDateInTextField();
  }

  private void showBirthDateInTextField() {
    if (dateOfBirth != null) {
      // Formats as a two-digit day, a month name abbreviated in the default locale, and a
      // four-digit year.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
      mBirthdayEditText.setText(dateFormat.format(dateOfBirth));
    }
  }

  /**
   * Used by the gender and interest groups, whose toggles are direct children. After a check, the
   * toggle whose id matches checkedId is turned on and every other toggle off, leaving one choice
   * per group.
   */
  final RadioGroup.OnCheckedChangeListener mToggleListener = new RadioGroup.OnCheckedChangeListener() {
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      for (int i=0; i<group.getChildCount(); i++) {
        View view = group.getChildAt(i);
        if (view instanceof ToggleButton) {
          ((ToggleButton) view).setChecked(view.getId() == checkedId);
        }
      }
    }
  };

  /**
   * Precondition: every child of the looking-for group is a LinearLayout, or the cast fails. Only
   * the first child of each wrapper is examined as its toggle.
   */
  final RadioGroup.OnCheckedChangeListener mLookingForToggleListener = new RadioGroup.OnCheckedChangeListener() {
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      for (int i=0; i<group.getChildCount(); i++) {
        View view = ((LinearLayout)(group.getChildAt(i))).getChildAt(0);
        if (view instanceof ToggleButton) {
          ((ToggleButton) view).setChecked(view.getId() == checkedId);
        }
      }
    }
  };

  /**
   * A click flips the toggle itself; checking its id on the parent RadioGroup then fires
   * mToggleListener to settle the whole group. Precondition: the toggle's direct parent is a
   * RadioGroup.
   */
  private View.OnClickListener mCheckedChangeListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      ((RadioGroup) view.getParent()).check(view.getId());
    }
  };

  /**
   * Works one level higher than mCheckedChangeListener, since the looking-for toggles sit inside a
   * wrapper within the RadioGroup; the check fires mLookingForToggleListener.
   */
  private View.OnClickListener mLookingForCheckedChangeListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      ((RadioGroup) view.getParent().getParent()).check(view.getId());
    }
  };
}
