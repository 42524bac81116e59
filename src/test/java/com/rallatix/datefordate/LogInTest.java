package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogInTest extends AppTest {

    @Test
    public void storedUserLogsInToTheMainScreen() throws Exception {
        String email = signUp("login").getUsername();
        ParseUser.logOut();

        final LogIn logIn = Robolectric.setupActivity(LogIn.class);
        ((EditText) logIn.findViewById(R.id.login_username)).setText(email);
        ((EditText) logIn.findViewById(R.id.login_password)).setText("secret");
        shadowOf(logIn).clickMenuItem(R.id.menu_login_go);
        waitFor("the main screen", () -> shadowOf(logIn).getNextStartedActivity() != null);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }
}
