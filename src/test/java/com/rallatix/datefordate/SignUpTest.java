/*
 * Drives the sign-up wizard in SignUpActivity through its steps: account, basic info, photos,
 * quiz, badges (glossary), movies, TV shows and music. forward taps the wizard's forward menu item
 * and idles the main looper. waitForStep then waits until the expected fragment is in the content
 * area and resumed, so each step's input is entered only after its step is shown. When the wizard
 * ends it finishes and starts Welcome, which leads to the main screen, and the tests then read the
 * stored user back from the server.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.fragments.BasicInfoFragment;
import com.rallatix.datefordate.fragments.GlossaryFragment;
import com.rallatix.datefordate.fragments.MoviesFragment;
import com.rallatix.datefordate.fragments.MusicFragment;
import com.rallatix.datefordate.fragments.PhotosFragment;
import com.rallatix.datefordate.fragments.QuizFragment;
import com.rallatix.datefordate.fragments.TVShowsFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery's picture is decoded and cropped for real
public class SignUpTest extends AppTest {

    @Test
    public void newUserWalksTheWizardToTheMainScreen() throws Exception {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        welcome.findViewById(R.id.signup_text).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                started(welcome, SignUpActivity.class)).setup().get();

        // The nano-time suffix keeps the email unique across runs, since an existing username is
        // refused, as the next test shows.
        String email = "wizard" + System.nanoTime() + "@example.com";
        type(signUp, R.id.login_username, email);
        type(signUp, R.id.login_password, "secret");
        forward(signUp);
        waitForStep(signUp, BasicInfoFragment.class);

        type(signUp, R.id.basic_nickname_et, "Wiz");
        signUp.findViewById(R.id.basic_gender_woman_tg).performClick();
        signUp.findViewById(R.id.basic_interests_man_tb).performClick();
        signUp.findViewById(R.id.basic_lookingfor_romance_tg).performClick();
        type(signUp, R.id.basic_city_et, "Hobart");
        type(signUp, R.id.basic_country_et, "Australia");
        // A touch-down on the birthday field opens the date picker, which is shown only after the
        // looper has run.
        signUp.findViewById(R.id.basic_birthday_et).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(signUp.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Android months count from zero, so month index 4 is the fifth month.
        picker.updateDate(1990, 4, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(signUp.getMainLooper()).idle();
        forward(signUp);
        waitForStep(signUp, PhotosFragment.class);

        // The gallery answers with a picture.
        ViewGroup photoButtons = (ViewGroup) ((ViewGroup) signUp.findViewById(R.id.photos_my_header_ll)).getChildAt(0);
        // The second button in the photo header starts the gallery for a result, which is captured
        // below and answered with a file URI.
        photoButtons.getChildAt(1).performClick();
        File file = new File(signUp.getCacheDir(), "gallery.jpg");
        // A 1200 by 800 picture is written as JPEG to the cache directory, so the app decodes and
        // crops a real file.
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The profile photo is uploaded asynchronously, and moving forward without it is refused,
        // as another test shows.
        waitFor("the profile photo", () -> ParseUser.getCurrentUser().getParseObject("profilePhoto") != null);
        forward(signUp);
        waitForStep(signUp, QuizFragment.class);

        answerQuiz(signUp);
        forward(signUp);
        waitForStep(signUp, GlossaryFragment.class);
        // Picking six badges fills badge_1 to badge_6, so the stored user's "badge_6" field is
        // checked at the end.
        pick(signUp, 6);
        forward(signUp);
        waitForStep(signUp, MoviesFragment.class);
        pick(signUp, 1);
        forward(signUp);
        waitForStep(signUp, TVShowsFragment.class);
        pick(signUp, 1);
        forward(signUp);
        waitForStep(signUp, MusicFragment.class);

        AutoCompleteTextView search = (AutoCompleteTextView) signUp.findViewById(R.id.music_search_et);
        // One letter is enough for the artist search to return suggestions. The first suggestion
        // is then chosen through the list's click listener.
        search.setText("a");
        waitFor("artists", () -> search.getAdapter().getCount() > 0);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        forward(signUp);
        // The last forward finishes the wizard and starts Welcome, which then starts the main
        // screen.
        waitFor("the wizard's end", signUp::isFinishing);

        Welcome end = Robolectric.buildActivity(Welcome.class, started(signUp, Welcome.class)).setup().get();
        started(end, MainFragmentActivity.class);
        String id = ParseUser.getCurrentUser().getObjectId();
        waitFor("the active account", () -> ParseQuery.getQuery(ParseUser.class).get(id).getBoolean("isActive"));
        ParseUser stored = ParseQuery.getQuery(ParseUser.class).get(id);
        assertEquals(email, stored.getUsername());
        assertEquals("Wiz", stored.getString("nickname"));
        assertNotNull(stored.get("profilePhoto"));
        // Twenty answers, one per question, because answerQuiz answers all twenty.
        assertEquals(20, stored.getJSONObject("quizAnswers").length());
        assertNotNull(stored.get("badge_6"));
        assertNotNull(stored.get("movie_1"));
        assertNotNull(stored.get("tvShow_1"));
        assertEquals(1, stored.getJSONObject("music").getJSONArray("artists").length());
    }

    @Test
    public void signUpStepListsWhatIsMissingAndRefusesATakenEmail() throws Exception {
        // The taken account comes from signing up one user and logging out, so the wizard opens at
        // its first, account step.
        String taken = signUp("taken").getUsername();
        ParseUser.logOut();

        final SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        forward(signUp);
        // With both fields empty, the banner names every missing field in form order.
        assertEquals("Missing info: email, password", banner(signUp));

        type(signUp, R.id.login_username, taken);
        type(signUp, R.id.login_password, "secret");
        forward(signUp);
        waitFor("the server's answer", () -> banner(signUp).startsWith("Sign up problem"));
        assertEquals("Sign up problem: Account already exists for this username.", banner(signUp));
        // The failed sign-up leaves no user logged in.
        assertNull(ParseUser.getCurrentUser());
    }

    /** Back arrow and Back go a step back; the photos step needs a profile photo; Back leaves from basic info. */
    @Test
    public void stepsGoBackAndPhotosNeedAProfilePhoto() throws Exception {
        // A user who already has basic info makes the wizard open at the photos step.
        giveBasicInfo(signUp("steps"), "Kim");

        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
                started(welcome, SignUpActivity.class)).setup().get();
        waitForStep(signUp, PhotosFragment.class);
        // The home arrow moves back one step, and the basic-info fields show the stored nickname
        // again.
        shadowOf(signUp).clickMenuItem(android.R.id.home);
        waitForStep(signUp, BasicInfoFragment.class);
        assertEquals("Kim", ((TextView) signUp.findViewById(R.id.basic_nickname_et)).getText().toString());

        forward(signUp);
        waitForStep(signUp, PhotosFragment.class);
        forward(signUp);
        // Forward from the photos step without a profile photo shows this banner, and the step
        // stays in place.
        assertEquals("You need a profile photo: That's the rule", banner(signUp));
        assertTrue(signUp.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PhotosFragment);

        signUp.onBackPressed();
        waitForStep(signUp, BasicInfoFragment.class);
        // Back from the first shown step, basic info, finishes the wizard instead of moving back.
        signUp.onBackPressed();
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void quizLaterEndsTheWizardWithAnActiveAccount() throws Exception {
        // A member created by the helper is sent straight to the quiz step by the wizard.
        ParseUser user = member("later", randomArea());

        final SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        waitForStep(signUp, QuizFragment.class);
        signUp.findViewById(R.id.quiz_later_tb).performClick();
        // "Later" finishes the wizard at once and marks the account active, while leaving
        // quizAnswers unset.
        assertTrue(signUp.isFinishing());
        Welcome end = Robolectric.buildActivity(Welcome.class, started(signUp, Welcome.class)).setup().get();
        started(end, MainFragmentActivity.class);
        waitFor("the active account",
                () -> ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).getBoolean("isActive"));
        assertNull(ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).get("quizAnswers"));
    }

    /** Recreated (a configuration change) while the badges are saved, the wizard stays open. */
    @Test
    public void wizardRecreatedWhileSavingBadgesStaysOpen() throws Exception {
        ParseUser user = member("recreated", randomArea());
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity signUp = controller.get();
        waitForStep(signUp, QuizFragment.class);
        answerQuiz(signUp);
        forward(signUp);
        waitForStep(signUp, GlossaryFragment.class);
        pick(signUp, 6);
        // Recreated before the save's answer is handled.
        shadowOf(signUp).clickMenuItem(R.id.menu_signup_forward);
        SignUpActivity again = controller.recreate().get();
        waitFor("the saved badges", () -> ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).get("badge_6") != null);
        // The sleep gives the save's callback time to arrive before the looper runs it against the
        // old activity, after which the new one must not finish.
        Thread.sleep(500);
        shadowOf(again.getMainLooper()).idle();
        assertFalse(again.isFinishing());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void forward(Activity activity) {
        // Idling runs the work that the click posts, so the step change or the banner can be seen
        // afterwards.
        shadowOf(activity).clickMenuItem(R.id.menu_signup_forward);
        shadowOf(activity.getMainLooper()).idle();
    }

    static void waitForStep(final SignUpActivity signUp, final Class<? extends Fragment> step) throws Exception {
        // The step must be resumed as well as attached, so that its views are laid out before the
        // test uses them.
        waitFor(step.getSimpleName(), () -> {
            Fragment shown = signUp.getSupportFragmentManager().findFragmentById(R.id.main_content);
            return step.isInstance(shown) && shown.isResumed();
        });
    }

    /** Answers the quiz step's 20 questions, each on the left. */
    static void answerQuiz(SignUpActivity signUp) throws Exception {
        ViewGroup questions = (ViewGroup) signUp.findViewById(R.id.quiz_area);
        // The questions are added asynchronously, so the loop waits until all twenty are present.
        waitFor("the questions", () -> questions.getChildCount() == 20);
        for (int i = 0; i < 20; i++) {
            questions.getChildAt(i).findViewById(R.id.left_tb).performClick();
        }
    }

    /** Taps the first items of the step's grid once it has loaded. */
    static void pick(SignUpActivity signUp, int count) throws Exception {
        final GridView grid = (GridView) signUp.findViewById(R.id.badges_grid);
        // Waits until the adapter holds at least count items, then taps positions 0 up to count
        // minus 1.
        waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= count);
        for (int i = 0; i < count; i++) {
            grid.performItemClick(null, i, i);
        }
    }
}
