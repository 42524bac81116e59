/*
 * Robolectric tests that drive the profile-editing screens the way a user would, and then check
 * what reached the Parse backend and what the screens show again. Each test first gets a ParseUser
 * from signUp. It then works on screens built by Robolectric, either on their own or through
 * open(), which clicks a row of EditProfile and pauses it. Saving goes through
 * saveAndWaitForClose, which taps the save menu item and waits until the screen finishes. Results
 * are read back through fresh queries such as stored, photosOf and shoutsOf, not from the local
 * user object. The helpers at the bottom share one vocabulary of grids, slots and tiles, so that
 * each test reads as a user's steps.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.fragments.QuizFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The profile-editing screens, opened from the rows of EditProfile (and the wizard where it differs). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditingTest extends AppTest {

    /**
     * Robolectric's native runtime looks up its JNI class references on the first file-descriptor
     * decode; AQuery's threads doing that at once abort the JVM ("JniConstants: Class not found"),
     * so the first one happens here.
     */
    @Before
    public void nativeDecodingReady() throws Exception {
        // An empty PNG-named temp file is enough here, because only the decode call matters and
        // not its result.
        File empty = File.createTempFile("empty", ".png");
        // try-with-resources closes the descriptor before the file is deleted.
        try (FileInputStream in = new FileInputStream(empty)) {
            // The returned bitmap is ignored; decoding an empty file yields no image, but the
            // native lookups are already done by then.
            BitmapFactory.decodeFileDescriptor(in.getFD());
        } finally {
            // The delete sits in finally, so a failing decode still leaves no temp file behind.
            empty.delete();
        }
    }

    // basic info

    @Test
    public void basicInfoIsSavedAndShownAgain() throws Exception {
        // signUp is inherited from AppTest, and the user it returns is the one whose stored fields
        // are compared below.
        ParseUser user = signUp("basic");
        // setup() takes EditProfile through create, start, resume and visible, so its rows can be
        // clicked.
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class).setup();
        // open() pauses EditProfile as the basic info screen starts in front of it.
        BasicInfoActivity screen = open(edit, R.id.edit_profile_basic_info_ll, BasicInfoActivity.class);
        type(screen, R.id.basic_nickname_et, "Ada");
        pickBirthDate(screen, 1990, Calendar.MARCH, 15);
        // Friendship is tapped before romance, and later only romance is checked and "Romance" is
        // stored, so the looking-for toggles keep just the last one tapped.
        tap(screen, R.id.basic_gender_woman_tg, R.id.basic_interests_man_tb,
                R.id.basic_lookingfor_friendship_tg, R.id.basic_lookingfor_romance_tg);
        type(screen, R.id.basic_city_et, "Tromso");
        type(screen, R.id.basic_country_et, "Norway");
        // The save runs asynchronously, so the screen finishing is the signal that the write is
        // done.
        saveAndWaitForClose(screen);

        // stored() reloads the user by objectId, so the values compared come from the backend and
        // not from the local object.
        ParseUser stored = stored(user);
        // The date is formatted with the same "dd MMM yyyy" pattern the birthday field displays.
        assertEquals("15 Mar 1990", new SimpleDateFormat("dd MMM yyyy").format(stored.getDate("birthDate")));
        // Tapping woman and man under interests is expected to store "Female", "yes" for men and
        // "no" for women.
        assertEquals(Arrays.asList("Ada", "Female", "yes", "no", "Romance", "Tromso", "Norway"),
                Arrays.asList(stored.getString("nickname"), stored.getString("gender"), stored.getString("interestedInMen"),
                        stored.getString("interestedInWomen"), stored.getString("lookingFor"), stored.getString("city"),
                        stored.getString("country")));

        // EditProfile was paused by open(), so it is resumed before another row is clicked, as
        // when returning to it.
        edit.resume();
        BasicInfoActivity again = open(edit, R.id.edit_profile_basic_info_ll, BasicInfoActivity.class);
        assertEquals("Ada", text(again, R.id.basic_nickname_et));
        assertEquals("15 Mar 1990", text(again, R.id.basic_birthday_et));
        assertEquals("Tromso", text(again, R.id.basic_city_et));
        // The seven booleans follow the ids in order: woman, man, interested in man, interested in
        // both, friendship, romance, flirt.
        assertEquals(Arrays.asList(true, false, true, false, false, true, false), checked(again, R.id.basic_gender_woman_tg,
                R.id.basic_gender_man_tg, R.id.basic_interests_man_tb, R.id.basic_interests_both_tb,
                R.id.basic_lookingfor_friendship_tg, R.id.basic_lookingfor_romance_tg, R.id.basic_lookingfor_flirt_tg));
    }

    @Test
    public void basicInfoRefusesMissingFieldsAndAgeUnder17() throws Exception {
        ParseUser user = signUp("young");
        // Nothing is filled in yet, so the first save must be refused.
        BasicInfoActivity screen = Robolectric.setupActivity(BasicInfoActivity.class);
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        // The banner lists every empty field, in this order, in one message.
        assertEquals("Missing info: looking for, gender, you like, city, country, nickname, date of birth",
                banner(screen));

        tap(screen, R.id.basic_gender_man_tg, R.id.basic_interests_both_tb, R.id.basic_lookingfor_flirt_tg);
        type(screen, R.id.basic_nickname_et, "Kid");
        type(screen, R.id.basic_city_et, "Hammerfest");
        type(screen, R.id.basic_country_et, "Norway");
        // seventeen is today minus 17 years; for a day d that is day d seventeen years back.
        Calendar seventeen = Calendar.getInstance();
        seventeen.add(Calendar.YEAR, -17);
        // dayBefore17 is one day later, day d+1, so the user turns 17 only tomorrow and must be
        // refused.
        Calendar dayBefore17 = (Calendar) seventeen.clone();
        dayBefore17.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthDate(screen, dayBefore17.get(Calendar.YEAR), dayBefore17.get(Calendar.MONTH),
                dayBefore17.get(Calendar.DAY_OF_MONTH));
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertEquals("Missing info: age < 17", banner(screen));
        // A refused save keeps the screen open and writes nothing, so the stored nickname is still
        // null.
        assertFalse(screen.isFinishing());
        assertNull(stored(user).getString("nickname"));

        // A birth date exactly 17 years ago is the youngest one accepted.
        pickBirthDate(screen, seventeen.get(Calendar.YEAR), seventeen.get(Calendar.MONTH),
                seventeen.get(Calendar.DAY_OF_MONTH));
        saveAndWaitForClose(screen);
        assertEquals("Kid", stored(user).getString("nickname"));
    }

    /** The screen recreated (a configuration change) while the date picker is open still takes a date. */
    @Test
    public void birthDateIsPickedAfterTheScreenIsRecreated() throws Exception {
        signUp("recreated");
        ActivityController<BasicInfoActivity> controller = Robolectric.buildActivity(BasicInfoActivity.class).setup();
        // An ACTION_DOWN on the birthday field opens the date picker, as pickBirthDate does below.
        controller.get().findViewById(R.id.basic_birthday_et).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idling the main looper lets the dialog actually show before the screen is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() builds a new activity instance, and the date is picked on that new instance.
        BasicInfoActivity screen = controller.recreate().get();
        // pickBirthDate touches the field again and uses the latest dialog, so the new instance
        // must still react to the field.
        pickBirthDate(screen, 1985, Calendar.JULY, 4);
        assertEquals("04 Jul 1985", text(screen, R.id.basic_birthday_et));
    }

    // photos

    @Test
    public void cameraAndGalleryPhotosAreCroppedUploadedAndShown() throws Exception {
        ParseUser user = signUp("photos");
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class).setup();
        PhotosActivity screen = open(edit, R.id.edit_profile_photos_ll, PhotosActivity.class);
        // The grid is effectively final because the waitFor lambdas below read it.
        final GridView grid = (GridView) screen.findViewById(R.id.photos_gridview_signup);
        // A user with no photos sees the exclamation notice once loading ends; waiting for it also
        // ensures the screen has loaded.
        waitFor("the no-photos notice", () -> screen.findViewById(R.id.photos_exclamation_rl).isShown());

        // The camera path, button 0, gives the first photo, so a count of 1 is expected in the
        // grid.
        takePhoto(screen, 1);
        // Button 1 is the gallery; the app starts a chooser whose wrapped EXTRA_INTENT is the real
        // GET_CONTENT request.
        photoButton(screen, 1).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A content URI of the kind a gallery returns; the shadow content resolver answers it with
        // the PNG bytes registered next.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // picture(800, 1000) is portrait: side 800, red from y=100 to y=900, with blue bands of
        // 100 pixels above and below.
        byte[] png = picture(800, 1000);
        // The supplier builds a new stream for each open, so the app may read the image more than
        // once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        // The result is delivered for the chooser intent itself, since that is what was started
        // for a result.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Two photos are expected: the camera one and the gallery one.
        waitFor("both photos in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        List<ParseObject> photos = photosOf(user);
        assertEquals(2, photos.size());
        for (ParseObject photo : photos) {
            byte[] bytes = photo.getParseFile("file").getData();
            Bitmap uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Whatever the source, landscape 1200x800 or portrait 800x1000, the upload is a
            // 640x640 square.
            assertEquals(640, uploaded.getWidth());
            assertEquals(640, uploaded.getHeight());
            // The pictures' edges are blue, their centres red: the crop keeps the centre.
            assertEquals(Color.RED, uploaded.getPixel(0, 0));
        }
        // photosOf orders by createdAt, so index 0 is the camera photo taken first.
        ParseObject first = photos.get(0);
        // The first uploaded photo becomes the profile photo, and only it carries the mark in the
        // grid.
        assertEquals(first.getObjectId(), profilePhotoOf(user));
        assertEquals(Arrays.asList(first.getObjectId()), markedPhotos(grid));
    }

    @Test
    public void photoCanBecomeTheProfilePhotoOrBeDeletedButTheProfilePhotoCannot() throws Exception {
        // This test builds PhotosActivity directly, without EditProfile, since it needs no row
        // navigation.
        ParseUser user = signUp("photoedit");
        PhotosActivity screen = Robolectric.setupActivity(PhotosActivity.class);
        final GridView grid = (GridView) screen.findViewById(R.id.photos_gridview_signup);
        // takePhoto's second argument is the expected grid count after the shot, not a number of
        // shots: 1, then 2.
        takePhoto(screen, 1);
        takePhoto(screen, 2);
        List<ParseObject> photos = photosOf(user);
        String first = photos.get(0).getObjectId();
        String second = photos.get(1).getObjectId();

        // The first photo is the profile photo, so clicking it only shows a banner.
        photoCell(grid, first).performClick();
        assertEquals("Change Photo: First change profile photo", banner(screen));

        // Clicking any other photo opens an alert; the positive button makes it the profile photo.
        photoCell(grid, second).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The change is written asynchronously, so the test polls the stored user until it points
        // at the second photo.
        waitFor("the second photo as profile photo", () -> second.equals(profilePhotoOf(user)));
        assertEquals(Arrays.asList(second), markedPhotos(grid));

        // The first photo is no longer the profile photo, so it can now be deleted through the
        // negative button.
        photoCell(grid, first).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("one photo left", () -> grid.getAdapter().getCount() == 1);
        assertEquals(1, photosOf(user).size());
        // The remaining stored photo is the current profile photo.
        assertEquals(second, photosOf(user).get(0).getObjectId());
    }

    /** Without a connection the photos screen cannot load, and stops its spinner. */
    @Test
    public void photosScreenThatCannotLoadStopsTheSpinner() throws Exception {
        signUp("unloaded");
        // offline is inherited from AppTest and is switched on before the screen starts loading.
        offline(true);
        PhotosActivity screen = Robolectric.setupActivity(PhotosActivity.class);
        // The check is that the spinner stops being shown even though loading failed.
        waitFor("the spinner to stop", () -> !screen.findViewById(R.id.progressbar).isShown());
    }

    /** The wizard resumed at its photos step hands the camera's upload to that step. */
    @Test
    public void wizardResumedAtPhotosTakesAPhotoAndMovesOn() throws Exception {
        // giveBasicInfo is inherited from AppTest; with basic info already saved, the wizard
        // resumes after its first step.
        giveBasicInfo(signUp("wizard"), "Wiz");
        SignUpActivity wizard = Robolectric.setupActivity(SignUpActivity.class);
        // The no-photos notice belongs to the photos step, so seeing it shows the wizard resumed
        // there.
        waitFor("the photos step", () -> wizard.findViewById(R.id.photos_exclamation_rl).isShown());
        // takePhoto works on the wizard activity itself, because the camera result comes back to
        // the activity and not to a fragment.
        takePhoto(wizard, 1);
        // Forward is allowed once a photo exists; idling runs the fragment transaction it posts.
        shadowOf(wizard).clickMenuItem(R.id.menu_signup_forward);
        shadowOf(Looper.getMainLooper()).idle();
        // The next step after photos in main_content is the quiz.
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof QuizFragment);
    }

    // quiz

    @Test
    public void quizAnswersAreStored() throws Exception {
        ParseUser user = signUp("quiz");
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class).setup();
        QuizActivity screen = open(edit, R.id.edit_profile_quiz_ll, QuizActivity.class);
        // answerQuiz taps one side of each of the 20 questions, so a complete set is saved.
        answerQuiz(screen, 20);
        saveAndWaitForClose(screen);

        JSONObject answers = stored(user).getJSONObject("quizAnswers");
        // One entry per question is stored under its key in the quizAnswers object.
        assertEquals(20, answers.length());
        // Even-indexed questions get the left toggle and odd ones the right, and the stored values
        // are 0 or 1 accordingly; these three keys are checked as samples.
        assertEquals(0, answers.getInt("cat_dog"));
        assertEquals(1, answers.getInt("bird"));
        assertEquals(1, answers.getInt("my_life"));
    }

    @Test
    public void quizWithAnAnswerMissingShowsTheReminder() throws Exception {
        ParseUser user = signUp("quizhalf");
        // isEditable=true opens the quiz for answering without coming from EditProfile.
        QuizActivity screen = Robolectric.buildActivity(QuizActivity.class,
                new Intent().putExtra("isEditable", true)).setup().get();
        // Only 19 of the 20 questions are answered, so the save is refused.
        answerQuiz(screen, 19);
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertEquals("Let other people know you: It's not so long and you'll have things to talk about.",
                banner(screen));
        assertFalse(screen.isFinishing());
        // Nothing is stored while the quiz is incomplete.
        assertNull(stored(user).get("quizAnswers"));
    }

    @Test
    public void quizSavedBeforeTheUserIsInShowsTheReminder() throws Exception {
        signUp("quizearly");
        // The screen is resumed but not yet visible, and the save is clicked in that state.
        ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class,
                new Intent().putExtra("isEditable", true)).create().start().resume();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_save);
        // visible() attaches the window afterwards, and then the banner from that early save is
        // read.
        controller.visible();
        assertEquals("Let other people know you: It's not so long and you'll have things to talk about.",
                banner(controller.get()));
        assertFalse(controller.get().isFinishing());
    }

    // badges

    @Test
    public void sixBadgesAreSaved() throws Exception {
        ParseUser user = signUp("badges");
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class).setup();
        GlossaryActivity screen = open(edit, R.id.edit_profile_glossary_ll, GlossaryActivity.class);
        // The glossary catalogue holds 10 badges, listed by title below in the order the adapter
        // gives them.
        GridView grid = loadedGrid(screen, 10);
        assertEquals(Arrays.asList("Adventurer", "Bookworm", "Coffee Lover", "Dancer", "Foodie", "Gamer",
                "Globetrotter", "Hiker", "Night Owl", "Pet Person"), titles(grid));
        // pick returns the objectIds of the tapped items, to be compared with the stored slots.
        Set<String> picked = pick(grid, 0, 2, 3, 5, 7, 9);
        saveAndWaitForClose(screen);
        // badge_1 to badge_6 hold exactly the six picked ids, compared as a set so slot order does
        // not matter.
        assertEquals(picked, slots(stored(user), "badge_%d"));
    }

    @Test
    public void badgesMustBeExactlySix() throws Exception {
        ParseUser user = signUp("badges7");
        GlossaryActivity screen = Robolectric.setupActivity(GlossaryActivity.class);
        GridView grid = loadedGrid(screen, 10);
        // Six badges are picked, and the seventh tap, at position 6, is refused with a banner.
        pick(grid, 0, 1, 2, 3, 4, 5);
        grid.performItemClick(null, 6, 6);
        assertEquals("No more than 6: Please pick exactly 6 badges that describe you the best.", banner(screen));

        // Tapping position 5 again unpicks it, which leaves five picked, so the save is refused
        // with the "Exactly 6" banner.
        pick(grid, 5);
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertEquals("Exactly 6: Please pick exactly 6 badges that describe you the best.", banner(screen));
        assertFalse(screen.isFinishing());
        // A refused save writes no badge slots.
        assertTrue(slots(stored(user), "badge_%d").isEmpty());
    }

    // movies and TV shows

    @Test
    public void moviesAndTvShowsAreSaved() throws Exception {
        ParseUser user = signUp("movies");
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class).setup();
        MoviesActivity movies = open(edit, R.id.edit_profile_movies_ll, MoviesActivity.class);
        // Both catalogues hold 9 items; their first titles tell the movie grid apart from the TV
        // show grid.
        GridView grid = loadedGrid(movies, 9);
        assertEquals("A Quiet Harbour", titles(grid).get(0));
        Set<String> pickedMovies = pick(grid, 1, 4);
        saveAndWaitForClose(movies);

        edit.resume();
        // The same EditProfile opens the TV shows row after being resumed.
        TVShowsActivity shows = open(edit, R.id.edit_profile_tv_shows_ll, TVShowsActivity.class);
        grid = loadedGrid(shows, 9);
        assertEquals("Back Office", titles(grid).get(0));
        // A single pick is enough here; the movie and TV show screens accept fewer than six.
        Set<String> pickedShows = pick(grid, 8);
        saveAndWaitForClose(shows);

        ParseUser stored = stored(user);
        // Movies and shows go to separate slot keys, movie_N and tvShow_N.
        assertEquals(pickedMovies, slots(stored, "movie_%d"));
        assertEquals(pickedShows, slots(stored, "tvShow_%d"));
    }

    @Test
    public void moviesAndTvShowsTakeUpToSixAndFewerClearTheRest() throws Exception {
        ParseUser user = signUp("movies7");
        // The same limits are checked for both screens, with key holding the slot pattern of each.
        for (Class<? extends DateForDateFragmentActivity> type : Arrays.asList(MoviesActivity.class, TVShowsActivity.class)) {
            String key = type == MoviesActivity.class ? "movie_%d" : "tvShow_%d";
            DateForDateFragmentActivity screen = Robolectric.setupActivity(type);
            GridView grid = loadedGrid(screen, 9);
            // Six picks are the maximum; the seventh tap is refused, but the save still succeeds
            // with six.
            pick(grid, 0, 1, 2, 3, 4, 5);
            grid.performItemClick(null, 6, 6);
            assertTrue(banner(screen).startsWith("No more than 6: "));
            saveAndWaitForClose(screen);
            assertEquals(6, slots(stored(user), key).size());

            // A new screen opens with the six saved items already picked.
            screen = Robolectric.setupActivity(type);
            grid = loadedGrid(screen, 9);
            // Tapping 0, 2, 3 and 5 unpicks them, which leaves positions 1 and 4 of the six saved.
            pick(grid, 0, 2, 3, 5);
            saveAndWaitForClose(screen);
            ParseUser stored = stored(user);
            // Only those two ids stay in the slots.
            assertEquals(new HashSet<>(Arrays.asList(id(grid, 1), id(grid, 4))), slots(stored, key));
            // Saving two items clears slot 3 and later slots, so no stale ids from the earlier six
            // remain.
            assertFalse(stored.has(String.format(key, 3)));
        }
    }

    // music

    @Test
    public void musicIsSearchedAndSaved() throws Exception {
        ParseUser user = signUp("music");
        ActivityController<EditProfile> edit = Robolectric.buildActivity(EditProfile.class).setup();
        MusicActivity screen = open(edit, R.id.edit_profile_music_ll, MusicActivity.class);
        // search types "harb" and returns the artist names the dropdown offers.
        assertEquals(Arrays.asList("Blue Harbour", "Harbour Strings"), search(screen, "harb"));
        // pickArtist picks from the dropdown that search just opened, so it must follow a search.
        pickArtist(0);
        saveAndWaitForClose(screen);

        // Artists are stored as a JSON array under music.artists, each entry with artistName and
        // posterURL.
        JSONArray artists = stored(user).getJSONObject("music").getJSONArray("artists");
        assertEquals(1, artists.length());
        assertEquals("Blue Harbour", artists.getJSONObject(0).getString("artistName"));
        assertEquals("http://localhost:1338/images/artist.png", artists.getJSONObject(0).getString("posterURL"));
    }

    @Test
    public void musicTakesUpToSixArtists() throws Exception {
        ParseUser user = signUp("music7");
        // windowFocusChanged(true) gives the window focus, which the search dropdown needs in
        // order to show.
        MusicActivity screen = Robolectric.buildActivity(MusicActivity.class).setup().windowFocusChanged(true).get();
        // The picked artists appear in a grid that reuses the badges_grid id.
        GridView grid = (GridView) screen.findViewById(R.id.badges_grid);
        // Each of the seven rounds searches "e" and picks the i-th offer, so each round picks a
        // different artist.
        for (int i = 0; i < 7; i++) {
            search(screen, "e");
            pickArtist(i);
        }
        assertEquals("No more than 6: Please pick upto 6 artists that you love listening to.", banner(screen));
        // The seventh pick is refused, so the grid keeps six.
        assertEquals(6, grid.getAdapter().getCount());
        saveAndWaitForClose(screen);
        assertEquals(6, stored(user).getJSONObject("music").getJSONArray("artists").length());
    }

    // shout

    @Test
    public void shoutIsPostedFromTheOwnProfile() throws Exception {
        ParseUser user = signUp("shout");
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        // The name field filling in shows that the own profile has loaded, and only then is the
        // shout menu used.
        waitFor("the profile", () -> text(profile.get(), R.id.profile_photo_name_tv).length() > 0);
        shadowOf(profile.get()).clickMenuItem(R.id.menu_profile_shout);
        Intent next = shadowOf(profile.get()).getNextStartedActivity();
        // The shout item must open EditShout, which is then built from that same intent.
        assertEquals(EditShout.class.getName(), next.getComponent().getClassName());
        // The profile is paused, as it is when EditShout starts in front of it.
        profile.pause();
        EditShout screen = Robolectric.buildActivity(EditShout.class, next).setup().get();
        type(screen, R.id.edit_shout, "Out on the fjord today");
        shadowOf(screen).clickMenuItem(R.id.menu_shout_post);
        // EditShout closes after posting, and that marks the shout as stored.
        waitFor("the shout screen to close", screen::isFinishing);
        // shoutsOf lists the stored Shout bodies of this user.
        assertEquals(Arrays.asList("Out on the fjord today"), shoutsOf(user));
    }

    @Test
    public void shoutMustHaveOneTo140Characters() throws Exception {
        ParseUser user = signUp("shout140");
        EditShout screen = Robolectric.setupActivity(EditShout.class);
        // Posting an empty shout is refused.
        shadowOf(screen).clickMenuItem(R.id.menu_shout_post);
        assertEquals("Shout can't be empty: Maybe tell people how's your day", banner(screen));
        // longest holds 140 'a' characters; with one more 'a' appended it becomes 141 and is
        // refused.
        char[] longest = new char[140];
        Arrays.fill(longest, 'a');
        type(screen, R.id.edit_shout, new String(longest) + "a");
        shadowOf(screen).clickMenuItem(R.id.menu_shout_post);
        assertEquals("Shout too long: Please make the shout shorter", banner(screen));
        // Neither refused post stores a shout.
        assertTrue(shoutsOf(user).isEmpty());

        // Exactly 140 characters are accepted, so 140 is the inclusive upper limit.
        type(screen, R.id.edit_shout, new String(longest));
        shadowOf(screen).clickMenuItem(R.id.menu_shout_post);
        waitFor("the shout screen to close", screen::isFinishing);
        assertEquals(Arrays.asList(new String(longest)), shoutsOf(user));
    }

    // edit profile

    @Test
    public void helpAndDeleteAccountWriteToSupport() throws Exception {
        ParseUser user = signUp("help");
        // The nickname is saved to the backend so the support mail can quote it.
        user.put("nickname", "Helga");
        user.save();
        EditProfile edit = Robolectric.setupActivity(EditProfile.class);
        // Each row pairs a subject suffix with a line the body must contain, in the same order as
        // ids.
        String[][] rows = {{"I need some help", "I need some help with..."},
                {"Delete account request", "I would like to delete my account."}};
        int[] ids = {R.id.edit_profile_need_help_ll, R.id.edit_profile_delete_my_account_ll};
        for (int i = 0; i < ids.length; i++) {
            edit.findViewById(ids[i]).performClick();
            // The row starts a chooser, and the real ACTION_SEND intent is its EXTRA_INTENT.
            Intent mail = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("[Date For Date] " + rows[i][0], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            // The body is also passed as the assertion message, so a failure shows the whole mail
            // text.
            assertTrue(body, body.contains(rows[i][1]) && body.contains("My nickname is: Helga\n")
                    && body.contains("My email in the app is: " + user.getEmail() + "\n"));
        }
        // The account row opens AccountActivity directly, without a mail chooser.
        edit.findViewById(R.id.edit_profile_account_ll).performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    // the profile afterwards

    @Test
    public void ownProfileShowsWhatTheEditScreensSaved() throws Exception {
        signUp("profile");
        // One camera photo makes that photo the profile photo; its red centre is checked at the
        // end.
        takePhoto(Robolectric.setupActivity(PhotosActivity.class), 1);
        Activity screen = Robolectric.setupActivity(GlossaryActivity.class);
        // subList(2, 8) holds the titles at positions 2 to 7, the same six positions picked on the
        // next line.
        List<String> badges = titles(loadedGrid(screen, 10)).subList(2, 8);
        // loadedGrid finds the same grid again, already loaded, so the positions match the titles
        // read.
        pick(loadedGrid(screen, 10), 2, 3, 4, 5, 6, 7);
        saveAndWaitForClose(screen);
        screen = Robolectric.setupActivity(MoviesActivity.class);
        // The movie at position 3 and the TV show at position 5 are each saved alone, so they fill
        // the first tile.
        String movie = titles(loadedGrid(screen, 9)).get(3);
        pick(loadedGrid(screen, 9), 3);
        saveAndWaitForClose(screen);
        screen = Robolectric.setupActivity(TVShowsActivity.class);
        String show = titles(loadedGrid(screen, 9)).get(5);
        pick(loadedGrid(screen, 9), 5);
        saveAndWaitForClose(screen);
        screen = Robolectric.buildActivity(MusicActivity.class).setup().windowFocusChanged(true).get();
        // "owl" is expected to offer "Glass Owls" first, the name checked on the profile below.
        search(screen, "owl");
        pickArtist(0);
        saveAndWaitForClose(screen);

        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        List<String> shownBadges = new ArrayList<>();
        // The profile loads asynchronously, so the whole check is retried until badges, movie and
        // show all match.
        waitFor("the saved items", () -> {
            // shownBadges is cleared on each try, so it never holds text from an earlier try.
            shownBadges.clear();
            for (int id : new int[]{R.id.badge_1, R.id.badge_2, R.id.badge_3, R.id.badge_4, R.id.badge_5, R.id.badge_6}) {
                shownBadges.add(tileText(profile, id, R.id.badge_text));
            }
            // Badges are compared as sets because the profile may order its six tiles differently
            // from the grid.
            return new HashSet<>(badges).equals(new HashSet<>(shownBadges))
                    && movie.equals(tileText(profile, R.id.movie_1, R.id.music_text))
                    && show.equals(tileText(profile, R.id.tv_1, R.id.music_text));
        });
        assertEquals("Glass Owls", tileText(profile, R.id.music_1, R.id.music_text));
        // The music section is shown only once the user has artists saved.
        assertTrue(profile.findViewById(R.id.profile_music_ll).isShown());
        final ImageView photo = (ImageView) profile.findViewById(R.id.profile_photo_iv);
        // A red pixel at (0, 0) shows the profile displays the cropped centre and not the blue
        // edges.
        waitFor("the profile photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);
    }

    // helpers

    private static String tileText(Activity screen, int tile, int text) {
        // The tile is searched first, so the same text id can be used inside each of the six badge
        // tiles.
        return ((TextView) screen.findViewById(tile).findViewById(text)).getText().toString();
    }

    /** Clicks a row of the given screen and starts what it opened, in front; the screen below pauses. */
    private static <T extends Activity> T open(ActivityController<? extends Activity> from, int rowId, Class<T> type) {
        // The click must start exactly one activity, which getNextStartedActivity returns.
        from.get().findViewById(rowId).performClick();
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        // Failing here means the row opened some other screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Pausing from mirrors the real lifecycle; callers resume it before clicking another row.
        from.pause();
        // Building from the started intent keeps its extras; window focus is given for views, such
        // as dropdowns, that need it.
        return Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
    }

    private static void saveAndWaitForClose(Activity screen) throws Exception {
        // The menu click only starts the save; its validation banner or async write follows.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        // A refused save never finishes the screen, so this wait fails in that case.
        waitFor("the screen to save and close", screen::isFinishing);
    }

    private static String text(Activity screen, int id) {
        // Works for EditText too, since EditText extends TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void tap(Activity screen, int... ids) {
        // Clicks run in the given order, which matters for toggles that replace one another.
        for (int id : ids) screen.findViewById(id).performClick();
    }

    private static List<Boolean> checked(Activity screen, int... ids) {
        // The booleans come back in the same order as the ids.
        List<Boolean> result = new ArrayList<>();
        for (int id : ids) {
            result.add(((ToggleButton) screen.findViewById(id)).isChecked());
        }
        return result;
    }

    private static void pickBirthDate(Activity screen, int year, int month, int day) {
        // The picker opens on touch, not on click, hence a synthetic ACTION_DOWN.
        screen.findViewById(R.id.basic_birthday_et).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idling shows the dialog, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as with Calendar.MONTH, which is why callers pass Calendar
        // constants.
        picker.updateDate(year, month, day);
        // Idling after the OK click lets the date set and the field update before the caller reads
        // it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG whose centre square is red and whose two longer ends are blue. */
    private static byte[] picture(int width, int height) {
        // ARGB_8888 keeps the exact RED and BLUE values through PNG, so pixel checks compare exact
        // colours.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // side is the shorter edge; for 1200x800 it is 800, and the red square runs from x=200 to
        // x=1000 over the full height.
        int side = Math.min(width, height);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The square is centred, so the blue only fills the two ends along the longer edge.
        canvas.drawRect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless; the quality value 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** "Take a photo" or "From gallery" in the photos screen's header. */
    private static View photoButton(Activity screen, int index) {
        // The two buttons are children of the header's first child: 0 is the camera, 1 the
        // gallery.
        ViewGroup header = (ViewGroup) screen.findViewById(R.id.photos_my_header_ll);
        return ((LinearLayout) header.getChildAt(0)).getChildAt(index);
    }

    /**
     * The device's media provider, as far as starting the camera needs it: for an app targeting API
     * 22, Android has the camera's file:// output scanned into the media store first (scan_file,
     * the path as argument); this answers with the same file.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * The provider keeps no data; the CRUD methods return null or 0 and are not used by these
         * tests.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Takes a picture with the camera, which writes it where it was asked to; waits for it in the grid. */
    private static void takePhoto(Activity screen, int count) throws Exception {
        // The provider is registered on each call under the media store authority, before the
        // camera starts.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        photoButton(screen, 0).performClick();
        // The camera intent carries EXTRA_OUTPUT, the file the app expects the picture in.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The output folder may not exist in the test file system, so it is created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1200x800 is landscape, so the crop has to cut blue from the left and right.
            out.write(picture(1200, 800));
        }
        // A camera writing to EXTRA_OUTPUT returns no data, so the result intent is null.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        final GridView grid = (GridView) screen.findViewById(R.id.photos_gridview_signup);
        // count is the total the grid must reach after this shot, not the number of photos taken.
        waitFor("the photo in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
    }

    private static List<ParseObject> photosOf(ParseUser user) throws Exception {
        // Ascending createdAt puts the earliest upload at index 0.
        return ParseQuery.getQuery("Photo").whereEqualTo("user", user).orderByAscending("createdAt").find();
    }

    private static ParseUser stored(ParseUser user) throws Exception {
        // get() fetches a fresh copy by objectId, so fields saved by the screens are visible here.
        return ParseUser.getQuery().get(user.getObjectId());
    }

    private static String profilePhotoOf(ParseUser user) throws Exception {
        // The stored profilePhoto pointer's objectId is compared with a Photo's objectId.
        return stored(user).getParseObject("profilePhoto").getObjectId();
    }

    private static View photoCell(GridView grid, String photoId) {
        // Cells are matched by objectId and not by position, since the grid's order can change
        // after edits.
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ParseObject) adapter.getItem(i)).getObjectId().equals(photoId)) {
                // getView with a null convertView builds a new cell whose click listener is the
                // adapter's.
                return adapter.getView(i, null, grid);
            }
        }
        // Failing with the id makes a missing photo clear in the test output.
        throw new AssertionError("no cell for " + photoId);
    }

    /** Ids of the grid's photos that carry the profile-photo mark. */
    private static List<String> markedPhotos(GridView grid) {
        List<String> result = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A cell counts as marked when its selected icon is VISIBLE, not merely not GONE.
            if (adapter.getView(i, null, grid).findViewById(R.id.photo_selected_iv).getVisibility() == View.VISIBLE) {
                result.add(((ParseObject) adapter.getItem(i)).getObjectId());
            }
        }
        return result;
    }

    private static void answerQuiz(Activity screen, int count) throws Exception {
        final ViewGroup area = (ViewGroup) screen.findViewById(R.id.quiz_area);
        // Answering waits until all 20 questions are in the area, even when fewer are answered.
        waitFor("the questions", () -> area.getChildCount() == 20);
        for (int i = 0; i < count; i++) {
            // Even questions take the left toggle and odd ones the right; for count 19 the last
            // question stays unanswered.
            area.getChildAt(i).findViewById(i % 2 == 0 ? R.id.left_tb : R.id.right_tb).performClick();
        }
    }

    private static GridView loadedGrid(Activity screen, int count) throws Exception {
        // The badges, movies and TV shows screens all use this badges_grid id.
        final GridView grid = (GridView) screen.findViewById(R.id.badges_grid);
        // An exact count avoids reading a grid that is only partly loaded.
        waitFor("the catalogue", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    private static List<String> titles(GridView grid) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each item is a ParseObject whose "title" is the text shown in its cell.
            result.add(((ParseObject) grid.getAdapter().getItem(i)).getString("title"));
        }
        return result;
    }

    private static String id(GridView grid, int position) {
        // Reading the item after a tap works because a pick changes selection, not the adapter's
        // order.
        return ((ParseObject) grid.getAdapter().getItem(position)).getObjectId();
    }

    /** Taps the grid's items; returns their ids. */
    private static Set<String> pick(GridView grid, int... positions) {
        Set<String> ids = new HashSet<>();
        for (int position : positions) {
            // null as the view is enough, because the screens react to the position and id.
            grid.performItemClick(null, position, position);
            // The id is read after the tap and added even when the tap unpicks or is refused.
            ids.add(id(grid, position));
        }
        return ids;
    }

    /** Ids held in the user's slots 1..6 of the given key. */
    private static Set<String> slots(ParseUser user, String key) {
        Set<String> ids = new HashSet<>();
        // Slots run from 1 to 6; key is formatted with the index, so "movie_%d" gives movie_1 to
        // movie_6.
        for (int i = 1; i <= 6; i++) {
            ParseObject item = user.getParseObject(String.format(key, i));
            // Empty or cleared slots are skipped, so fewer than six picks give a smaller set.
            if (item != null) {
                ids.add(item.getObjectId());
            }
        }
        return ids;
    }

    /** Types into the artist search and returns the names offered once the stand-in answers. */
    private static List<String> search(Activity screen, String text) throws Exception {
        final AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(R.id.music_search_et);
        // AutoCompleteTextView shows its dropdown only while focused, so focus comes before the
        // text.
        field.requestFocus();
        field.setText(text);
        // The dropdown showing means the search has answered and the adapter holds its results.
        waitFor("artists for " + text, field::isPopupShowing);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            // Each offer's toString() is taken as its shown name.
            names.add(field.getAdapter().getItem(i).toString());
        }
        return names;
    }

    private static void pickArtist(int position) {
        // The dropdown of the last search is the latest ListPopupWindow the application knows of.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // A real row view is built and passed, since the dropdown's click handling uses the
        // clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> shoutsOf(ParseUser user) throws Exception {
        List<String> bodies = new ArrayList<>();
        // Shouts are queried by user with no ordering, which is enough for the single-shout checks
        // here.
        for (ParseObject shout : ParseQuery.getQuery("Shout").whereEqualTo("user", user).find()) {
            bodies.add(shout.getString("body"));
        }
        return bodies;
    }
}
