/*
 * Base activity that the app's screens extend. In onCreate it builds a portrait layout with a
 * drawer locked closed, a custom action-bar title, a progress bar and a hidden dialog fragment,
 * then places the subclass's main fragment in the content area. It runs Facebook login through
 * Parse: returning users whose sign-up is finished go to the main screen, and all others get their
 * profile fields and picture copied and continue in sign-up. Photo capture and gallery picks start
 * other activities for a result; onActivityResult hands the image to CropUtils, and the cropped
 * file is saved as a Parse "Photo" object by uploadPhoto. The activity listens on EventBus only
 * between onResume and onPause, and sticky UI events there show or hide the dialog, set the title
 * or finish the activity.
 */
package com.rallatix.datefordate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.fragments.BasicInfoFragment;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.DatePickerFragment;
import com.rallatix.datefordate.fragments.HiddenDialogFragment;
import com.rallatix.datefordate.util.CropUtils;
import com.rallatix.datefordate.util.IOUtils;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.OkDialogBox;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base: each subclass must supply getMainFragment and may override
 * getUploadCompletedCallback and prepareActionBarAndDialog.
 */
public abstract class DateForDateFragmentActivity extends
        AppCompatActivity {
    /**
     * Dialog id handled by onCreateDialog.
     */
    private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
    private static final int ACTION_REQUEST_CAMERA = 98;
    private static final int ACTION_REQUEST_GALLERY = 99;
    /**
     * Checked only in the canceled branch of onActivityResult, where it discards the file at
     * mOutputFilePath.
     */
    private static final int ACTION_REQUEST_FEATHER = 100;
    private static final String API_KEY = "xxxxx";
    private static final String FOLDER_NAME = "aviary";
    public static final String LOG_TAG = "aviary-launcher";
    private static final String TAG = LogUtils.makeLogTag(DateForDateFragmentActivity.class);
    /**
     * Created in onCreate and flushed in onDestroy; login and photo code pass it to
     * ParseUserHelper or use it to track button presses.
     */
    protected MixpanelAPI mMixpanelAPI;

    private String mSessionId;
    private File mGalleryFolder;
    /**
     * Set by selectPhoto just before each capture or gallery pick, then given to CropUtils as the
     * output name for the cropped image.
     */
    private String mContactPicturePath;
    /**
     * Looked up by prepareActionBarAndDialog; while it is null, showDialog and hideDialog do
     * nothing.
     */
    protected HiddenDialogFragment dialog = null;

    private ImageView mIcon;
    private TextView mActionBarTitleTextView;
    /**
     * Milliseconds an auto-hiding dialog stays up before hideDialog runs.
     */
    private static final int DIALOG_AUTO_HIDE_TIMEOUT = 3000;
    protected DrawerLayout mDrawerLayout;

    MaterialProgressBar mProgressBar;

    /**
     * Cleared by loadAsync.
     */
    Uri mImageUri;
    /**
     * File that loadAsync uploads; on a canceled editor result it is deleted and set back to null.
     */
    String mOutputFilePath;
    /**
     * Two thirds of the screen size, worked out in onCreate.
     */
    int imageWidth, imageHeight;

    /**
     * Called once in onCreate; returning null leaves the content area empty, because
     * replaceMainFragment skips null.
     */
    protected abstract D4DFragment getMainFragment();

    /**
     * Subclasses return the listener run after an upload succeeds; loadAsync passes it on, and
     * onActivityResult calls it on PhotosActivity and SignUpActivity.
     */
    protected OnPhotoUploadCompleted getUploadCompletedCallback() {
        return null;
    }

    public String getContactPicturePath() {
        return mContactPicturePath;
    }


    public MixpanelAPI getMixpanelAPI() {
        return mMixpanelAPI;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports an app activation to Facebook's event logger each time the activity comes to the
        // foreground.
        AppEventsLogger.activateApp(getApplication());
        // registerSticky also delivers sticky events posted while the activity was paused; each
        // handler below removes its event so it is not delivered again on the next resume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means events posted while the activity is in the background wait, as
        // sticky events, until the next onResume.
        EventBus.getDefault().unregister(this);
    }

    public void showProfile(String objectId) {
        // The profile screen receives the object id under the "userId" extra.
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("userId", objectId);
        startActivity(i);
    }

    public void showIndicatorInActionbAR(boolean isChatIcon) {
        // Picks the menu icon with the note mark when isChatIcon is true, and the plain menu icon
        // otherwise.
        if (isChatIcon) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_note_24dp);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
    }


    public void FBLogin(View view) {
        // Progress stays visible until one of the login outcomes below hides it or the activity is
        // finished.
        showProgress();
        // Parse logs in through Facebook with read permissions for email and public profile; the
        // callback handles four cases in turn.
        List<String> permissions = Arrays.asList("email", "public_profile");
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException err) {
                // Login failed: stop progress, log the error and tell the user to retry.
                if (err != null) {
                    hideProgress();
                    LogUtils.LOGE(TAG, "FBLogin:", err);
                    OkDialogBox.show(DateForDateFragmentActivity.this,"Facebook error",
                            "There was an error connecting to Facebook. " +
                                    "Try again in a second.");
                } else if (user == null) {
                    // No user and no error: only the progress bar is stopped.
                    hideProgress();
                } else if (!user.isNew() && ParseUserHelper.isSignUpFinished(user)) {
                    // Existing user whose sign-up is finished: record the login, open the main
                    // screen and close this activity, plus the Welcome activity if it is still
                    // open.
                    ParseUserHelper.didLogInUser(user, mMixpanelAPI);
                    Intent intent = new Intent(DateForDateFragmentActivity.this, MainFragmentActivity.class);
                    startActivity(intent);
                    finish();
                    hideProgress();
                    if (Welcome.welcomeActivity != null && !Welcome.welcomeActivity.isFinishing()) {
                        Welcome.welcomeActivity.finish();
                    }
                } else {
                    // New user, or sign-up not finished: fetch the Facebook "me" record with the
                    // fields set in the parameters below, then fill in the current Parse user.
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object,
                                                        GraphResponse response) {
                                    final ParseUser currentUser = ParseUser.getCurrentUser();

                                    // Each field is read in its own try block, so a missing key,
                                    // which makes getString throw JSONException, skips only that
                                    // field.
                                    try {
                                        // A non-empty email becomes both the email and the
                                        // username.
                                        String email = object.getString("email");
                                        if (!TextUtils.isEmpty(email)) {
                                            currentUser.setEmail(email);
                                            currentUser.setUsername(email);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        String first_name = object.getString("first_name");
                                        if (!TextUtils.isEmpty(first_name)) {
                                            currentUser.put("nickname", first_name);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Only the first letter is upper-cased, e.g. "female"
                                        // becomes "Female"; the rest is kept as sent.
                                        String gender = object.getString("gender");
                                        if (!TextUtils.isEmpty(gender)) {
                                            String firstLetter = Character.toString(gender.charAt(0));
                                            firstLetter = firstLetter.toUpperCase();
                                            String afterFirst = gender.substring(1);
                                            gender = firstLetter + afterFirst;
                                            currentUser.put("gender", gender);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The large profile picture URL is built from the Facebook
                                        // id and downloaded to datefordate/profile.jpg under
                                        // external storage.
                                        String id = object.getString("id");
                                        String url = "http://graph.facebook.com/" + id +
                                                "/picture?type=large";
                                        File file = Environment.getExternalStorageDirectory();
                                        File target = new File(file, "datefordate/profile.jpg");
                                        AQuery aq = new AQuery(getApplicationContext());
                                        aq.download(url, target, new AjaxCallback<File>() {
                                            public void callback(String url, File file,
                                                                 AjaxStatus status) {
                                                // A downloaded file is uploaded silently, so no
                                                // progress dialog is shown, with a listener that
                                                // does nothing.
                                                if (file != null) {
                                                    uploadPhoto(file.getAbsolutePath(), new OnPhotoUploadCompleted() {
                                                        @Override
                                                        public void uploadCompleted() {
                                                        }
                                                    }, true);
                                                }
                                                // Runs in the download callback whether or not a
                                                // file arrived.
                                                ParseUserHelper.didCreateAccount(currentUser, mMixpanelAPI);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Navigation runs as soon as the download has started and does
                                    // not wait for it: a SignUpActivity moves to its next step,
                                    // while any other activity opens SignUpActivity and finishes.
                                    if (DateForDateFragmentActivity.this instanceof SignUpActivity) {
                                        SignUpActivity activity = (SignUpActivity) DateForDateFragmentActivity.this;
                                        activity.goForward();
                                    } else {
                                        Intent intent = new Intent(DateForDateFragmentActivity.this, SignUpActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // The keys read in onCompleted come from this field list; it must be set
                    // before executeAsync.
                    parameters.putString("fields", "id,first_name,link,email,gender");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        });
    }

    public void showDatePickerDialog(View v, BasicInfoFragment fragment, Date birthday) {
        // The picker gets the clicked view's id, the fragment that owns the field, and the date it
        // starts on.
        DialogFragment newFragment = new DatePickerFragment(this, v.getId(), fragment, birthday);
        // Shown as the fragment's child, so a picker the framework recreates hands its date to it.
        newFragment.show(fragment.getChildFragmentManager(), "datePicker");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already non-null for anything that call triggers.
        mMixpanelAPI = MixpanelAPI.getInstance(getApplicationContext(),
                "YOUR_MIXPANEL_TOKEN");
        super.onCreate(savedInstanceState);
        // Locked to portrait, so the screen metrics used for imageWidth and imageHeight below are
        // portrait values.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_with_notification);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed here; subclasses reach the drawer through mDrawerLayout.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The home button shows the menu icon, and the default title is hidden in favour of the
        // inflated titleview, whose text setActionBarTitle changes later.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.titleview, null);

        mIcon = (ImageView) findViewById(android.R.id.home);
        mActionBarTitleTextView = (TextView) v
                .findViewById(R.id.title);
        mActionBarTitleTextView.setText(getTitle());

        getSupportActionBar().setCustomView(v);

        // The layout may lack this view, which is why showActionBarProgress checks for null.
        mProgressBar = (MaterialProgressBar) findViewById(R.id.progressbar);


        // Must follow setContentView, because it looks up a fragment in the inflated layout, and
        // it runs before the main fragment is placed.
        prepareActionBarAndDialog();
        replaceMainFragment(getMainFragment());

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // E.g. a 1080 by 1920 screen gives 720 by 1280.
        imageWidth = (int) ((float) displaymetrics.widthPixels / 1.5);
        imageHeight = (int) ((float) displaymetrics.heightPixels / 1.5);

        // Folder from createFolders, used by getNextFileName.
        mGalleryFolder = createFolders();

    }

    @Override
    protected void onDestroy() {
        // Sends queued analytics events before the activity goes away.
        mMixpanelAPI.flush();
        super.onDestroy();
        mOutputFilePath = null;
    }

    public void showActionBarProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    protected void finishAllActivities() {
        // Finishes this activity and the ones below it in the task that share its affinity.
        finishAffinity();
    }

    public void setActionBarTitle(String title) {
        mActionBarTitleTextView.setText(title);
    }

    public void setLeftIcon(boolean menu) {
        if (menu) {
            // In menu mode the icon has the note mark when ParseApplication.sCounter plus the chat
            // manager's counter is above zero, e.g. 0 + 2; only the plain menu and back icons get
            // the colour filter.
            getSupportActionBar().setHomeAsUpIndicator(
                    ((ParseApplication.sCounter
                            + ParseApplication.getInstance().getChatsManager().mChatCounter > 0) ?
                            getResources().getDrawable(R.drawable.ic_menu_black_note_24dp):
                            D4DFragment.applyColorFilter(getResources().getDrawable(R.drawable.ic_menu_black_24dp))));
        } else {
            getSupportActionBar().setHomeAsUpIndicator(
                    D4DFragment.applyColorFilter(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp)));
        }

    }

    /**
     * Replaces whatever is in main_content; a plain commit throws IllegalStateException if called
     * after the state has been saved.
     */
    protected void replaceMainFragment(final D4DFragment newFragment) {
        if (newFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_content, newFragment);
            fragmentTransaction.commit();
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {

    }

    public void showDialog(String title, String message, int icon,
                           boolean autoHide) {
        // Same as the full version with no event to post on click.
        showDialog(title, message, icon, null, autoHide);
    }

    /**
     * Only works when the hidden dialog fragment was found. Clicking the dialog hides it and posts
     * a new instance of eventClassToCall, which needs a public no-argument constructor; if it
     * cannot be built, the exception is only printed.
     */
    public void showDialog(String title, String message, int icon,
                           final Class eventClassToCall, boolean autoHide) {
        if (dialog != null) {
            dialog.displayMessage(title, message, icon);
            dialog.showDialog(true);
            dialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.showDialog(false);
                    try {
                        if (eventClassToCall != null) {
                            EventBus.getDefault().post(eventClassToCall.newInstance());
                        }
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
            if (autoHide) {
                // The delayed hide is posted on the fragment's view, so that view must exist; a
                // hide posted by an earlier call still fires after its delay.
                dialog.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                    }
                }, DIALOG_AUTO_HIDE_TIMEOUT);
            }
        }
    }

    public void hideDialog() {
        if (dialog != null) {
            dialog.showDialog(false);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both buttons become sticky events, so a subscriber that registers later still receives
        // them; returning true marks the item as handled.
        switch (item.getItemId()) {

            case android.R.id.home:
                EventBus.getDefault().postSticky(new Events.UpArrowClickedEvent());
                return true;
            case R.id.menu_signup_forward:
                EventBus.getDefault().postSticky(new Events.OnForwardClicked());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onEventMainThread(Events.FinishActivityStickyUiEvent event) {
        // Removing the sticky event first keeps it from being delivered again when the activity
        // re-registers in onResume.
        EventBus.getDefault().removeStickyEvent(event);
        finish();
    }

    protected void prepareActionBarAndDialog() {
        // Subclasses may override to look up their own dialog; the cast assumes the fragment found
        // is a HiddenDialogFragment.
        dialog = (HiddenDialogFragment) getSupportFragmentManager()
                .findFragmentById(R.id.hidden_dialog_fragment);
    }

    /**
     * Needs a logged-in current user, whose object id links the new "Photo" object. The file's
     * bytes are read, wrapped in a ParseFile and saved in the background; if reading fails, an
     * error dialog is shown and nothing is saved.
     */
    public void uploadPhoto(final String path, final OnPhotoUploadCompleted photoUploadCompleted, final boolean silent) {
        ParseObject clipPhoto = ParseObject.create("Photo");
        clipPhoto.put("user", ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
        try {
            byte[] bytes = IOUtils.readFile(path);
            ParseFile file = new ParseFile(bytes);
            clipPhoto.put("file", file);
            if (!silent) {
                // The notice hides itself after three seconds, and the save callback also hides
                // it.
                showDialog("Uploading photo", "We're uploading the photo. This should only take a second", R.drawable.notification_infoicon, true);
            }
            clipPhoto.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    // Called for silent uploads too, so it can hide a dialog shown for something
                    // else.
                    hideDialog();
                    if (e != null) {
                        // A dialog is shown only when ParseErrorHandler reports it did not handle
                        // the error.
                        if (!ParseErrorHandler.handleParseError(getApplicationContext(), TAG, e)) {
                            showDialog("Error uploading", "Please try again in few minutes", R.drawable.notification_negicon, true);
                        }
                    } else {
                        // Runs on the main thread through Parse's callback, only when the save
                        // succeeded.
                        photoUploadCompleted.uploadCompleted();
                    }
                }
            });
        } catch (IOException e) {
            showDialog("Error opening file", "Something went wrong", R.drawable.notification_negicon, true);
        }

    }

    public void takeAPhoto(View view) {
        // Logs the button press, generates a new output name through selectPhoto, and stores the
        // capture URI in CropUtils' static field for the crop step to find.
        mMixpanelAPI.track("Photos  - take a photo pressed", null);
        selectPhoto("");
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        CropUtils.mImageCaptureUri = Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), "tmp_avatar_"
                + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        intent.putExtra("ACTIVITY_CALL_MODE_PHOTO_CHANGE", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                CropUtils.mImageCaptureUri);
        try {
            intent.putExtra("return-data", true);
            // Request code 1 is among the codes onActivityResult sends to cropping; if no camera
            // app exists, the exception is only printed.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void selectPhotoFromGallery(View view) {
        // Request code 3 is sent on to cropping by onActivityResult, like the camera's code 1.
        mMixpanelAPI.track("Photos  - add from library pressed", null);
        selectPhoto("");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Complete action using"), 3);
    }

    /**
     * A null or empty name makes a fresh "image_" plus current milliseconds plus ".png", so each
     * capture gets a distinct name.
     */
    public void selectPhoto(String filename) {
        if (TextUtils.isEmpty(filename)) {
            mContactPicturePath = "image_"
                    + System.currentTimeMillis() + ".png";
        } else {
            mContactPicturePath = filename;
        }
    }


    /**
     * Shows the dialog described by the event, including its click event and auto-hide flag.
     */
    public void onEventMainThread(Events.ShowDialogStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        showDialog(event.mTitle, event.mMessage,
                event.mResourceId, event.mCallbackEventClass, event.mAutoHide);
    }

    public void onEventMainThread(Events.HideDialogStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        hideDialog();
    }

    public void onEventMainThread(Events.SetABTitleStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        setActionBarTitle(event.mTitle);
    }


    /**
     * Up closes this screen.
     */
    public void upWasClicked() {
        finish();
    }

    public void showProgress() {
        showActionBarProgress(true);
    }

    public void hideProgress() {
        showActionBarProgress(false);
    }


    /**
     * A shared stream (ACTION_SEND with EXTRA_STREAM) or viewed data (ACTION_VIEW) triggers
     * loadAsync; other actions and a null action are ignored.
     */
    private void handleIntent(Intent intent) {

        String action = intent.getAction();

        if (null != action) {
            if (Intent.ACTION_SEND.equals(action)) {

                Bundle extras = intent.getExtras();

                if (null != extras) {
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                        loadAsync(uri);
                    }
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {

                Uri uri = intent.getData();
                LogUtils.LOGD(LOG_TAG, "data: " + uri);

                loadAsync(uri);
            }
        }
    }

    /**
     * The uri is only logged; what gets uploaded, non-silently and with the subclass's callback,
     * is mOutputFilePath, if it is set.
     */
    private void loadAsync(Uri uri) {
        LogUtils.LOGI(LOG_TAG, "loadAsync: " + uri);

        mImageUri = null;
        if (mOutputFilePath != null) {
            uploadPhoto(mOutputFilePath, getUploadCompletedCallback(), false);
        }
    }

    /**
     * Returns false for a null path, since the File constructor throws NullPointerException, and
     * for a missing file; otherwise returns File.delete's result.
     */
    private boolean deleteFileNoThrow(String filePath) {
        File file;
        try {
            file = new File(filePath);
        } catch (NullPointerException e) {
            return false;
        }

        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case EXTERNAL_STORAGE_UNAVAILABLE:
                dialog = new AlertDialog.Builder(DateForDateFragmentActivity.this)
                        .setTitle(R.string.external_storage_na_title)
                        .setMessage(R.string.external_storage_na_message)
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tracks whether a branch below consumed the result; anything not consumed goes to Parse's
        // Facebook handler.
        boolean handled = false;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                    handled = true;

                    // Width and height both use the avatar width, so the crop is square; the
                    // cropped image is written under mContactPicturePath.
                    CropUtils.handleCropResult(this, requestCode, data, Constants.AVATAR_WIDTH_FOR_UPLOAD, Constants.AVATAR_WIDTH_FOR_UPLOAD,
                            mContactPicturePath, new CropUtils.CropResultListener() {
                                public void onCropResult(String filename) {
                                    // The upload shows a progress notice, and on success it calls
                                    // the subclass callback, but only on PhotosActivity or
                                    // SignUpActivity.
                                    uploadPhoto(filename, new OnPhotoUploadCompleted() {
                                        @Override
                                        public void uploadCompleted() {
                                            if (DateForDateFragmentActivity.this instanceof PhotosActivity) {
                                                ((PhotosActivity) DateForDateFragmentActivity.this).getUploadCompletedCallback().uploadCompleted();
                                            } else if (DateForDateFragmentActivity.this instanceof SignUpActivity) {
                                                ((SignUpActivity) DateForDateFragmentActivity.this).getUploadCompletedCallback().uploadCompleted();
                                            }
                                        }
                                    }, false);
                                }
                            });
                    break;
            }

        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {

                case ACTION_REQUEST_FEATHER: {

                    // delete the temporary file
                    if (mOutputFilePath != null) {
                        // The file is deleted first, then the path is cleared, so a later
                        // loadAsync will not upload a discarded edit.
                        deleteFileNoThrow(mOutputFilePath);
                        mOutputFilePath = null;
                    }
                    handled = true;
                    break;

                }
            }
        }
        // results not consumed above are passed on to the Facebook login flow
        if(!handled){
            // Only results that carry data are forwarded.
            if (data != null) {
                ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    private void onSaveCompleted(String path) {

        if (mSessionId != null) {
        }
    }


    private void updateMedia(String path) {

        LogUtils.LOGI(LOG_TAG, "updateMedia: " + path);
        // Asks the media scanner to index the file so gallery apps can show it; no completion
        // callback is given.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    private File getNextFileName() {
        if (mGalleryFolder != null && mGalleryFolder.exists()) {
            // The name is "aviary_" plus current milliseconds; the file itself is not created
            // here.
            File file = new File(mGalleryFolder, "aviary_" + System.currentTimeMillis() + ".jpg");
            return file;
        }

        // Null when createFolders gave no folder or the folder has since disappeared.
        return null;
    }


    private boolean isExternalStorageAvilable() {
        // True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private File createFolders() {

        File base;

        // Below Froyo the storage root is the base; from Froyo on it is the public Pictures
        // directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            base = Environment.getExternalStorageDirectory();
        } else {
            base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        File outFile = null;

        // With no base, or when the subfolder can't be created, the storage root is returned
        // instead of the FOLDER_NAME subfolder.
        if (base == null) {
            outFile = Environment.getExternalStorageDirectory();
        } else {
            LogUtils.LOGD(LOG_TAG, "Pictures folder: " + base.getAbsolutePath());
            File aviaryFolder = new File(base, FOLDER_NAME);

            if (aviaryFolder.exists()) {
                outFile = aviaryFolder;
            } else {
                if (!aviaryFolder.mkdirs()) {
                    outFile = Environment.getExternalStorageDirectory();
                } else {
                    outFile = aviaryFolder;
                }
            }
        }
        return outFile;
    }
}
