/*
 * Tests logging in with email and password. One test goes from Welcome to LogIn and on to the main
 * screen, checking that both earlier screens finish; the other checks the dialog shown at once for
 * a missing password and the server's failure dialog for a wrong one. Intents are taken from each
 * activity's started activities to build the next screen.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogInTest extends AppTest {

    @Test
    public void storedUserLogsInToTheMainScreen() throws Exception {
        String email = signUp("login").getUsername();
        // Logging out makes both tests start without a session.
        ParseUser.logOut();

        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        // The icon in Welcome's action bar must not close the screen opened next.
        shadowOf(welcome).clickMenuItem(android.R.id.home);
        welcome.findViewById(R.id.login_text).performClick();
        // started returns the intent Welcome started for LogIn, which builds the screen.
        final LogIn logIn = Robolectric.buildActivity(LogIn.class,
                started(welcome, LogIn.class)).setup().get();
        assertFalse(logIn.isFinishing());
        ((EditText) logIn.findViewById(R.id.login_username)).setText(email);
        ((EditText) logIn.findViewById(R.id.login_password)).setText("secret");
        shadowOf(logIn).clickMenuItem(R.id.menu_login_go);
        // peek leaves the intent for started below, which checks it targets the main screen.
        waitFor("the main screen", () -> shadowOf(logIn).peekNextStartedActivity() != null);
        started(logIn, MainFragmentActivity.class);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertTrue(logIn.isFinishing());
        // Both screens finish, so back does not lead to them after logging in.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void missingOrWrongCredentialsShowTheirDialogs() throws Exception {
        String email = signUp("loginrules").getUsername();
        ParseUser.logOut();

        LogIn logIn = Robolectric.setupActivity(LogIn.class);
        ((EditText) logIn.findViewById(R.id.login_username)).setText(email);
        shadowOf(logIn).clickMenuItem(R.id.menu_login_go);
        // Shown at once: no request is made.
        assertEquals(logIn.getString(R.string.login_information_missing_title), latestDialogTitle());

        ((EditText) logIn.findViewById(R.id.login_password)).setText("wrong");
        // With both fields set a request is sent, so the failure dialog comes later and is
        // awaited.
        shadowOf(logIn).clickMenuItem(R.id.menu_login_go);
        waitFor("the error", () -> "Failure".equals(latestDialogTitle()));
        assertEquals("Username or password incorrect",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ParseUser.getCurrentUser());
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog has been shown, so the wait can compare safely.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }
}
