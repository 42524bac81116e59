/*
 * Lists the current user's chat rooms from ChatsManager's sorted list and opens a room on tap. On
 * resume it clears the unread counter, posts a sticky event so the counter display updates, and
 * rebuilds the adapter from the cached list; it asks the manager for chats only when that list is
 * empty. Sticky EventBus events drive the rest: a refresh event reloads and forces a request when
 * its flag is set, a progress event toggles the spinner from the manager's loading state, and a
 * no-chats event becomes an informational dialog.
 */
package com.rallatix.datefordate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.ChatroomElement;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.model.Chat;
import com.rallatix.datefordate.util.ChatsManager;
import com.rallatix.datefordate.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Fetches all of the chat rooms for the current user and lists them.
 */
public class ChatRoomsFragment extends D4DFragment {

    private static final String TAG = LogUtils.makeLogTag(ChatRoomsFragment.class);

    private ChatsAdapter mChatsAdapter;
    private ListView mChatsListView;
    private ChatsManager mChatsManager = ParseApplication.getInstance().getChatsManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.chatrooms, container, false);
        return mView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mChatsListView = (ListView) mView.findViewById(R.id.chats_lv);
        mChatsAdapter = new ChatsAdapter(mContext);
        mChatsListView.setAdapter(mChatsAdapter);


        mChatsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight to adapter items because this list has no header.
                final Chat chat = mChatsAdapter.getItem(position);
                // getActivity is null once the fragment is detached, so a late tap does nothing.
                if (getActivity() != null && chat != null) {
                    ChatsManager.launchChatRoom(getActivity(), chat.mRoomName, chat.mUserName, chat.mUserId);
                }
            }
        });
    }

    /**
     * The spinner state comes from the manager rather than the event, so any delivery shows the
     * current loading state.
     */
    public void onEventMainThread(Events.RefreshChatsLoadingProgressStickyUiEvent event) {
        if (mChatsManager.isLoadingChats()) showProgress();
        else hideProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        ParseApplication.getInstance().mIsVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opening the list counts as seeing all chats, so the counter is reset and the sticky
        // event lets other views redraw it.
        ParseApplication.getInstance().getChatsManager().mChatCounter = 0;
        EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());
        ParseApplication.getInstance().mIsVisible = true;
        setTitle("Your chats");
        setLeftIcon(true);
        loadChatRooms(false);
        track("Show list of chats");
    }

    public void onEventMainThread(Events.NoChatsStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("No chats yet", "You can start a chat in profile details", R.drawable.notification_infoicon));
    }

    /**
     * The adapter is filled from the cache first so the list shows at once. For example, resuming
     * with three cached chats shows them without a request, while a refresh event with mRefresh
     * true always triggers one.
     */
    private void loadChatRooms(boolean forceRefresh) {
        // Trigger update
        mChatsAdapter.refresh();

        if (mChatsManager.getSortedList().isEmpty() || forceRefresh) {
            mChatsManager.requestChats();
        }
    }

    public void onEventMainThread(Events.RefreshChatsStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        loadChatRooms(event.mRefresh);
    }

    public static ChatRoomsFragment newInstance() {
        return new ChatRoomsFragment();
    }

    /**
     * ArrayAdapter extension used to handle Chat objects in the ListView.
     */
    private class ChatsAdapter extends ArrayAdapter<Chat> {

        public ChatsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Chat chat = getItem(position);
            // Casting a null convertView is allowed and yields null, which the next check replaces
            // with a new element.
            ChatroomElement chatroom = (ChatroomElement) convertView;
            if (convertView == null) {
                chatroom = new ChatroomElement(mContext);
            }

            chatroom.setUserFromChat(chat, position, chatroom, parent);

            // Set latest message.
            Chat.ChatMessage latestMessage = chat.getLatestMessage();
            if (latestMessage != null) {
                // Set latest message and display time
                chatroom.setTime(latestMessage.mCreatedAt);
                // Null or empty text is shown as an empty message.
                if (!TextUtils.isEmpty(latestMessage.mText)) {
                    chatroom.setMessage(latestMessage.mText);
                } else {
                    chatroom.setMessage("");
                }
            }
            chatroom.setBackgroundResource(R.drawable.pressed_highlight);
            return chatroom;
        }

        /**
         * Rebuilds from the manager's sorted list, keeping its order; an empty list invalidates
         * the data set instead of reporting it changed.
         */
        public void refresh() {
            clear();
            final List<Chat> chats = ParseApplication.getInstance().getChatsManager().getSortedList();
            for (final Chat chat : chats) {
                this.add(chat);
            }

            if (isEmpty()) {
                this.notifyDataSetInvalidated();
            } else {
                this.notifyDataSetChanged();
            }
        }
    }
}
