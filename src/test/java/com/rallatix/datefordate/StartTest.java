/*
 * Tests the Welcome launcher: with nobody signed in it shows a five-page tutorial pager with its
 * indicator and saves a picture of the screen; with a signed-in user it starts the next screen and
 * finishes.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes drawing the decor view produce real pixels for the saved image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    /** The README's start command: opens the launcher and saves target/welcome.png. */
    @Test
    public void welcomeShowsTheTutorialAndItsButtons() throws Exception {
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(welcome.findViewById(R.id.pagerIndicator));

        View screen = welcome.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "welcome.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A signed-in user goes on: a finished sign-up to the main screen, an unfinished one back into the wizard. */
    @Test
    public void signedInUserIsSentOn() throws Exception {
        member("start", randomArea());
        Welcome welcome = Robolectric.setupActivity(Welcome.class);
        // The member just created counts as a finished sign-up, so Welcome goes to the main
        // screen.
        started(welcome, MainFragmentActivity.class);
        assertTrue(welcome.isFinishing());

        signUp("start");
        welcome = Robolectric.setupActivity(Welcome.class);
        started(welcome, SignUpActivity.class);
        assertTrue(welcome.isFinishing());
    }
}
