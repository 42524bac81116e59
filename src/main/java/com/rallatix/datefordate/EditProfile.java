/*
 * Hosts the profile-editing screen: the base activity shows the fragment returned by
 * getMainFragment, and launchEditScreen turns a clicked row's view id either into an intent for a
 * sub-screen or into a prefilled support email. Both email cases read the current Parse user's
 * nickname and email and add the version name from getAppVersion before sendEmailToSupport opens a
 * mail chooser. The options menu holds a logout item whose handler records an analytics event,
 * logs the Parse user out, closes every activity and opens the welcome screen.
 */
package com.rallatix.datefordate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.parse.ParseUser;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.EditProfileFragment;
import com.rallatix.datefordate.util.ParseUserHelper;

public class EditProfile extends DateForDateFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_profile_menu, menu);
        D4DFragment.fixIconColor(menu);
        // Returning true is what makes Android show the menu that was just inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_edit_profile_logout:
                logOut();
                result = true;
                break;
            default:
                // Items this screen does not own go to the base class, which decides whether they
                // are consumed.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected D4DFragment getMainFragment() {
        // A fresh fragment is built on every call, so this screen keeps no reference to it.
        return EditProfileFragment.newInstance();
    }

    /**
     * Each case either fills i, which is started at the end, or sends an email and leaves i null.
     * A view id with no case also leaves i null, so nothing happens.
     */
    public void launchEditScreen(View w) {
        // Only the two email cases use the user; the screen-launching cases ignore it.
        ParseUser user = ParseUser.getCurrentUser();
        Intent i = null;
        switch (w.getId()) {
            case R.id.edit_profile_basic_info_ll:
                i = new Intent(this, BasicInfoActivity.class);
                break;
            case R.id.edit_profile_photos_ll:
                i = new Intent(this, PhotosActivity.class);
                break;
            case R.id.edit_profile_quiz_ll:
                i = new Intent(this, QuizActivity.class);
                // The quiz is the only sub-screen that receives an extra; the others get a plain
                // intent.
                i.putExtra("isEditable", true);
                break;
            case R.id.edit_profile_glossary_ll:
                i = new Intent(this, GlossaryActivity.class);
                break;
            case R.id.edit_profile_movies_ll:
                i = new Intent(this, MoviesActivity.class);
                break;
            case R.id.edit_profile_tv_shows_ll:
                i = new Intent(this, TVShowsActivity.class);
                break;
            case R.id.edit_profile_music_ll:
                i = new Intent(this, MusicActivity.class);
                break;
            case R.id.edit_profile_account_ll:
                i = new Intent(this, AccountActivity.class);
                break;
            case R.id.edit_profile_need_help_ll:
                String emailSubject = "[Date For Date] I need some help";
                String nickname = user.getString("nickname");
                String userEmail = user.getEmail();
                String appVersion = getAppVersion();
                // The version is joined into the format text itself, while nickname and email fill
                // the two %s slots in that order; for example the nickname "sam" gives the line
                // "My nickname is: sam".
                String emailBody = String.format("Hi support!\n\nI need some help with...\n\n\nMy nickname is: %s\nMy email in the app is: %s\nApp version is: " + appVersion, nickname, userEmail);
                sendEmailToSupport(emailSubject, emailBody);
                break;
            case R.id.edit_profile_delete_my_account_ll:
                // These variables were declared in the help case; Java scopes them to the whole
                // switch, so this case can reuse them as long as it assigns each one before use,
                // which it does.
                emailSubject = "[Date For Date] Delete account request";
                nickname = user.getString("nickname");
                userEmail = user.getEmail();
                appVersion = getAppVersion();
                emailBody = String.format("Hi support!\n\nI would like to delete my account.\n\nMy nickname is: %s\nMy email in the app is: %s\nApp version is: " + appVersion, nickname, userEmail);
                sendEmailToSupport(emailSubject, emailBody);
                break;
        }
        if (i != null) {
            startActivity(i);
        }
    }

    /**
     * Asks the package manager for this app's own package info and returns its versionName; if the
     * lookup throws NameNotFoundException the "<unknown>" text is returned instead.
     */
    private String getAppVersion() {
        String version = "<unknown>";
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private void sendEmailToSupport(String emailSubject, String emailBody) {
        Intent Email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        Email.setType("message/rfc822");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        Email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        Email.putExtra(Intent.EXTRA_TEXT, emailBody);
        try {
            // The chooser makes the user pick an app each time. If no app can take the intent, the
            // catch below shows the support address in a toast instead.
            startActivity(Intent.createChooser(Email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "It's not possible to send emails from this device. Please send an email to: support@mail.example",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void logOut() {
        mMixpanelAPI.track("User did log out", null);
        ParseUserHelper.logout();
        // Other activities are closed before the welcome screen opens, so Back cannot return to a
        // screen that still belongs to the logged-out user.
        finishAllActivities();
        Welcome.startWelcomeActivity(EditProfile.this, false);
    }
}
