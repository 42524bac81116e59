/*
 * Tests the chat feature end to end against a Parse backend through Robolectric activities, plus
 * the in-memory rules of the Chat model. The flow tests open screens from the intents other
 * screens started, act on views, and check both what the lists show and what rows the server
 * holds. The ordering test builds Chat objects directly and needs no server. The helpers bubbles,
 * text and texts turn views into strings for assertions; bubbles and text first idle the main
 * looper so pending view updates are applied, and MainScreenTest reuses text.
 */
package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.model.Chat;
import com.rallatix.datefordate.util.ChatsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** A tall screen, so a list shows all its rows. */
@Config(qualifiers = "h1600dp")
public class ChatsTest extends AppTest {
    /** A time label of a message sent during the test. */
    static final String AGO = "just now|\\d+ (second|minute)s? ago";

    /** Ana starts a chat from Bea's profile; Bea finds the room in her chats and reads the message. */
    @Test
    public void messageSentFromAProfileIsReadByTheOtherUser() throws Exception {
        ParseUser ana = member("ana", randomArea());
        ParseUser bea = member("bea", randomArea());
        // Only Ana is logged in for the first half; Bea logs in later to read what Ana sent.
        logInAs(ana);

        // Bea's profile is chosen by her object id in the "userId" extra.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userId", bea.getObjectId())).setup().get();
        // The click is part of the condition, so it is repeated whenever the condition is checked
        // again, until the profile starts an activity; peekNextStartedActivity leaves that intent
        // in place for getNextStartedActivity below.
        waitFor("Bea's profile", () -> { profile.findViewById(R.id.chat_ll).performClick();
            return shadowOf(profile).peekNextStartedActivity() != null; });
        // The chat screen is built from the exact intent the profile started, so it carries the
        // profile's extras.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        EditText field = (EditText) chat.findViewById(R.id.chat_message);
        field.setText("Hola Bea");
        // An emptied field marks the send as accepted; as above, the click is repeated with each
        // check until the room is ready.
        waitFor("the room", () -> { chat.findViewById(R.id.send).performClick();
            return field.length() == 0; });
        // bubbles prefixes right-aligned rows with "me: ", so the sender's own message sits on her
        // side.
        assertEquals("me: Hola Bea", last(bubbles((ListView) chat.findViewById(R.id.bubble_area_lv))));
        // include("chat") loads the room with the message, so its roomName can be read below
        // without another fetch.
        ParseQuery<ParseObject> stored = ParseQuery.getQuery("ChatMessage").whereEqualTo("fromUser", ana).include("chat");
        // Storing can lag behind the screen, so the count is awaited before the first row is read.
        waitFor("the stored message", () -> stored.count() == 1);
        ParseObject message = stored.getFirst();
        assertEquals("Hola Bea", message.getString("body"));
        assertEquals(bea.getObjectId(), message.getParseUser("toUser").getObjectId());
        // The room name must equal the one ChatsManager derives for the pair, since that is how
        // the other side finds the same room.
        assertEquals(ChatsManager.chatRoomNameForUser(ana, bea), message.getParseObject("chat").getString("roomName"));
        chat.finish();

        logInAs(bea);
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        main.findViewById(R.id.chat_item_rl).performClick();
        // The list is looked up on every check because it exists only once the chats tab's
        // fragment is shown; exactly one room row is expected.
        waitFor("Bea's chats", () -> main.findViewById(R.id.chats_lv) != null
                && ((ListView) main.findViewById(R.id.chats_lv)).getChildCount() == 1);
        ListView rooms = (ListView) main.findViewById(R.id.chats_lv);
        // texts flattens the row to its visible text views in layout order: name, time label, last
        // message.
        List<String> row = texts(rooms.getChildAt(0));
        assertEquals("ana", row.get(0));
        assertTrue(row.get(1).matches(AGO));
        assertEquals("Hola Bea", row.get(2));
        // Clicking position 0 makes the main screen start the room, and that started intent builds
        // Bea's ChatActivity.
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // On Bea's side Ana's message is left aligned, so it reads "them: Hola Bea".
        waitFor("Ana's message", () -> bubbles((ListView) room.findViewById(R.id.bubble_area_lv)).contains("them: Hola Bea"));
    }

