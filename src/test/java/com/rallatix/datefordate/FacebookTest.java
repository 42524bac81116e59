/*
 * Checks that a failed Facebook login ends in an error dialog and no logged-in user. The test taps
 * the Welcome screen's Facebook button, takes the intent started for Facebook's login activity,
 * builds that activity's error result through reflection from the started request, and hands it
 * back to Welcome as the activity result.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.facebook.FacebookActivity;
import com.parse.ParseUser;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class FacebookTest extends AppTest {

    /** Facebook's service can't be reached: its login activity ends with an error, which the app shows. */
    @Test
    public void failedFacebookLoginShowsTheError() throws Exception {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the content view's first layout is the Facebook button.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();

        ShadowActivity.IntentForResult login = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // What Facebook's login activity returns when its web dialog cannot load.
        Method error = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createErrorResult",
                Class.forName("com.facebook.login.LoginClient$Request"), String.class, String.class);
        // The factory method is not public, so access is forced before invoking it.
        error.setAccessible(true);
        // The method is static, hence the null receiver; the request is the one carried by the
        // intent Welcome started.
        Object result = error.invoke(null, login.intent.getParcelableExtra("request"), null, "net::ERR_NAME_NOT_RESOLVED");
        // The result comes back as RESULT_OK with the error inside, under the extra key the login
        // fragment reads.
        shadowOf(welcome).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result));

        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook error", shadowOf(dialog).getTitle().toString());
        // The failed login leaves no Parse user behind.
        assertNull(ParseUser.getCurrentUser());
    }
}
