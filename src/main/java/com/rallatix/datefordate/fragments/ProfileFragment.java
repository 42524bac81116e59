/*
 * Shows a dating profile: the signed-in user's own profile when no user_id argument is given, or
 * another user's profile, which the viewer can act on. onCreate picks the ParseUser and the
 * userIsMe flag, onCreateView binds views and clicks, and onResume sets the title and calls
 * loadUser, whose fetch callback passes the full user to displayUser to fill photo, badges, music,
 * movies and TV shows. For other users a quiz panel moves between an ask prompt, a 'You & Me?'
 * tease and an animated compatibility percentage. Menu and button actions favourite, adore, show
 * interest, report or chat, and only act once the user's data is available.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.EditProfile;
import com.rallatix.datefordate.EditShout;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.OtherUserPhotosActivity;
import com.rallatix.datefordate.QuizActivity;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.BuzzElement;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.components.ProfilePhoto;
import com.rallatix.datefordate.model.Movie;
import com.rallatix.datefordate.model.TVShow;
import com.rallatix.datefordate.parse.ActivitiesManager;
import com.rallatix.datefordate.util.ChatsManager;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends D4DFragment implements View.OnClickListener {

    /**
     * Log tag used for every error logged or passed to ParseErrorHandler from this fragment.
     */
    private static final String TAG = LogUtils.makeLogTag(ProfileFragment.class);
    /**
     * Bound to the looper of the thread that constructs the fragment; carries the progress-bar
     * ticks posted by updateProgress.
     */
    private Handler mHandler = new Handler();
    private AQuery mAQ;
    /**
     * Display width in pixels, read once in onCreate; a third of it is the target width for every
     * poster image.
     */
    private int mScreenWidth;
    /**
     * Starts as the current user or an unfetched pointer set in onCreate, and is replaced by the
     * fetched object in loadUser; the action handlers test isDataAvailable before using it.
     */
    ParseUser user = null;
    /**
     * Local copy of whether a Favourite row from the current user to this user exists; set by the
     * query in checkIfUserFavoriteByCurrentUser and flipped at once in favouriteButtonPressed.
     */
    private boolean mFavourite;
    /**
     * Placeholder bitmap shared by movie and TV tiles, loaded from the AQuery cache the first time
     * a tile needs it.
     */
    private Bitmap mImagePlaceholder;
    /**
     * True when the user_id argument was null or empty; every own-versus-other branch in this
     * fragment reads it.
     */
    boolean userIsMe = false;
    /**
     * The user_id argument as given, so it is null or empty for the own profile; passed on to the
     * photos, quiz and chat screens.
     */
    String userId = "";
    private ProgressBar mProgressBar;
    /**
     * True while the quiz panel shows the 'You & Me?' tease, so the next tap computes
     * compatibility in place instead of opening the quiz.
     */
    boolean mIsTeaseMatchMode = false;
    /**
     * Set once compatibility has been shown; while true, displayUser does not put the tease back
     * on a later load.
     */
    boolean mIsShowCompabilityMode = false;
    /**
     * False when the current user has quiz answers and the viewed user has none; a quiz tap then
     * sends a quiz request instead of opening the quiz.
     */
    boolean mIsMatchPossible = true;
    /**
     * Non-null movie pointers of the shown user, cleared and refilled on each displayUser before
     * they are fetched together.
     */
    ArrayList<ParseObject> movies = new ArrayList<ParseObject>();
    /**
     * Non-null TV show pointers of the shown user, cleared and refilled on each displayUser like
     * movies.
     */
    ArrayList<ParseObject> tv_shows = new ArrayList<ParseObject>();
    private TextView mQuizHeadTextView;
    private TextView mQuizSubline;
    private LinearLayout mQuizOtherLayout;
    private LinearLayout mQuizMeLayout;
    private TextView mQuizMeHeadTextView;
    private TextView mQuizMeSubline;
    private ImageView mQuizForwardArrowImageView;
    private View mBackToIsSthWrongImageView;

    private View mView;

    /**
     * The 'something wrong' row and the report panel below are shown one at a time; onClick swaps
     * them and onResume hides both for the own profile.
     */
    private LinearLayout mIsSomethingWrongLayout;
    private RelativeLayout mReportUserLayout;
    private View mReportUserView;

    /**
     * Animates the bar toward max: each run adds 1 while the progress is below max, then posts
     * itself again on mHandler after 10 ms. Starting from 0 with max 75, the bar reaches 75 after
     * about 75 ticks, roughly 750 ms; once the bar is at max, later ticks leave it unchanged.
     */
    private void updateProgress(final int max) {
        if (mProgressBar.getProgress() < max) {
            mProgressBar.incrementProgressBy(1);
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateProgress(max);
            }
        }, 10);
    }

    /**
     * Puts userId into the arguments under user_id; onCreate reads it back, and a null or empty id
     * selects the own profile.
     */
    public static ProfileFragment newInstance(String userId) {
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    /**
     * Inflates the profile layout and binds views; the quiz, action, photo and report views all
     * send clicks to onClick. It needs userIsMe from onCreate: the own profile hides the action
     * buttons and shows the own quiz block at full progress, while another user's profile starts
     * the bar at 0 and hides the quiz head and subline until displayUser fills them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.profile, container, false);
        // AQuery scoped to the root view, used here only to bind click listeners by id.
        mAQ = new AQuery(mView);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.quiz_pb);

        mQuizHeadTextView = (TextView) mView.findViewById(R.id.quiz);
        mQuizSubline = (TextView) mView.findViewById(R.id.your_quiz);

        mQuizMeLayout = (LinearLayout) mView.findViewById(R.id.quiz_me_ll);
        mQuizOtherLayout = (LinearLayout) mView.findViewById(R.id.quiz_other_ll);

        mQuizMeHeadTextView = (TextView) mView.findViewById(R.id.quiz2);
        mQuizMeSubline = (TextView) mView.findViewById(R.id.your_quiz2);

        mQuizForwardArrowImageView = (ImageView) mView.findViewById(R.id.quiz_forward_arrow);

        mIsSomethingWrongLayout = (LinearLayout) mView.findViewById(R.id.is_smth_wrong_ll);
        mIsSomethingWrongLayout.setOnClickListener(this);
        mReportUserLayout = (RelativeLayout) mView.findViewById(R.id.report_user_rl);
        mBackToIsSthWrongImageView = mView.findViewById(R.id.back_to_smth_wrong_iv);
        mBackToIsSthWrongImageView.setOnClickListener(this);
        mReportUserView = mView.findViewById(R.id.report_user_tv);
        mReportUserView.setOnClickListener(this);

        // Section headings get the caps font; tile texts get their font later in the init methods.
        SetFont.forView(mView, R.id.quiz, SetFont.CustomFont.HAGIN_CAPS);
        SetFont.forView(mView, R.id.your_quiz, SetFont.CustomFont.HAGIN_CAPS);
        SetFont.forView(mView, R.id.about_me, SetFont.CustomFont.HAGIN_CAPS);
        SetFont.forView(mView, R.id.badges, SetFont.CustomFont.HAGIN_CAPS);
        SetFont.forView(mView, R.id.favorite_movies, SetFont.CustomFont.HAGIN_CAPS);
        SetFont.forView(mView, R.id.favorite_tv, SetFont.CustomFont.HAGIN_CAPS);
        SetFont.forView(mView, R.id.favorite_music, SetFont.CustomFont.HAGIN_CAPS);

        mAQ.id(R.id.profile_quiz_rl).clicked(this);
        mAQ.id(R.id.chat_ll).clicked(this);
        mAQ.id(R.id.adore_ll).clicked(this);
        mAQ.id(R.id.interested_ll).clicked(this);
        mAQ.id(R.id.photo).clicked(this);

        // These are only defaults for the first draw; onResume and displayUser set the quiz state
        // again after each fetch.
        if (userIsMe) {
            mView.findViewById(R.id.action_buttons_ll).setVisibility(View.GONE);
            mProgressBar.setProgress(100);
            mQuizMeLayout.setVisibility(View.VISIBLE);
            mQuizOtherLayout.setVisibility(View.GONE);

        } else {
            mProgressBar.setProgress(0);
            mQuizHeadTextView.setVisibility(View.GONE);
            mQuizSubline.setVisibility(View.GONE);
            mQuizMeLayout.setVisibility(View.GONE);
            mQuizOtherLayout.setVisibility(View.VISIBLE);
        }
		return mView;
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	/**
	 * Favourite shows only for other users; edit and shout show only for the own profile. The menu
	 * exists only after displayUser calls setHasOptionsMenu, so user here is already fetched. The
	 * favourite icon is set when the background query in checkIfUserFavoriteByCurrentUser answers,
	 * not before.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_menu, menu);
		MenuItem item;

		for (int i = 0; i < menu.size(); i++) {
			item = menu.getItem(i);

			switch (item.getItemId()) {

			case R.id.menu_profile_favorite:
				item.setVisible(!userIsMe);
				if (!userIsMe) {
					checkIfUserFavoriteByCurrentUser(user, item);
				}
				break;

            case R.id.menu_profile_edit:
                item.setVisible(userIsMe);
                break;

            case R.id.menu_profile_shout:
                item.setVisible(userIsMe);
                break;

			default:
				break;
			}
		}

		// Tints all inflated icons after visibility is set; the favourite icon is tinted again
		// when setFavouriteButtonState replaces it.
		fixIconColor(menu);
	}

	/**
	 * Returns true for the three profile items it handles; any other item goes to the superclass
	 * and its result is returned unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case R.id.menu_profile_favorite:
			favouriteButtonPressed(item);

			break;

            case R.id.menu_profile_edit:
                launchEditProfile();
                break;

            case R.id.menu_profile_shout:
                setShout();
                break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

    /**
     * setRetainInstance keeps this instance, with user and its flags, across configuration
     * changes, so this setup runs once per fragment. A non-empty user_id yields a pointer with
     * only an object id, and its data arrives later in loadUser.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        userId = getArguments().getString("user_id");
        //if user id is not set then this is my ParseUser
        if (userId == null || userId.length() == 0) {
            user = ParseUser.getCurrentUser();
            userIsMe = true;
        } else {
            user = (ParseUser) ParseUser.createWithoutData("_User", userId);
            // Records the profile view once per fragment creation, not on each resume.
            ActivitiesManager.createProfileViewed(user);
        }
        // Uses the older Display.getWidth, which returns the width in pixels in the current
        // orientation.
        mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Runs on every return to the screen: sets title and left icon, resets the quiz bar and the
     * report row, then calls loadUser, so displayUser repaints every section after each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (userIsMe) {
            setTitle(getResources().getString(R.string.me_title));
            setLeftIcon(true);
			track("Me - user did open view");
            // Own quiz block: no answers gives a 0 bar and a prompt, and answered gives a full
            // bar.
            if (ParseUserHelper.getAnswers(user) == null) {
                mQuizMeSubline.setText("Take the quiz!");
                mProgressBar.setProgress(0);
            } else {
                mQuizMeSubline.setText("Your");
                mProgressBar.setProgress(100);
            }
            mIsSomethingWrongLayout.setVisibility(View.GONE);
            mReportUserLayout.setVisibility(View.GONE);
        } else {
            setTitle(getResources().getString(R.string.profile_title));
            setLeftIcon(false);
            // For other users the bar restarts at 0; after the fetch, displayUser or a later
            // compatibility tap sets it again.
            mProgressBar.setProgress(0);
            mIsSomethingWrongLayout.setVisibility(View.GONE);
        }
        loadUser();
    }

    /**
     * Opens the profile editor; the reload in onResume repaints the profile on return.
     */
    private void launchEditProfile() {
        Intent i = new Intent(mContext, EditProfile.class);
        startActivity(i);
    }

    /**
     * Showing the spinner after starting the fetch is fine, because the callback cannot run before
     * this method returns. The fetched object replaces the pointer, so later isDataAvailable
     * checks pass. On an error the spinner is hidden too.
     */
    private void loadUser() {
        user.fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject user_data, ParseException e) {
                if (e == null && user_data != null) {
                    user = (ParseUser) user_data;
                    displayUser((ParseUser) user_data);
                    hideProgress();
                } else {
                    hideProgress();
                    // On failure the sections keep what they showed before, and the exception goes
                    // to ParseErrorHandler with this fragment's tag.
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                }
            }
        });
        showProgress();
    }

    /**
     * Opens the shout editor; reached only from the shout menu item, which shows only on the own
     * profile.
     */
    private void setShout() {
        Intent i = new Intent(mContext, EditShout.class);
        startActivity(i);
    }

    /**
     * Used right after a quiz request is recorded: replaces the subline with the invited text and
     * hides the forward arrow.
     */
    private void showUserHaveBeenAsked(ParseUser parseUser) {
        mQuizSubline.setText(ParseUserHelper.getNickname(parseUser) + " is invited to take the quiz!");
        mQuizForwardArrowImageView.setVisibility(View.GONE);
    }

    /**
     * Scores the match as the share of the viewed user's quiz keys that both users answered the
     * same, with -1 from optInt marking a missing answer. The denominator counts every key of the
     * viewed user, including keys the current user never answered. Example: 8 keys with 6 equal
     * answers gives 0.75, shown as 75% with 'Lots to talk about!', and the bar animates to 75.
     * Clearing tease mode sends the next tap to the mIsMatchPossible branch in onClick.
     */
    private void showUserCompability(ParseUser parseUser) {
        mIsShowCompabilityMode = true;
        mIsTeaseMatchMode = false;
        JSONObject currentUserQuiz = ParseUser.getCurrentUser().getJSONObject("quizAnswers");
        JSONObject userQuiz = parseUser.getJSONObject("quizAnswers");
        String textToDisplay = "";
        int numberOfMatchedAnswers = 0;
        Iterator keys = userQuiz.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            int myAnswer = currentUserQuiz.optInt(key, -1);
            int otherAnswer = userQuiz.optInt(key, -1);
            if (myAnswer != -1 && otherAnswer != -1) {
                if (myAnswer == otherAnswer) numberOfMatchedAnswers++;
            }
        }
        // Both counts are cast to float so the division keeps its fraction; the int cast below
        // then drops decimals, so 2 of 3 gives 0.666 and 66.
        float percent = (float) numberOfMatchedAnswers / (float) (userQuiz.length());
        int compatibilityFactor = (int) (percent * 100f);
        // Four bands with limits at 0.26, 0.51 and 0.76; each test runs in turn, and a value
        // outside 0 to 1 leaves the text empty.
        if (percent >= 0f && percent < 0.26)
            textToDisplay = "Opposites attract";
        if (percent >= 0.26 && percent < 0.51)
            textToDisplay = "Take the challenge!";
        if (percent >= 0.51 && percent < 0.76)
            textToDisplay = "Lots to talk about!";
        if (percent >= 0.76 && percent <= 1f)
            textToDisplay = "Don't hesitate!";
        mQuizHeadTextView.setText(String.format("%d%%", compatibilityFactor));
        // Swaps the sizes set by the tease, so the percentage takes the large quiz size and the
        // phrase the smaller one, and drops the tease's top padding.
        mQuizHeadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.me_quiz));
        mQuizHeadTextView.setPadding(0, 0, 0, 0);
        mQuizSubline.setText(textToDisplay);
        mQuizSubline.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.me_your_quiz));
        // Starts from the bar's current value, which onResume and the tease set to 0.
        updateProgress(compatibilityFactor);
    }

    /**
     * Converts dp to pixels with the screen's horizontal physical dpi over the 160 baseline rather
     * than the density bucket; for example, an xdpi of 320 turns 6 dp into 12 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
	
    /**
     * Paints the fetched user into every section and turns on the options menu. It runs after each
     * successful loadUser, so each section sets its visibility both ways instead of relying on a
     * fresh layout. Movies and TV shows are fetched in their own background calls and drawn in
     * those callbacks, after this method has returned.
     */
    private void displayUser(ParseUser parseUser) {
        mIsTeaseMatchMode = false;
		
        setHasOptionsMenu(true);
		
		if (!userIsMe) {
			// Analytics event with the viewed user's gender, age, city and nickname; a
			// JSONException only drops the event.
			try {
				JSONObject params = new JSONObject();
	            params.put("viewed person gender", ParseUserHelper.getGender(parseUser));
				params.put("viewed person age", BuzzElement.ageFromBirthdate(ParseUserHelper.getBirthdate(parseUser)));
				params.put("viewed user declared city", ParseUserHelper.getCity(parseUser));
				params.put("viewed user username", ParseUserHelper.getNickname(parseUser));
				track("Show profile detailsn", params);
			} catch (JSONException e) {
				LogUtils.LOGE(TAG, "", e);
			}

            JSONObject currentUserQuiz = ParseUser.getCurrentUser().getJSONObject("quizAnswers");
            JSONObject userQuiz = parseUser.getJSONObject("quizAnswers");
            // Reset on each load, so the ask state is not kept once the viewed user has answered
            // the quiz.
            mIsMatchPossible = true;
            // Quiz panel states: the current user answered and the viewed user did not gives the
            // ask prompt; both answered with no compatibility shown yet gives the tease; the
            // current user did not answer gives the take-the-quiz prompt. Both answered after
            // compatibility was shown leaves the panel as it is.
            if (currentUserQuiz != null && userQuiz == null) {
                mQuizHeadTextView.setText("Match?");
                mQuizSubline.setText("Ask " + ParseUserHelper.getNickname(parseUser) + " to take the quiz!");
                mIsMatchPossible = false;
            } else {
                if (currentUserQuiz != null && userQuiz != null && !mIsShowCompabilityMode) {
                    mQuizHeadTextView.setText("You & Me?");
                    mQuizHeadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.me_your_quiz));
                    mQuizHeadTextView.setPadding(0, dpToPx(6), 0, 0);
                    mQuizSubline.setText("See our match");
                    mQuizSubline.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.me_quiz));
                    mQuizForwardArrowImageView.setVisibility(View.VISIBLE);
                    // Marks the tease, so onClick computes compatibility on the next tap.
                    mIsTeaseMatchMode = true;
                    mProgressBar.setProgress(0);
                }
                if (currentUserQuiz == null) {
                    mQuizHeadTextView.setText("YOU & ME?");
                    mQuizSubline.setText("To find out take the quiz!");
                    mQuizForwardArrowImageView.setVisibility(View.VISIBLE);
                }
            }
            mQuizHeadTextView.setVisibility(View.VISIBLE);
            mQuizSubline.setVisibility(View.VISIBLE);
		} else {
            // Own profile: only the no-answers case is painted here; onResume already set the
            // answered case.
            if (ParseUserHelper.getAnswers(parseUser) == null) {
                mQuizMeSubline.setText("Take the quiz!");
                mProgressBar.setProgress(0);
            }
        }
        ProfilePhoto photo = (ProfilePhoto) mView.findViewById(R.id.photo);
        photo.setUser(parseUser, true);
        // The badge section hides when all six pointers are null; otherwise each slot goes to
        // initBadge, which makes empty slots INVISIBLE so they keep their space.
        if (parseUser.getParseObject("badge_1") == null &&
                parseUser.getParseObject("badge_2") == null &&
                parseUser.getParseObject("badge_3") == null &&
                parseUser.getParseObject("badge_4") == null &&
                parseUser.getParseObject("badge_5") == null &&
                parseUser.getParseObject("badge_6") == null) {
            mView.findViewById(R.id.profile_badges_ll).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.profile_badges_ll).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.profile_aboutme_ll).setVisibility(View.VISIBLE);
            initBadge(parseUser.getParseObject("badge_1"), mView.findViewById(R.id.badge_1));
            initBadge(parseUser.getParseObject("badge_2"), mView.findViewById(R.id.badge_2));
            initBadge(parseUser.getParseObject("badge_3"), mView.findViewById(R.id.badge_3));
            initBadge(parseUser.getParseObject("badge_4"), mView.findViewById(R.id.badge_4));
            initBadge(parseUser.getParseObject("badge_5"), mView.findViewById(R.id.badge_5));
            initBadge(parseUser.getParseObject("badge_6"), mView.findViewById(R.id.badge_6));
        }

        // Music comes from a JSON field rather than pointers: an artists array of objects with
        // artistName and posterURL. A missing array, or one longer than USER_MUSIC_COUNT, leaves
        // the music views as they were.
        JSONObject musicObject = parseUser.getJSONObject("music");
        try {
            if (musicObject != null) {
                JSONArray artists = musicObject.optJSONArray("artists");
                // Six slot ids; the loop bound USER_MUSIC_COUNT indexes into this array.
                int[] musicIds = {R.id.music_1, R.id.music_2, R.id.music_3, R.id.music_4, R.id.music_5, R.id.music_6};
                if (artists != null && artists.length() <= ParseUserHelper.USER_MUSIC_COUNT) {
                    for (int i = 0; i < ParseUserHelper.USER_MUSIC_COUNT; i++) {
                        if (i < artists.length()) {
                            initMusic(artists.getJSONObject(i).getString("artistName"), artists.getJSONObject(i).getString("posterURL"), mView.findViewById(musicIds[i]));
                            mView.findViewById(musicIds[i]).setVisibility(View.VISIBLE);
                        } else {
                            mView.findViewById(musicIds[i]).setVisibility(View.INVISIBLE);
                        }
                    }
                    if (artists.length() == 0) {
                        mView.findViewById(R.id.profile_music_ll).setVisibility(View.GONE);
                    } else {
                        // A row holds three tiles: up to 3 artists hide the second row, while 4
                        // artists fill slots 0 to 3, leave slots 4 and 5 invisible and show the
                        // second row.
                        if (artists.length() <= 3) {
                            mView.findViewById(R.id.profile_music_second_line_ll).setVisibility(View.GONE);
                            mView.findViewById(R.id.profile_music_ll).setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.profile_aboutme_ll).setVisibility(View.VISIBLE);
                        } else {
                            mView.findViewById(R.id.profile_music_second_line_ll).setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.profile_music_ll).setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.profile_aboutme_ll).setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                mView.findViewById(R.id.profile_music_ll).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
        // Collects the non-null movie_1 to movie_N pointers in order and skips gaps, so a user
        // with only movie_1 and movie_3 gets them in tiles 1 and 2.
        movies.clear();
        for (int i = 0; i < ParseUserHelper.USER_MOVIES_COUNT; i++) {
            ParseObject movie = parseUser.getParseObject(String.format("movie_%d", i + 1));
            if (movie != null) {
                movies.add(movie);
            }
        }
        // Fetches all pointer data in one background call; the callback casts each result to Movie
        // and then lays out the tiles the same way as music.
        ParseObject.fetchAllInBackground(movies, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> movies_list, ParseException e) {
                if (e != null) {
                    if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                    }
                } else {
                    if (movies_list.size() != 0) {
                        mView.findViewById(R.id.profile_movies_ll).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.profile_aboutme_ll).setVisibility(View.VISIBLE);
                        int[] movieIds = new int[]{R.id.movie_1, R.id.movie_2, R.id.movie_3, R.id.movie_4, R.id.movie_5, R.id.movie_6};
                        for (int i = 0; i < ParseUserHelper.USER_MOVIES_COUNT; i++) {
                            if (i < movies_list.size()) {
                                initMovies((Movie) movies_list.get(i), mView.findViewById(movieIds[i]));
                                mView.findViewById(movieIds[i]).setVisibility(View.VISIBLE);
                            } else {
                                mView.findViewById(movieIds[i]).setVisibility(View.INVISIBLE);
                            }
                        }
                        // Three tiles per row, so the second row shows only for 4 or more movies.
                        if (movies_list.size() <= 3) {
                            mView.findViewById(R.id.profile_movies_second_line_ll).setVisibility(View.GONE);
                        } else {
                            mView.findViewById(R.id.profile_movies_second_line_ll).setVisibility(View.VISIBLE);
                        }
                    } else {
                        mView.findViewById(R.id.profile_movies_ll).setVisibility(View.GONE);
                    }
                }
            }
        });

        // Collects tvShow_1 to tvShow_N the same way as movies, skipping nulls.
        tv_shows.clear();
        for (int i = 0; i < ParseUserHelper.USER_TV_SHOWS_COUNT; i++) {
            ParseObject tvShow = parseUser.getParseObject(String.format("tvShow_%d", i + 1));
            if (tvShow != null) {
                tv_shows.add(tvShow);
            }
        }
        // Fetches the TV show data together; the callback casts each result to TVShow and fills
        // the six tv tiles with the same row rule as movies.
        ParseObject.fetchAllInBackground(tv_shows, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> tvShows, ParseException e) {
                if (e != null) {
                    if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                    }
                } else {
                    if (tv_shows.size() != 0) {
                        mView.findViewById(R.id.profile_tv_ll).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.profile_aboutme_ll).setVisibility(View.VISIBLE);
                        int[] tvIds = new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6};
                        for (int i = 0; i < ParseUserHelper.USER_TV_SHOWS_COUNT; i++) {
                            if (i < tvShows.size()) {
                                initTvShows((TVShow) tvShows.get(i), mView.findViewById(tvIds[i]));
                                mView.findViewById(tvIds[i]).setVisibility(View.VISIBLE);
                            } else {
                                mView.findViewById(tvIds[i]).setVisibility(View.INVISIBLE);
                            }

                        }
                        if (tvShows.size() <= 3) {
                            mView.findViewById(R.id.profile_tv_second_line_ll).setVisibility(View.GONE);
                        } else {
                            mView.findViewById(R.id.profile_tv_second_line_ll).setVisibility(View.VISIBLE);
                        }
                    } else {
                        mView.findViewById(R.id.profile_tv_ll).setVisibility(View.GONE);
                    }
                }
            }
        });
	}

    /**
     * One handler for all the views bound in onCreateView, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo:
                Intent photoIntent = new Intent(mContext, OtherUserPhotosActivity.class);
                // Passes userId as given, which is null or empty for the own profile.
                photoIntent.putExtra("userId", userId);
                startActivity(photoIntent);
                break;
            case R.id.adore_ll:
                adoreButtonClicked(view);
                break;
            case R.id.interested_ll:
                interestedButtonClicked(view);
                break;
            case R.id.chat_ll:
                chatButtonClicked(view);
                break;
            // Quiz tap: the own profile, or a viewer with no answers, opens the quiz in edit mode.
            // Otherwise the panel state decides: tease mode computes compatibility in place; a
            // possible match opens the quiz for the viewed user's id; a viewed user without
            // answers gets a quiz request and the invited text.
            case R.id.profile_quiz_rl:
                if (userIsMe || ParseUser.getCurrentUser().getJSONObject("quizAnswers") == null) {
                    Intent i = new Intent(mContext, QuizActivity.class);
                    i.putExtra("isEditable", true);
                    startActivity(i);
                } else {
                    if (mIsTeaseMatchMode) {
                        showUserCompability(user);
                    } else if (mIsMatchPossible) {
                        Intent i = new Intent(mContext, QuizActivity.class);
                        i.putExtra("userId", userId);
                        startActivity(i);
                    } else {
                        ActivitiesManager.createQuizRequested(user);
                        showUserHaveBeenAsked(user);
                    }
                }
                break;
            // Tapping the row swaps it for the report panel, and the back arrow below swaps them
            // back.
            case R.id.is_smth_wrong_ll:
                mIsSomethingWrongLayout.setVisibility(View.GONE);
                mReportUserLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.back_to_smth_wrong_iv:
                mIsSomethingWrongLayout.setVisibility(View.VISIBLE);
                mReportUserLayout.setVisibility(View.GONE);
                break;
            case R.id.report_user_tv:
                reportUser();
                break;
        }
    }

    /**
     * Asks for confirmation first; only the positive button posts a 'Sending request' dialog event
     * and hands the user to ParseUserHelper.reportUser. Cancel, back or a tap outside closes the
     * dialog with no action.
     */
    private void reportUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Report?")
                .setMessage("Are you sure?")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Report!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // postSticky keeps the event on the bus, so a subscriber that registers
                        // later still receives it.
                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Sending request", "Just a second", R.drawable.notification_infoicon));
                        ParseUserHelper.reportUser(user);
                    }
                }).setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A null pointer hides the slot. Otherwise the empty badge image shows at once, the badge is
     * fetched if needed, and the callback sets the title and swaps in the photo URL. On an error
     * the callback returns when ParseErrorHandler returns true, and otherwise goes on with
     * whatever badge it received.
     */
    private void initBadge(ParseObject badge, final View badgeArea) {
        if (badge == null) {
            badgeArea.setVisibility(View.INVISIBLE);
        } else {
            final AQuery aQuery = new AQuery(badgeArea);
            aQuery.id(R.id.badge_image).image(R.drawable.emptybadge);
            badge.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject badge, ParseException e) {
                    if (e != null) {
                        if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                            return;
                        }
                    }
                    if (badge != null) {
                        TextView badge_text = (TextView) badgeArea.findViewById(R.id.badge_text);
                        SetFont.forView(badge_text, SetFont.CustomFont.SANS_LIGHT);
                        badge_text.setText(badge.getString("title"));
                        aQuery.id(R.id.badge_image).image(badge.getParseFile("photo").getUrl());
                    }
                }
            });
        }
    }

    /**
     * Fills one tile: the title goes into the music_text view that all tile kinds share, and the
     * show photo loads through AQuery with memory and file caching, a target width of a third of
     * the screen, and the shared placeholder shown while loading.
     */
    private void initTvShows(TVShow tvShow, View tvArea) {
        TextView tv_text = (TextView) tvArea.findViewById(R.id.music_text);
        SetFont.forView(tv_text, SetFont.CustomFont.SANS_LIGHT);
        tv_text.setText(tvShow.getString("title"));
        AQuery aQuery = new AQuery(tvArea);
        if (mImagePlaceholder == null) {
            mImagePlaceholder = aQuery.getCachedImage(R.drawable.placeholder_video);
        }
        aQuery.id(R.id.image).image(tvShow.getParseFile("photo").getUrl(), true, true, mScreenWidth / 3, R.drawable.placeholder_video, mImagePlaceholder, 0);
    }

    /**
     * Same tile fill as initTvShows, for a fetched movie.
     */
    private void initMovies(Movie movie, View movieArea) {
        TextView movie_text = (TextView) movieArea.findViewById(R.id.music_text);
        SetFont.forView(movie_text, SetFont.CustomFont.SANS_LIGHT);
        movie_text.setText(movie.getString("title"));
        AQuery aQuery = new AQuery(movieArea);
        if (mImagePlaceholder == null) {
            mImagePlaceholder = aQuery.getCachedImage(R.drawable.placeholder_video);
        }
        aQuery.id(R.id.image).image(movie.getParseFile("photo").getUrl(), true, true, mScreenWidth / 3, R.drawable.placeholder_video, mImagePlaceholder, 0);
    }

    /**
     * Music tiles use the URL straight from the JSON entry and the app-wide music placeholder
     * instead of the fragment's video placeholder.
     */
    private void initMusic(String artistName, String posterURL, View musicArea) {
        TextView music_text = (TextView) musicArea.findViewById(R.id.music_text);
        SetFont.forView(music_text, SetFont.CustomFont.SANS_LIGHT);
        music_text.setText(artistName);
        AQuery aQuery = new AQuery(musicArea);
        aQuery.id(R.id.image).image(posterURL, true, true, mScreenWidth / 3, R.drawable.music_placeholder, ParseApplication.getInstance().getMusicPlaceholder(), 0);
    }

	/**
	 * Filled star when mFavourite is true, outlined star otherwise, each passed through
	 * applyColorFilter.
	 */
	private void setFavouriteButtonState(MenuItem item) {
		if (mFavourite) {
			item.setIcon(applyColorFilter(getResources().getDrawable(R.drawable.ic_star_black_24dp)));
		} else {
			item.setIcon(applyColorFilter(getResources().getDrawable(R.drawable.ic_star_border_black_24dp)));
		}
	}
	
	/**
	 * Does nothing until the user is fetched. Flips mFavourite and the icon at once, starts the
	 * server update in the background, logs an event and posts the confirmation dialog at once,
	 * without waiting for the server result. Removing deletes all matching Favourite rows; adding
	 * creates one only if none exists.
	 */
	void favouriteButtonPressed(MenuItem item) {
		if (user != null && user.isDataAvailable()) {
			String title;
			String message;
			if (mFavourite) {
				removeFavouritedUserByCurrentUser(user);
				mFavourite = false;
				setFavouriteButtonState(item);
				title = "As you wish";
	            message = String.format("%s is no longer in your favourites", ParseUserHelper.getNickname(user));
                try {
    				JSONObject params = new JSONObject();
    	            params.put("viewed person gender", ParseUserHelper.getGender(user));
    				params.put("viewed person age", BuzzElement.ageFromBirthdate(ParseUserHelper.getBirthdate(user)));
    				params.put("viewed user declared city", ParseUserHelper.getCity(user));
    				params.put("viewed user username", ParseUserHelper.getNickname(user));
    				track("Removed from favourites", params);
    			} catch (JSONException e) {
    				LogUtils.LOGE(TAG, "", e);
    			}
			} else {
				favouriteUserByCurrentUser(user);
				mFavourite = true;
				setFavouriteButtonState(item);
				title = "Good taste";
	            message = String.format("%s is now one of the chosen ones", ParseUserHelper.getNickname(user));
                try {
    				JSONObject params = new JSONObject();
    	            params.put("viewed person gender", ParseUserHelper.getGender(user));
    				params.put("viewed person age", BuzzElement.ageFromBirthdate(ParseUserHelper.getBirthdate(user)));
    				params.put("viewed user declared city", ParseUserHelper.getCity(user));
    				params.put("viewed user username", ParseUserHelper.getNickname(user));
    				track("Add to favourites", params);
    			} catch (JSONException e) {
    				LogUtils.LOGE(TAG, "", e);
    			}
			}
			EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(title, message, R.drawable.notification_infoicon));
		}
	}

	/**
	 * Records an adore activity for the fetched user, posts a confirmation dialog event and logs
	 * the analytics event; it does nothing before the user is fetched.
	 */
	public void adoreButtonClicked(View view) {
        if (user != null && user.isDataAvailable()) {
            ActivitiesManager.createUserAdored(user);
            String message = String.format("We will let %s know about your affection", ParseUserHelper.getNickname(user));
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Always nice to be adored", message, R.drawable.notification_infoicon));
            try {
				JSONObject params = new JSONObject();
	            params.put("viewed person gender", ParseUserHelper.getGender(user));
				params.put("viewed person age", BuzzElement.ageFromBirthdate(ParseUserHelper.getBirthdate(user)));
				params.put("viewed user declared city", ParseUserHelper.getCity(user));
				params.put("viewed user username", ParseUserHelper.getNickname(user));
				track("Adored", params);
			} catch (JSONException e) {
				LogUtils.LOGE(TAG, "", e);
			}
        }
    }

	/**
	 * Records an interest activity and posts a confirmation that names the user; it does nothing
	 * before the user is fetched.
	 */
	public void interestedButtonClicked(View view) {
        if (user != null && user.isDataAvailable()) {
            ActivitiesManager.createInterestedInUser(user);
            String heOrShe;
            // Only the exact string 'Male' gives 'he'; any other gender value, null included,
            // gives 'she'.
            if ("Male".equals(ParseUserHelper.getGender(user))) {
                heOrShe = "he";
            } else {
                heOrShe = "she";
            }
            String message = String.format("We will ask %s if %s's interested and let you know.", ParseUserHelper.getNickname(user), heOrShe);
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("We're on it", message, R.drawable.notification_infoicon));
            try {
				JSONObject params = new JSONObject();
	            params.put("viewed person gender", ParseUserHelper.getGender(user));
				params.put("viewed person age", BuzzElement.ageFromBirthdate(ParseUserHelper.getBirthdate(user)));
				params.put("viewed user declared city", ParseUserHelper.getCity(user));
				params.put("viewed user username", ParseUserHelper.getNickname(user));
				track("Interested in?", params);
			} catch (JSONException e) {
				LogUtils.LOGE(TAG, "", e);
			}
        }
    }

    /**
     * Posts a 'Starting chat' dialog event, builds the room name from the viewed and current user
     * through ChatsManager, and launches that room with the nickname and userId.
     */
    public void chatButtonClicked(View view) {
        if (user != null && user.isDataAvailable()) {
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Starting chat", "just a second", R.drawable.notification_infoicon));
            String roomName = ChatsManager.chatRoomNameForUser(user, ParseUser.getCurrentUser());
            ChatsManager.launchChatRoom(getActivity(), roomName, ParseUserHelper.getNickname(user), userId);
        }
    }
	
	/**
	 * Reads Favourite rows from the current user to userToCheck, sets mFavourite from whether any
	 * exist, and updates the icon. It is skipped when nobody is signed in or the ids match, so the
	 * icon then keeps its menu default.
	 */
	void checkIfUserFavoriteByCurrentUser(ParseUser userToCheck,
			final MenuItem item) {
		final ParseUser currentUser = ParseUser.getCurrentUser();

		if (currentUser != null) {
			// make sure they're not the current user
			if (!userToCheck.getObjectId().equals(currentUser.getObjectId())) {
				ParseQuery<ParseObject> queryExistingFavourites = new ParseQuery<ParseObject>(
						"Favourite");
				queryExistingFavourites.whereEqualTo("fromUser", currentUser);
				queryExistingFavourites.whereEqualTo("toUser", userToCheck);
				// NETWORK_ONLY reads from the server and never from the local query cache, so the
				// result reflects rows saved or deleted moments before.
				queryExistingFavourites
						.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
				queryExistingFavourites
						.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> favourites,
									ParseException e) {
								if (e != null) {
									if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
										return;
									}
								} else {
									if (favourites == null
											|| favourites.size() == 0) {
										mFavourite = false;
									} else {
										mFavourite = true;
									}
									setFavouriteButtonState(item);
								}
							}
						});
			}
		}
	}
	
	/**
	 * Looks up an existing Favourite first, so repeated adds do not create a second row. A new row
	 * holds pointers to both users, gets read and write access for the current user plus public
	 * read, and a successful save records a favourites activity.
	 */
	void favouriteUserByCurrentUser(final ParseUser userToFavourite) {
		final ParseUser currentUser = ParseUser.getCurrentUser();

		if (currentUser != null) {
			// make sure they're not the current user
			if (!userToFavourite.getObjectId().equals(currentUser.getObjectId())) {
				ParseQuery<ParseObject> queryExistingFavourites = new ParseQuery<ParseObject>(
						"Favourite");
				queryExistingFavourites.whereEqualTo("fromUser", currentUser);
				queryExistingFavourites.whereEqualTo("toUser", userToFavourite);
				queryExistingFavourites
						.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
				queryExistingFavourites
						.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> favourites,
									ParseException e) {
								if (e != null) {
									if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
										return;
									}
								} else {
									if (favourites == null
											|| favourites.size() == 0) {
										// create an object for the favourite
										ParseObject favourite = new ParseObject(
												"Favourite");
										// Both users are stored as pointers built from their
										// object ids.
										favourite.put(
												"fromUser",
												ParseUser.createWithoutData(
														"_User",
														currentUser
																.getObjectId()));
										favourite.put("toUser", ParseObject
												.createWithoutData("_User",
														userToFavourite.getObjectId()));

										// minimize permission
										ParseACL activityACL = new ParseACL(
												currentUser);
										activityACL.setPublicReadAccess(true);
										favourite.setACL(activityACL);

										favourite
												.saveInBackground(new SaveCallback() {
													@Override
													public void done(
															ParseException e) {
														if (e != null) {
															if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
																return;
															}
														} else {
															ActivitiesManager.createUserAddedToFavourites(userToFavourite);
														}
													}
												});
									}
								}
							}
						});
			}
		}
    }
	
	/**
	 * Deletes every Favourite row from the current user to favouritedUser, duplicates included;
	 * each delete reports its own error and does not stop the others.
	 */
	void removeFavouritedUserByCurrentUser(final ParseUser favouritedUser) {
		final ParseUser currentUser = ParseUser.getCurrentUser();

		if (currentUser != null) {
			// make sure they're not the current user
			if (!favouritedUser.getObjectId().equals(currentUser.getObjectId())) {
				ParseQuery<ParseObject> queryExistingFavourites = new ParseQuery<ParseObject>(
						"Favourite");
				queryExistingFavourites.whereEqualTo("fromUser", currentUser);
				queryExistingFavourites.whereEqualTo("toUser", favouritedUser);
				queryExistingFavourites
						.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
				queryExistingFavourites
						.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> favourites,
									ParseException e) {
								if (e != null) {
									if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
										return;
									}
								} else {
									if (favourites != null) {
										for (ParseObject favourite : favourites) {
											favourite
													.deleteInBackground(new DeleteCallback() {
														@Override
														public void done(
																ParseException e) {
															if (e != null) {
																ParseErrorHandler
																		.handleParseError(
																				getContext(),
																				TAG,
																				e);
															}
														}
													});
										}
									}
								}
							}
						});
			}
		}
    }
}