    /** A user without rooms is told so in the banner. */
    @Test
    public void noRoomsShowNoChatsYet() throws Exception {
        member("alone", randomArea());
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        main.findViewById(R.id.chat_item_rl).performClick();
        // text returns null while the banner is hidden, so equals on the literal is safe to call
        // on every check.
        waitFor("the banner", () -> "No chats yet".equals(text(main, R.id.notification_title)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.hidden_dialog_fragment).getVisibility());
    }

    /**
     * Bea reaches the room Ana made (named from both ids, in either order): the earlier messages
     * come oldest first under a time label, and her own message, shown at once, stays single once
     * the server confirms it.
     */
    @Test
    public void bothSidesShareTheRoomAndItsMessagesInOrder() throws Exception {
        ParseUser bea = member("bea", randomArea());
        ParseUser ana = member("ana", randomArea());
        // Three seeded messages alternate senders: "one" from Ana, "two" from Bea, "three" from
        // Ana.
        ParseObject room = PushTest.room(ana, bea, "one");
        PushTest.message(room, bea, ana, "two");
        PushTest.message(room, ana, bea, "three");
        logInAs(bea);
        // The room name is derived with Bea first while the room was made with Ana first, so the
        // name must not depend on the order.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("roomName", ChatsManager.chatRoomNameForUser(bea, ana))
                .putExtra("userName", "ana").putExtra("userId", ana.getObjectId())).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.bubble_area_lv);
        // Waiting for the last seeded message means all three have arrived.
        waitFor("the messages", () -> bubbles(list).contains("them: three"));
        // The messages were just made, so the first row is a time label such as "just now".
        assertTrue(bubbles(list).get(0).matches(AGO));
        List<String> shown = new ArrayList<>(bubbles(list));
        // Time labels are dropped so only the order of the bubbles is compared.
        shown.removeIf(row -> row.matches(AGO));
        assertEquals(Arrays.asList("them: one", "me: two", "them: three"), shown);

        EditText field = (EditText) chat.findViewById(R.id.chat_message);
        field.setText("four");
        chat.findViewById(R.id.send).performClick();
        // No wait here: the bubble must appear right after the click, before any server answer.
        assertEquals("me: four", last(bubbles(list)));
        // The app-wide ChatsManager holds the Chat for this room id, whose map keeps sent messages
        // by text until the server confirms them.
        Chat sent = ParseApplication.getInstance().getChatsManager().getChatById(room.getObjectId());
        waitFor("the server's answer", () -> sent.mUnconfirmedChatMessagesByText.isEmpty());
        // Exactly one copy means the confirmed message replaced the pending one instead of
        // appearing beside it.
        assertEquals(1, Collections.frequency(bubbles(list), "me: four"));
        // Four messages: the three seeded plus "four"; the next line checks no second room was
        // made.
        assertEquals(4, ParseQuery.getQuery("ChatMessage").whereEqualTo("chat", room).count());
        assertEquals(1, ParseQuery.getQuery("Chat").whereEqualTo("roomName", room.getString("roomName")).count());
    }

    /** A chat with someone whose account is gone makes no room and says something went wrong. */
    @Test
    public void chatWithADeletedAccountMakesNoRoom() throws Exception {
        ParseUser gone = member("gone", randomArea());
        // The account is deleted before the chat opens, but its object id still yields a room
        // name.
        gone.delete();
        ParseUser ana = member("ana", randomArea());
        String roomName = ChatsManager.chatRoomNameForUser(ana, gone);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("roomName", roomName)
                .putExtra("userName", "gone").putExtra("userId", gone.getObjectId())).setup().get();
        waitFor("the banner", () -> "Something went wrong".equals(text(chat, R.id.notification_title)));
        // No Chat row may exist under the name derived for the pair.
        assertEquals(0, ParseQuery.getQuery("Chat").whereEqualTo("roomName", roomName).count());
    }

    /** Chat's rules: time order whatever the arrival order, labels, pending messages, rooms order. */
    @Test
    public void chatOrdersMessagesAndReplacesUnconfirmedOnes() {
        // start lies three days and one hour back, so messages within seconds of it are labelled
        // "3 days ago".
        long start = System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS;
        Chat older = room("older");
        // Messages are added third, first, second; the list must come out sorted by date, not by
        // arrival.
        older.addMessageToChat(new Chat.ChatMessage(new Date(start + 2000), "third", false), false);
        older.addMessageToChat(new Chat.ChatMessage(new Date(start), "first", true), false);
        older.addMessageToChat(new Chat.ChatMessage(new Date(start + 1000), "second", false), false);
        // A message made without a date is dated now and marked pending, so it gets its own "just
        // now" label, days after "third".
        Chat.ChatMessage pending = new Chat.ChatMessage("see you", true);
        pending.isConfirmed = false;
        older.addMessageToChat(pending, false);
        assertEquals(Arrays.asList("3 days ago", "first", "second", "third", "just now", "see you"),
                describe(older.getObjectsInOrderForChat()));

        // clearConfirmed drops the confirmed messages and their label, keeping only the pending
        // one.
        older.clearConfirmed();
        assertEquals(Arrays.asList("just now", "see you"), describe(older.getObjectsInOrderForChat()));
        // A confirmed message with the same text dated start + 3000 replaces the pending "see
        // you", so it now sits under "3 days ago" and the pending map empties.
        older.addMessageToChat(new Chat.ChatMessage(new Date(start + 3000), "see you", true), false);
        assertEquals(Arrays.asList("3 days ago", "see you"), describe(older.getObjectsInOrderForChat()));
        assertTrue(older.mUnconfirmedChatMessagesByText.isEmpty());

        Chat newer = room("newer");
        newer.addMessageToChat(new Chat.ChatMessage(new Date(start + 4000), "hi", false), false);
        Chat empty = room("empty");
        List<Chat> rooms = new ArrayList<>(Arrays.asList(empty, older, newer));
        // Rooms sort by latest message, newest first: newer (start + 4000) before older (start +
        // 3000); a room with no messages goes last.
        Collections.sort(rooms);
        assertEquals(Arrays.asList(newer, older, empty), rooms);
    }

    /**
     * A Chat over an unsaved ParseObject with only an object id, enough for the in-memory rules.
     */
    private static Chat room(String id) {
        ParseObject room = new ParseObject("Chat");
        room.setObjectId(id);
        return new Chat(room);
    }

    /**
     * Items are either time-label Strings or ChatMessages; messages are reduced to their text.
     */
    private static List<String> describe(List<Object> items) {
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            texts.add(item instanceof Chat.ChatMessage ? ((Chat.ChatMessage) item).mText : (String) item);
        }
        return texts;
    }

    /** The chat list's rows: time labels as they are, bubbles as "me: " (right) or "them: " (left). */
    static List<String> bubbles(ListView list) {
        // Idling the main looper applies queued adapter changes, so the children reflect the
        // latest data.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> bubbles = new ArrayList<>();
        // Header views are skipped; only the laid-out child rows are read.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.chat_msg_tv)).getText().toString();
            // Only the horizontal bits of the gravity decide the side: RIGHT | CENTER_VERTICAL
            // masks to RIGHT and gives "me: "; a row neither left nor right, such as a time label,
            // stays bare text.
            int side = row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            bubbles.add(side == Gravity.RIGHT ? "me: " + text : side == Gravity.LEFT ? "them: " + text : text);
        }
        return bubbles;
    }

    private static String last(List<String> items) {
        // The list must not be empty, or the index is -1 and get throws.
        return items.get(items.size() - 1);
    }

    static String text(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = (TextView) activity.findViewById(id);
        // A hidden view reads as null, so callers can assert null for "hidden" and compare a
        // literal against it for text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth first, in child order; visibility is checked on text views only, so visible text
        // inside a hidden group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
