package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: the app runs against the stand-ins of stubs/ (stubs/start.sh). Parse,
 * EventBus and the app's tab and counter fields keep static state that Robolectric does not reset
 * between tests, so it is dropped here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A 1 x 1 PNG, the photo every member uploads. */
    protected static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", Base64.DEFAULT);

    @Before
    public void noPlayServices() {
        // As on a device without Google Play services: Facebook's SDK finds no advertising id.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void resetLibraries() throws Exception {
        // Answers still on their way land in this test, not in the next one's set-up.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        offline(false);
        ParseApplication.getInstance().clear();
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

    /** Stores the sign-up's basic info on the user. */
    protected static void giveBasicInfo(ParseUser user, String nickname) throws Exception {
        user.put("nickname", nickname);
        user.put("birthDate", new GregorianCalendar(1990, 0, 1).getTime());
        user.put("gender", "Female");
        user.put("lookingFor", "Romance");
        user.put("interestedInMen", "yes");
        user.put("city", "Hobart");
        user.put("country", "Australia");
        user.save();
    }

    /**
     * Signs up a member whose sign-up is finished, at the given spot, with one Photo (the
     * stand-in makes it the profile photo); it stays logged in.
     */
    protected static ParseUser member(String nickname, double[] spot) throws Exception {
        ParseUser user = signUp(nickname);
        user.put("location", new ParseGeoPoint(spot[0], spot[1]));
        user.put("isActive", true);
        giveBasicInfo(user, nickname);
        addPhoto(user);
        return user;
    }

    /** Saves a Photo of the user; the stand-in's afterSave runs before the save answers. */
    protected static ParseObject addPhoto(ParseUser user) throws Exception {
        ParseObject photo = ParseObject.create("Photo");
        photo.put("user", user);
        photo.put("file", new ParseFile("photo.png", PNG));
        photo.save();
        user.fetch();
        return photo;
    }

    /** A spot of this test's own, far from other tests' users: latitude and longitude. */
    protected static double[] randomArea() {
        Random random = new Random();
        return new double[]{random.nextDouble() * 100 - 50, random.nextDouble() * 340 - 170};
    }

    /** The point metres north of a spot (a degree of latitude is about 111.2 km). */
    protected static double[] north(double[] spot, double metres) {
        return new double[]{spot[0] + metres / 111195, spot[1]};
    }

    /** A GPS fix at the spot. */
    protected static Location fix(double[] spot) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(spot[0]);
        location.setLongitude(spot[1]);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device knows it is at the spot (its last known location; no update is sent). */
    protected static void deviceAt(double[] spot) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(spot));
    }

    /**
     * Opens the main screen; its first tab, find a date, loads at once. Tests give the device its
     * location only after this: under Robolectric a quick answer to find a date's nearby query can
     * run before the window's first layout (on a device the layout comes first), and the answer
     * needs the tab pages laid out.
     */
    protected static MainFragmentActivity mainScreen() {
        return Robolectric.setupActivity(MainFragmentActivity.class);
    }

    /** The screen the activity opened (the latest not yet taken), checked to be the expected one. */
    protected static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The sliding banner's title and message, as "title: message", while it shows, else null. */
    protected static String banner(Activity activity) {
        TextView title = (TextView) activity.findViewById(R.id.notification_title);
        if (!title.isShown()) {
            return null;
        }
        return title.getText() + ": " + ((TextView) activity.findViewById(R.id.notification_message)).getText();
    }

    /** Delivers a push as GCM hands it to Parse's push receiver, which broadcasts it to D4DReceiver. */
    protected static void push(String channel, String data) {
        Intent intent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, channel);
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data);
        new ParsePushBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device loses its connection (true) or gets it back (false): while it is lost, Parse's
     * requests fail at once, as without a network.
     */
    protected static void offline(boolean lost) throws Exception {
        Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        server.setAccessible(true);
        server.set(null, new URL(lost ? "http://localhost:1/parse/"
                : RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)));
        Method retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, lost ? 1L : 1000L);
    }

    /** Another user on another device: nothing of the last user's chats or counters stays. */
    protected static void logInAs(ParseUser user) throws Exception {
        ParseUser.logOut();
        ParseApplication.getInstance().clear();
        ParseUser.logIn(user.getUsername(), "secret");
    }
}
