package com.rallatix.datefordate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ChatsTest extends AppTest {

    /** Ana starts a chat from Bea's profile; Bea finds the room in her chats and reads the message. */
    @Test
    public void messageSentFromAProfileIsReadByTheOtherUser() throws Exception {
        ParseUser ana = signUpMember("ana");
        ParseUser bea = signUpMember("bea");
        logInAs(ana);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userId", bea.getObjectId())).setup().get();
        waitFor("Bea's profile", () -> { profile.findViewById(R.id.chat_ll).performClick();
            return shadowOf(profile).peekNextStartedActivity() != null; });
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        EditText field = (EditText) chat.findViewById(R.id.chat_message);
        field.setText("Hola Bea");
        waitFor("the room", () -> { chat.findViewById(R.id.send).performClick();
            return field.length() == 0; });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(chat.findViewById(R.id.bubble_area_lv)).contains("Hola Bea"));
        ParseQuery<ParseObject> stored = ParseQuery.getQuery("ChatMessage").whereEqualTo("fromUser", ana).include("chat");
        waitFor("the stored message", () -> stored.count() == 1);
        ParseObject message = stored.getFirst();
        assertEquals("Hola Bea", message.getString("body"));
        assertEquals(bea.getObjectId(), message.getParseUser("toUser").getObjectId());
        chat.finish();

        logInAs(bea);
        MainFragmentActivity main = Robolectric.setupActivity(MainFragmentActivity.class);
        main.findViewById(R.id.chat_item_rl).performClick();
        waitFor("Bea's chats", () -> main.findViewById(R.id.chats_lv) != null
                && ((ListView) main.findViewById(R.id.chats_lv)).getChildCount() == 1);
        ListView rooms = (ListView) main.findViewById(R.id.chats_lv);
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("Ana's message", () -> texts(room.findViewById(R.id.bubble_area_lv)).contains("Hola Bea"));
    }

    static String text(android.app.Activity activity, int id) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView view = (TextView) activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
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
