/*
 * Drives push handling with JSON payloads sent to a channel: chat pushes mark a "Chat" row by its
 * object id, while other pushes carry only an alert. room and message store the Chat and
 * ChatMessage rows that a chat push refers to, and chatPush builds the matching payload. The tests
 * check the chat counter, the system notifications and where a tapped notification leads.
 * tapParseNotification replays a tap on Parse's own notification through Welcome to the main
 * screen, so the buzz tabs can be checked.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.fragments.BuzzFragment;
import com.rallatix.datefordate.fragments.ChatRoomsFragment;
import com.rallatix.datefordate.util.ChatsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

public class PushTest extends AppTest {

    /** Bea, on the main screen, gets Ana's message by push: badge, notification, and its tap opens the room. */
    @Test
    public void chatMessagePushNotifiesAndItsTapOpensTheRoom() throws Exception {
        ParseUser bea = member("bea", randomArea());
        ParseUser ana = member("ana", randomArea());
        ParseObject room = room(ana, bea, "Are you there?");
        logInAs(bea);
        // The main screen is built from the intent Welcome starts, so it begins the way the app
        // normally opens for a logged-in user.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).create().get();
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
        // The room must already be in the chats manager before the push, so that this test covers
        // a known room.
        waitFor("Bea's chats", () -> ParseApplication.getInstance().getChatsManager().getChatById(room.getObjectId()) != null);

        push("user_" + bea.getObjectId(), chatPush(room, "Are you there?"));
        // The push raises the unread counter to "1" and posts one notification whose text is the
        // sender's name, a colon and the message.
        assertEquals("1", ChatsTest.text(main.get(), R.id.chat_counter_tv));
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("ana: Are you there?", shadowOf(notifications.get(0)).getContentText());

        // A single-top activity is paused for its new intent.
        main.pause().newIntent(shadowOf(notifications.get(0).contentIntent).getSavedIntent()).resume();
        // The new intent switches fragments through posted work, which runs only once the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_fl) instanceof ChatRoomsFragment);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // The opened chat's room name must equal the one room() stored, since both come from
        // chatRoomNameForUser with the same two users.
        assertEquals(ChatsManager.chatRoomNameForUser(ana, bea), opened.getStringExtra("roomName"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ChatsTest.texts(chat.findViewById(R.id.bubble_area_lv)).contains("Are you there?"));
    }

    /** A news push with a text shows Parse's notification; its tap opens the app on buzz's News tab. */
    @Test
    public void newsPushTapOpensBuzzOnTheNewsTab() throws Exception {
        member("news", randomArea());
        // A push without "isChatMessage" is left to Parse's receiver, which posts the notification
        // itself from the alert text.
        push("news", "{\"action\":\"com.rallatix.datefordate.PUSH\",\"alert\":\"New badges are here\"}");
        assertEquals(1, shadowOf(notificationManager()).size());
        MainFragmentActivity main = tapParseNotification();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_fl) instanceof BuzzFragment);
        assertEquals(BuzzFragment.TAB_NEWS, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * A message for a room not loaded yet is counted, reloads the chats and is notified; with its
     * room open, a message shows there and no notification; a tapped push of another kind opens
     * buzz on You.
     */
    @Test
    public void pushBranches() throws Exception {
        ParseUser bea = member("bea", randomArea());
        ParseUser ana = member("ana", randomArea());
        ParseObject room = room(ana, bea, "Hi");
        logInAs(bea);
        String channel = "user_" + bea.getObjectId();
        // This main screen is built directly and without waiting, so the first push refers to a
        // room the chats manager has not loaded yet.
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        push(channel, chatPush(room, "Hi"));
        assertEquals("1", ChatsTest.text(main.get(), R.id.chat_counter_tv));
        // An unknown room makes the app reload the chats. The notification may appear only after
        // that reload, so it is polled for as well.
        waitFor("the chats reloaded", () -> ParseApplication.getInstance().getChatsManager().getChatById(room.getObjectId()) != null);
        waitFor("the notification", () -> shadowOf(notificationManager()).size() == 1);
        assertEquals("ana: Hi", shadowOf(shadowOf(notificationManager()).getAllNotifications().get(0)).getContentText());
        main.get().findViewById(R.id.chat_item_rl).performClick();
        waitFor("the room in the list", () -> main.get().findViewById(R.id.chats_lv) != null
                && ChatsTest.texts(main.get().findViewById(R.id.chats_lv)).contains("Hi"));

        ListView rooms = (ListView) main.get().findViewById(R.id.chats_lv);
        // Tapping the first row starts ChatActivity. Pausing the main screen before building the
        // chat leaves the chat as the screen in front.
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        main.pause();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The message row is stored before the push so that the open room finds it when the push
        // makes it refresh.
        message(room, ana, bea, "Still there?");
        push(channel, chatPush(room, "Still there?"));
        waitFor("the message in the open room",
                () -> ChatsTest.texts(chat.findViewById(R.id.bubble_area_lv)).contains("Still there?"));
        // The count is still one, so a message for the open room adds no notification.
        assertEquals(1, shadowOf(notificationManager()).size());
        chat.finish();

        // Clearing the notifications makes the buzz push's notification the only one, and
        // tapParseNotification reads the last.
        notificationManager().cancelAll();
        // The alert-only push arrives on the user's channel rather than "news", and its tap opens
        // buzz on the You tab.
        push(channel, "{\"action\":\"com.rallatix.datefordate.PUSH\",\"alert\":\"Ana adores you\"}");
        MainFragmentActivity buzz = tapParseNotification();
        assertTrue(buzz.getSupportFragmentManager().findFragmentById(R.id.content_fl) instanceof BuzzFragment);
        assertEquals(BuzzFragment.TAB_YOU, ((ViewPager) buzz.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Taps Parse's notification of the last push. Parse's receiver answers with the launcher
     * activity and the push's extras, through a TaskStackBuilder whose start Robolectric does not
     * record; the launcher then opens the main screen.
     */
    static MainFragmentActivity tapParseNotification() {
        // The last notification is the one tapped. With no notifications the index is -1 and the
        // get throws.
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        // Parse's receiver builds the notification's intent with the push-open action, which the
        // assertion checks first.
        Intent open = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
        assertEquals(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, open.getAction());
        // putExtras(Intent) copies the push's extras into the Welcome intent, standing in for the
        // launch that Robolectric does not record.
        Welcome welcome = Robolectric.buildActivity(Welcome.class,
                new Intent(RuntimeEnvironment.getApplication(), Welcome.class).putExtras(open)).create().get();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Idling for a second also runs work that Welcome or the main screen post with a delay
        // before the tab is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Stores the room with the same name that ChatsManager derives for the pair, then its first
     * message from the sender.
     */
    static ParseObject room(ParseUser from, ParseUser to, String message) throws Exception {
        ParseObject room = new ParseObject("Chat");
        room.put("fromUser", from);
        room.put("toUser", to);
        room.put("roomName", ChatsManager.chatRoomNameForUser(from, to));
        room.save();
        message(room, from, to, message);
        return room;
    }

    static void message(ParseObject room, ParseUser from, ParseUser to, String body) throws Exception {
        ParseObject message = new ParseObject("ChatMessage");
        message.put("chat", room);
        message.put("fromUser", from);
        message.put("toUser", to);
        message.put("body", body);
        message.save();
    }

    /**
     * The message is placed into the JSON unescaped, so it must hold no double quote or backslash.
     * The room's object id links the push to the stored Chat row.
     */
    static String chatPush(ParseObject room, String message) {
        return "{\"action\":\"com.rallatix.datefordate.PUSH\",\"isChatMessage\":\"YES\",\"chatObjectID\":\""
                + room.getObjectId() + "\",\"message\":\"" + message + "\"}";
    }

    /**
     * Returns the application's NotificationManager, whose shadow lists what the push handling
     * posted.
     */
    static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
