/*
 * Tests the account screen against the live Parse server: changing the e-mail, refusing an address
 * another user holds, refusing a malformed one, and sending the reset-password mail. Each test
 * signs up users with unique addresses through AppTest, drives the screen with Robolectric and
 * polls the main looper until the server's answer shows.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

    /** Where the mail stand-in of the answering parse-server writes: its stubs/mail. */
    private static final File MAIL = new File(System.getenv().getOrDefault("D4D_MAIL_DIR", "stubs/mail"));

    @Test
    public void newEmailIsSavedAsEmailAndUsername() throws Exception {
        ParseUser user = signUp("account");
        // The account screen is reached through EditProfile's row, and started() checks that the
        // intent it fired names AccountActivity, so this test also covers the navigation.
        EditProfile editProfile = Robolectric.setupActivity(EditProfile.class);
        editProfile.findViewById(R.id.edit_profile_account_ll).performClick();
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class,
                started(editProfile, AccountActivity.class)).setup().get();
        EditText email = (EditText) account.findViewById(R.id.account_username_et);
        assertEquals(user.getEmail(), email.getText().toString());

        // The nanoTime suffix keeps the address unused on a shared server, so the save cannot be
        // refused as taken.
        String newEmail = "renamed" + System.nanoTime() + "@example.com";
        email.setText(newEmail);
        shadowOf(account).clickMenuItem(R.id.menu_save);
        waitFor("the screen to close", account::isFinishing);
        // Read back from the server rather than the local user, so the assertions prove the save
        // reached it.
        ParseUser stored = ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
        assertEquals(newEmail, stored.getEmail());
        assertEquals(newEmail, stored.getUsername());
    }

    @Test
    public void takenEmailIsRefusedAndTheOldOneKept() throws Exception {
        String taken = signUp("owner").getEmail();
        // Signed up last, so keeper is the current user; owner's address is the one the save must
        // refuse.
        String email = signUp("keeper").getEmail();
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        ((EditText) account.findViewById(R.id.account_username_et)).setText(taken);
        shadowOf(account).clickMenuItem(R.id.menu_save);
        waitFor("the error", () -> "Error: Error occured".equals(banner(account)));
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void invalidEmailIsRefused() throws Exception {
        signUp("notanemail");
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        ((EditText) account.findViewById(R.id.account_username_et)).setText("kim@example");
        shadowOf(account).clickMenuItem(R.id.menu_save);
        // A single idle with no waitFor is enough, so the refusal must show without waiting on any
        // background answer.
        shadowOf(account.getMainLooper()).idle();
        assertEquals("Not an e-mail: It doesn't look like an e-mail", banner(account));
        assertFalse(account.isFinishing());
    }

    @Test
    public void confirmedResetSendsTheMail() throws Exception {
        final String email = signUp("reset").getEmail();
        final AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        account.findViewById(R.id.account_reset_password_iv).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset password?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", account::isFinishing);
        // The address is unique to this test, so exactly one matching file means this reset sent
        // one mail.
        waitFor("the mail", () -> MAIL.list((dir, name) -> name.endsWith("-" + email + ".txt")).length == 1);
    }
}
