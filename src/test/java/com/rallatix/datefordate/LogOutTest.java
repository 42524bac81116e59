/*
 * Tests that logging out from Edit Profile ends the session, resets in-memory state and opens
 * Welcome. The setup logs the user in through ParseUserHelper, waits until the installation is
 * saved with an owner, and seeds a chat counter and a users list. After logout the counter and tab
 * list must be empty, and the installation stored on the server must lose its channels and owner,
 * which happens later and is awaited.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.ParseUserHelper;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogOutTest extends AppTest {

    @Test
    public void logOutClearsTheSessionAndShowsWelcome() throws Exception {
        ParseUser user = signUp("logout");
        // What a log-in leaves: the installation listens on the user's channels and names its owner.
        ParseUserHelper.didLogInUser(user, null);
        // A non-null object id shows the installation is saved; the owner is read from the server
        // copy.
        waitFor("the owned installation", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null
                && stored().get("owner") != null);
        ParseApplication app = ParseApplication.getInstance();
        // Nonzero values seeded so the reset to zero and to an empty list can be seen.
        app.getChatsManager().mChatCounter = 2;
        app.getUsersManager().setUsers(Collections.singletonList(D4DUser.fromParseObject(user)), 0);

        EditProfile editProfile = Robolectric.setupActivity(EditProfile.class);
        shadowOf(editProfile).clickMenuItem(R.id.menu_edit_profile_logout);
        // The session is gone right after the tap, without waiting.
        assertNull(ParseUser.getCurrentUser());
        assertTrue(editProfile.isFinishing());
        assertEquals(0, app.getChatsManager().mChatCounter);
        assertTrue(app.getUsersManager().getUsersForTab(0).isEmpty());
        Welcome welcome = Robolectric.buildActivity(Welcome.class,
                started(editProfile, Welcome.class)).setup().get();
        assertFalse(welcome.isFinishing());
        // The server copy changes after the screen switch, so it is polled rather than asserted at
        // once.
        waitFor("the installation to lose channels and owner",
                () -> stored().getList("channels").isEmpty() && stored().get("owner") == null);
    }

    /** The installation as the server holds it. */
    private static ParseObject stored() throws Exception {
        // createWithoutData plus fetch reads the server's copy rather than the local installation
        // object.
        return ParseObject.createWithoutData("_Installation",
                ParseInstallation.getCurrentInstallation().getObjectId()).fetch();
    }
}
