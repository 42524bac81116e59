package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseGeoPoint;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: the app runs against the stand-ins of stubs/ (stubs/start.sh). Parse and
 * EventBus keep static state that Robolectric does not reset between tests, so it is dropped here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void noPlayServices() {
        // As on a device without Google Play services: Facebook's SDK finds no advertising id.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void resetLibraries() throws Exception {
        // What Parse.destroy() does, less the command cache's teardown, which fails off a device.
        setStatic(Parse.class, "eventuallyQueue", null);
        Object core = call(Class.forName("com.parse.ParseCorePlugins"), null, "getInstance");
        call(core.getClass(), core, "reset");
        call(Class.forName("com.parse.ParsePlugins"), null, "reset");
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static Object call(Class<?> type, Object target, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Signs up a new user with a unique e-mail and the password "secret"; it stays logged in. */
    protected static ParseUser signUp(String name) throws Exception {
        ParseUser user = new ParseUser();
        String email = name + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.signUp();
        return user;
    }

    /** Runs the main looper until the condition holds; Parse answers on background threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    // ---- Start, log-in, sign-up, account and log-out tests (issue 6) ----

    /** Stores the sign-up's basic info on the user. */
    protected static void giveBasicInfo(ParseUser user) throws Exception {
        user.put("nickname", "Kim");
        user.put("birthDate", new Date(0));
        user.put("gender", "Female");
        user.put("lookingFor", "Romance");
        user.put("interestedInMen", "yes");
        user.put("city", "Hobart");
        user.put("country", "Australia");
        user.save();
    }

    /** Stores what a finished sign-up leaves on the user: the basic info and a profile photo. */
    protected static void finishSignUp(ParseUser user) throws Exception {
        giveBasicInfo(user);
        ParseObject photo = ParseObject.create("Photo");
        photo.put("user", user);
        photo.put("file", new ParseFile("photo.png", new byte[] {1}));
        photo.save();
        user.put("profilePhoto", photo);
        user.save();
    }

    /** The screen the activity opened (the latest not yet taken), checked to be the expected one. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The sliding banner's title and message, as "title: message". */
    protected static String banner(Activity activity) {
        return ((TextView) activity.findViewById(R.id.notification_title)).getText() + ": "
                + ((TextView) activity.findViewById(R.id.notification_message)).getText();
    }

    // ---- issue 9 (main screen, chats, buzz, push) ----

    /** The tabs to open and the unread counters are static: none carries over to the next test. */
    @After
    public void clearAppState() {
        ParseApplication.getInstance().clear();
    }

    /** Signs up a user whose sign-up is finished (basic info, a profile photo), as the main screen expects. */
    protected static ParseUser signUpMember(String name) throws Exception {
        ParseUser user = signUp(name);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseObject photo = new ParseObject("Photo");
        photo.put("user", user);
        photo.put("file", new ParseFile("photo.png", png.toByteArray()));
        photo.save();
        user.put("nickname", name);
        user.put("birthDate", new Date(90, 5, 15));
        user.put("gender", "Female");
        user.put("lookingFor", "Love");
        user.put("interestedInMen", "yes");
        user.put("city", "Puerto Natales");
        user.put("country", "Chile");
        user.put("location", new ParseGeoPoint(-51.72, -72.5));
        user.put("profilePhoto", photo);
        user.save();
        return user;
    }

    /** Delivers a push as GCM hands it to Parse's push receiver, which broadcasts it to D4DReceiver. */
    protected static void push(String channel, String data) {
        Intent intent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, channel);
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data);
        new ParsePushBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another user on another device: nothing of the last user's chats or counters stays. */
    protected static void logInAs(ParseUser user) throws Exception {
        ParseUser.logOut();
        ParseApplication.getInstance().clear();
        ParseUser.logIn(user.getUsername(), "secret");
    }
}
