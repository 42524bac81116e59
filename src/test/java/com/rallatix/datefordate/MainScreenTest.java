/*
 * Tests the main screen's navigation drawer and its unread badges. The drawer test opens the
 * drawer with the home item, taps each item in turn and checks which fragment fills the content
 * area; settle drives the drawer's slide by idling the looper and drawing the window. The badge
 * test sends pushes to the user's channel and reads the counters with ChatsTest.text, which yields
 * null while a counter is hidden.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.rallatix.datefordate.fragments.BuzzFragment;
import com.rallatix.datefordate.fragments.ChatRoomsFragment;
import com.rallatix.datefordate.fragments.FindADateFragment;
import com.rallatix.datefordate.fragments.PlayFragment;
import com.rallatix.datefordate.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainScreenTest extends AppTest {

    /** The up arrow opens the drawer; each of its five items shows its tab and closes it. */
    @Test
    public void drawerItemsShowTheirTabs() throws Exception {
        member("main", randomArea());
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ViewGroup items = (ViewGroup) main.findViewById(R.id.left_drawer);
        // The fragment classes are listed in the order of the drawer's child items.
        Class<?>[] tabs = {FindADateFragment.class, PlayFragment.class, ChatRoomsFragment.class,
                BuzzFragment.class, ProfileFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // The home item opens the drawer; settle finishes the slide before the state is read.
            shadowOf(main).clickMenuItem(android.R.id.home);
            settle(main);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            items.getChildAt(i).performClick();
            settle(main);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // The shown tab is the fragment placed in the content area.
            assertEquals(tabs[i], main.getSupportFragmentManager().findFragmentById(R.id.content_fl).getClass());
            assertTrue(items.getChildAt(i).isSelected());
        }
    }

    /** Pushes raise the badges of the screen on show; each hides at zero once its tab opens. */
    @Test
    public void badgesShowUnreadCountsAndHideAtZero() throws Exception {
        // Pushes go to the user's own channel, "user_" followed by the object id.
        String channel = "user_" + member("badge", randomArea()).getObjectId();
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        // Both counters start hidden, which text reports as null.
        assertNull(ChatsTest.text(main, R.id.buzz_counter_tv));
        assertNull(ChatsTest.text(main, R.id.chat_counter_tv));
        push(channel, "{\"action\":\"com.rallatix.datefordate.PUSH\",\"alert\":\"Ana adores you\"}");
        push(channel, "{\"action\":\"com.rallatix.datefordate.PUSH\",\"alert\":\"Ana viewed your profile\"}");
        // The two alerts count as buzz, so that badge reads 2; the message flagged isChatMessage
        // counts as a chat, so that badge reads 1.
        push(channel, "{\"action\":\"com.rallatix.datefordate.PUSH\",\"isChatMessage\":\"YES\",\"chatObjectID\":\"none\",\"message\":\"Hi\"}");
        assertEquals("2", ChatsTest.text(main, R.id.buzz_counter_tv));
        assertEquals("1", ChatsTest.text(main, R.id.chat_counter_tv));

        main.findViewById(R.id.chat_item_rl).performClick();
        // Opening chats clears only the chat badge; buzz keeps its 2 until its own tab opens.
        assertNull(ChatsTest.text(main, R.id.chat_counter_tv));
        assertEquals("2", ChatsTest.text(main, R.id.buzz_counter_tv));
        main.findViewById(R.id.buzz_item_rl).performClick();
        assertNull(ChatsTest.text(main, R.id.buzz_counter_tv));
    }

    /** Runs the drawer's slide to its end: it moves as the window is drawn. */
    private static void settle(MainFragmentActivity main) {
        // Two rounds of a one-second idle and a draw into a 1x1 bitmap, since the slide advances
        // as the window draws; the last idle runs anything the drawing queued.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
