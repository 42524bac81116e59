package com.rallatix.datefordate.util;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.ChatActivity;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.model.Chat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

/**
 * The current user's chat rooms, keyed by the Chat object id, and the unread counter. Messages of
 * other users arrive as pushes on the user's own channel ("user_" plus the objectId), which
 * ParseApplication.parsePushIntent hands to the rooms here. The map is only touched on the main
 * thread.
 */
public class ChatsManager {
    private static final String TAG = LogUtils.makeLogTag(ChatsManager.class);

    /**
     * Unread chat messages; the drawer's chat badge shows it.
     */
    public int mChatCounter;

    private HashMap<String, Chat> mChatsById = new HashMap<String, Chat>();
    private boolean mIsLoadingChats;

    /**
     * Loads the rooms where the current user is fromUser or toUser, each with its last messages.
     * Chat(ParseObject) fetches the other user synchronously, so the chats are built off the main
     * thread and swapped in on it. A request while one is running is dropped. The task ends once
     * the rooms are in.
     */
    public Task<Void> requestChats() {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null || mIsLoadingChats) {
            return Task.forResult(null);
        }
        mIsLoadingChats = true;
        EventBus.getDefault().postSticky(new Events.RefreshChatsLoadingProgressStickyUiEvent());

        return Task.callInBackground(new Callable<List<Chat>>() {
            @Override
            public List<Chat> call() throws Exception {
                ParseQuery<ParseObject> fromQuery = ParseQuery.getQuery("Chat");
                fromQuery.whereEqualTo("fromUser", currentUser);
                ParseQuery<ParseObject> toQuery = ParseQuery.getQuery("Chat");
                toQuery.whereEqualTo("toUser", currentUser);
                ParseQuery<ParseObject> roomsQuery = ParseQuery.or(Arrays.asList(fromQuery, toQuery));
                roomsQuery.include("fromUser");
                roomsQuery.include("toUser");
                roomsQuery.include("fromUser.profilePhoto");
                roomsQuery.include("toUser.profilePhoto");

                List<Chat> chats = new ArrayList<Chat>();
                for (ParseObject room : roomsQuery.find()) {
                    Chat chat = new Chat(room);
                    List<ParseObject> messages = Chat.getParseQueryForLastMessages(chat).find();
                    chat.setMessages(messages, false);
                    chats.add(chat);
                }
                return chats;
            }
        }).continueWith(new Continuation<List<Chat>, Void>() {
            @Override
            public Void then(Task<List<Chat>> task) {
                mIsLoadingChats = false;
                if (task.isFaulted()) {
                    if (task.getError() instanceof ParseException) {
                        ParseErrorHandler.handleParseError(ParseApplication.getInstance(), TAG, (ParseException) task.getError());
                    } else {
                        LogUtils.LOGE(TAG, "requestChats", task.getError());
                    }
                    EventBus.getDefault().postSticky(new Events.RefreshChatsLoadingProgressStickyUiEvent());
                } else {
                    mChatsById.clear();
                    for (Chat chat : task.getResult()) {
                        mChatsById.put(chat.mChatObjectId, chat);
                    }
                    EventBus.getDefault().postSticky(new Events.RefreshChatsLoadingProgressStickyUiEvent());
                    // An empty list is not announced as a refresh: the rooms list would ask again.
                    if (mChatsById.isEmpty()) {
                        EventBus.getDefault().postSticky(new Events.NoChatsStickyUiEvent());
                    } else {
                        EventBus.getDefault().postSticky(new Events.RefreshChatsStickyUiEvent(false));
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public boolean isLoadingChats() {
        return mIsLoadingChats;
    }

    /**
     * Newest conversation first (Chat.compareTo).
     */
    public List<Chat> getSortedList() {
        List<Chat> chats = new ArrayList<Chat>(mChatsById.values());
        Collections.sort(chats);
        return chats;
    }

    public Chat getChatById(String chatObjectId) {
        return mChatsById.get(chatObjectId);
    }

    public Chat getChatByRoomName(String roomName) {
        for (Chat chat : mChatsById.values()) {
            if (chat.mRoomName != null && chat.mRoomName.equals(roomName)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * The message shows at once as unconfirmed; the saved ChatMessage then replaces it through
     * Chat.addMessageToChat. On failure it stays in the room and a dialog says it was not sent.
     * A room opened from a profile becomes known here, so pushes for it reach it.
     */
    public void sendMessage(final String text, final Chat chat) {
        final Chat.ChatMessage unconfirmedMessage = new Chat.ChatMessage(text, true);
        unconfirmedMessage.isConfirmed = false;
        chat.addMessageToChat(unconfirmedMessage, false);
        if (!mChatsById.containsKey(chat.mChatObjectId)) {
            mChatsById.put(chat.mChatObjectId, chat);
        }

        final ParseObject chatMessage = new ParseObject("ChatMessage");
        chatMessage.put("chat", ParseObject.createWithoutData("Chat", chat.mChatObjectId));
        chatMessage.put("fromUser", ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
        chatMessage.put("toUser", ParseUser.createWithoutData("_User", chat.mUserId));
        chatMessage.put("body", text);
        chatMessage.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    chat.addMessageToChat(new Chat.ChatMessage(chatMessage), false);
                    EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chat.mRoomName));
                } else if (!ParseErrorHandler.handleParseError(ParseApplication.getInstance(), TAG, e)) {
                    EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Message not sent",
                            "Please try again in a moment", R.drawable.notification_negicon));
                }
            }
        });
    }

    /**
     * Ties the current user to the chat: subscribes this installation to the user's channel.
     */
    public void initChat() {
        logInCurrentUserToChat();
    }

    /**
     * True when this installation listens on the current user's channel.
     */
    public boolean isSocketConnected() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        return currentUser != null && channels != null && channels.contains(userChannel(currentUser));
    }

    public static void logInCurrentUserToChat() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            ParsePush.subscribeInBackground(userChannel(currentUser));
        }
    }

    public static void launchChatRoom(Activity activity, String roomName, String userName, String userId) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("roomName", roomName);
        intent.putExtra("userName", userName);
        intent.putExtra("userId", userId);
        activity.startActivity(intent);
    }

    /**
     * Both object ids in ascending order, e.g. "aaa_bbb", so both sides name the same room.
     */
    public static String chatRoomNameForUser(ParseUser user, ParseUser otherUser) {
        String first = user.getObjectId();
        String second = otherUser.getObjectId();
        if (first.compareTo(second) > 0) {
            String swap = first;
            first = second;
            second = swap;
        }
        return first + "_" + second;
    }

    private static String userChannel(ParseUser user) {
        return "user_" + user.getObjectId();
    }
}
