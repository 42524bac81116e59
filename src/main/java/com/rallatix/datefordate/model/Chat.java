/*
 * Holds one chat room in memory: the other participant's name, avatar and activity, plus a set of
 * messages ordered by time. Messages arrive through addMessageToChat, either as Parse ChatMessage
 * rows passed to setMessages (fetched with the query from getParseQueryForLastMessages) or as
 * local messages. A message whose isConfirmed is false waits, keyed by its text, until a confirmed
 * message with the same text replaces it. getObjectsInOrderForChat flattens the set into a list
 * with relative-time headers, and compareTo orders chats so that the most recent activity comes
 * first. Changes post sticky EventBus events so that the UI can refresh.
 */
package com.rallatix.datefordate.model;

import android.text.format.DateUtils;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.TimeInEnglish;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class Chat implements Comparable<Chat> {
    private static final String TAG = LogUtils.makeLogTag(Chat.class);
    /**
     * The TreeSet orders messages by ChatMessage.compareTo, that is, by creation date. Two
     * messages with equal dates compare as 0, so the set keeps only the first one added.
     */
    public TreeSet<ChatMessage> mChatMessages = new TreeSet<ChatMessage>();

    /**
     * Pending local messages, keyed by text. When a second pending message has the same text, it
     * takes the key over from the first.
     */
    public HashMap<String, ChatMessage> mUnconfirmedChatMessagesByText = new HashMap<String, Chat.ChatMessage>();

    public boolean mIsLoggedIn;
    public String mUserName;
    public String mUserAvatarUrl;
    public String mChatObjectId;
    public String mUserId;
    public String mRoomName;
    public boolean mIsActive;

    public static class ChatMessage implements Comparable<ChatMessage> {
        public Date mCreatedAt;
        public String mText;
        public boolean mMine;
        /**
         * Messages built from Parse rows keep the default value, so they count as confirmed.
         */
        public boolean isConfirmed = true;

        public ChatMessage(String text, boolean mine) {
            this(new Date(), text, mine);
        }

        public ChatMessage(ParseObject chatMsg) {
            mCreatedAt = chatMsg.getCreatedAt();
            mText = chatMsg.getString("body");
            // A message is "mine" when its fromUser has the same object id as the current Parse
            // user.
            mMine = chatMsg.getParseUser("fromUser").getObjectId().equals(ParseUser.getCurrentUser().getObjectId());
        }

        public ChatMessage(Date date, String text, boolean mine) {
            mCreatedAt = date;
            mText = text;
            mMine = mine;
        }

        @Override
        public String toString() {
            return "ChatMessage{" + "mMine=" + mMine + ", mText='" + mText + '\'' + ", mCreatedAt=" + mCreatedAt + '}';
        }

        @Override
        public int compareTo(final ChatMessage another) {
            // A message with no date sorts before any message that has a date.
            if ( another.mCreatedAt != null && mCreatedAt != null ) {
                return mCreatedAt.compareTo(another.mCreatedAt);
            } else if ( another.mCreatedAt == null ) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Walks the messages from oldest to newest and computes each one's age against a single "now".
     * Each age is rendered through TimeInEnglish at one-second granularity, with "just now" as the
     * fallback. A header string is added only when the phrase changes, so consecutive messages
     * with the same phrase share one header. For example, two messages with one phrase and a third
     * with another give the list [phrase1, m1, m2, phrase2, m3]. The list mixes String and
     * ChatMessage entries.
     */
    public synchronized List<Object> getObjectsInOrderForChat() {
        List<Object> objectsToReturn = new ArrayList<Object>();
        Date now = new Date();
        String lastDateString = "";
        LogUtils.LOGD(TAG, "Messages in chat for refresh:" + mChatMessages.size());
        for (ChatMessage chatMessage : mChatMessages) {
            String dateString = TimeInEnglish.englishTimeOf(now.getTime() - chatMessage.mCreatedAt.getTime(), DateUtils.SECOND_IN_MILLIS, "just now");
            if ( !dateString.equals(lastDateString) ) {
                objectsToReturn.add(dateString);
                lastDateString = dateString;
            }
            objectsToReturn.add(chatMessage);
        }
        return objectsToReturn;
    }

    /**
     * Before a reload, drops every message except the pending local ones. Those stay visible until
     * the server copy confirms them.
     */
    public void clearConfirmed() {
        mChatMessages.clear();
        mChatMessages.addAll(mUnconfirmedChatMessagesByText.values());
    }

    /**
     * Fetches the 70 newest messages of this chat, with the chat pointer included. The TreeSet
     * later puts them back in ascending date order.
     */
    public static ParseQuery getParseQueryForLastMessages(final Chat chat) {
        ParseQuery lastMessagesQuery = new ParseQuery("ChatMessage");
        lastMessagesQuery.include("chat");
        lastMessagesQuery.whereEqualTo("chat", ParseObject.createWithoutData("Chat", chat.mChatObjectId) );
        lastMessagesQuery.setLimit(70);
        lastMessagesQuery.orderByDescending("createdAt");
        return lastMessagesQuery;
    }

    /**
     * Replaces the loaded messages with the given rows. Each row is added as a confirmed message
     * without bumping the counter, so a row whose text matches a pending message removes that
     * pending copy.
     */
    public synchronized void setMessages(List<ParseObject> objects, final boolean shouldDisplay) {
        clearConfirmed();
        for (ParseObject chatMsg : objects) {
            addMessageToChat(new ChatMessage(chatMsg), false);
        }
        EventBus.getDefault().postSticky(new Events.RefreshChatsStickyUiEvent(shouldDisplay));
    }

    /**
     * Runs only when both participants are present. fetchIfNeeded is the blocking Parse fetch, so
     * construction may wait on the network, and a failure is logged and leaves the user fields
     * null. The avatar prefers the file of the profilePhoto object and falls back to
     * profilePhotoFile.
     */
    public Chat(ParseObject room) {
        mChatObjectId = room.getObjectId();
        mRoomName = room.getString("roomName");
        if ( (room.getParseUser("fromUser") != null) && (room.getParseUser("toUser") != null) ) {
            // show the participant who is not the current user
            ParseUser otherUser = room.getParseUser("fromUser");
            if ( otherUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) ) {
                otherUser = room.getParseUser("toUser");
            }

            try {
                otherUser = otherUser.fetchIfNeeded();
                D4DUser chatUser = D4DUser.fromParseObject(otherUser);
                mUserId = otherUser.getObjectId();
                mUserName = otherUser.getString("nickname");
                mIsActive = chatUser.isActive();
                if ( otherUser.has("profilePhoto") && otherUser.getParseObject("profilePhoto").has("file") ) {
                    mUserAvatarUrl = otherUser.getParseObject("profilePhoto").getParseFile("file").getUrl();
                } else if ( otherUser.has("profilePhotoFile") ) {
                    mUserAvatarUrl = otherUser.getParseFile("profilePhotoFile").getUrl();
                }
            } catch (ParseException e) {
                LogUtils.LOGE(TAG, "", e);
            }
        }
    }

    /**
     * Never returns null. An empty chat yields a placeholder with a null date, which compareTo
     * treats as no activity.
     */
    public synchronized ChatMessage getLatestMessage() {
        return mChatMessages.isEmpty() ? new ChatMessage(null, "No messages", false) : mChatMessages.last();
    }

    public void addMessageToChat(ChatMessage cm, boolean increaseCounter) {
        addMessageToChat(cm, increaseCounter, true);
    }

    /**
     * When a confirmed message arrives, any pending message with the same text is removed from
     * both the map and the set, so the message is not shown twice. The counter branch raises the
     * shared chat counter for every such message. It shows a notification only when the app is not
     * visible and showNotification is true.
     */
    public synchronized void addMessageToChat(ChatMessage cm, boolean increaseCounter, boolean showNotification) {
        LogUtils.LOGD(TAG, "Add msg:" + cm + " to chat:" + toString());
        mChatMessages.add(cm);
        if ( !cm.isConfirmed ) {
            mUnconfirmedChatMessagesByText.put(cm.mText, cm);
        } else {
            ChatMessage unconfirmedMessageWithTheSameText = mUnconfirmedChatMessagesByText.get(cm.mText);
            if ( unconfirmedMessageWithTheSameText != null ) {
                mUnconfirmedChatMessagesByText.remove(cm.mText);
                mChatMessages.remove(unconfirmedMessageWithTheSameText);
            }
        }
        if ( increaseCounter ) {
            ParseApplication.getInstance().getChatsManager().mChatCounter++;
            EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());
            if ( !ParseApplication.getInstance().mIsVisible && showNotification ) {
                ParseApplication.getInstance().showNotification(mUserName + ": " + cm.mText, this);
            }
        }
    }

    /**
     * Newest first: if chat A's last message is at 10:00 and chat B's is at 11:00, then
     * A.compareTo(B) is positive and B sorts first. Chats with no dated message sort after dated
     * ones, and two such chats compare equal.
     */
    @Override
    public int compareTo(final Chat another) {
        Date thisDate = null;
        Date anotherDate = null;
        if ( getLatestMessage() != null ) {
            thisDate = getLatestMessage().mCreatedAt;
        }
        if ( another.getLatestMessage() != null ) {
            anotherDate = another.getLatestMessage().mCreatedAt;
        }
        if ( anotherDate != null && thisDate != null ) {
            return anotherDate.compareTo(thisDate);
        } else if ( anotherDate == null ) {
            return thisDate == null ? 0 : -1;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        return "Chat{" + "mChatObjectId='" + mChatObjectId + '\'' + ", mUserId='" + mUserId + '\'' + ", mUserName='" + mUserName + '\'' + ", mRoomName='" + mRoomName + '\'' + '}';
    }
}
