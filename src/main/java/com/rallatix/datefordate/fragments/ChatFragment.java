/*
 * Shows one chat room, found by its room name, with the partner's profile photo as a list header
 * and message bubbles below it. onCreate reads the partner id, name and room name that newInstance
 * stored, then starts fetching the partner. onResume resolves the room, first from the shared
 * ChatsManager cache and otherwise from the Parse "Chat" class, and creates the room when the
 * query finds none. Messages fetched for the room are stored on the Chat model and copied into
 * ChatAdapter, which renders time labels and mine or their bubbles in the model's order. Sending
 * goes through ChatsManager, and a sticky refresh event for the same room name reloads the
 * messages.
 */
package com.rallatix.datefordate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.components.ProfilePhoto;
import com.rallatix.datefordate.model.Chat;
import com.rallatix.datefordate.util.ChatsManager;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.SetFont;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Fetches a single chat room.
 */
public class ChatFragment extends D4DFragment {

    /**
     * Tag used both for log lines and for every call to ParseErrorHandler in this class.
     */
    private static final String TAG = LogUtils.makeLogTag(ChatFragment.class);

    private EditText mMessageText;
    /**
     * The model for this room, null until loadChatRoom finds or creates it; while it is null,
     * sendChatMessage keeps the typed text and refreshMessages does nothing.
     */
    private Chat mChat;
    private Button mSendButton;
    private ListView mChatsListView;
    private ParseUser partner = null;
    private String userId;
    /**
     * Header view inflated in onCreateView and attached to the list in onViewCreated, so the order
     * of those two callbacks matters.
     */
    private LinearLayout mProfileWithSeparatorLinearLayout;
    private View mView;
    private final ChatsManager mChatsManager = ParseApplication.getInstance().getChatsManager();
    /**
     * Built at field initialisation with the application context, so it exists before the fragment
     * is attached to an activity.
     */
    private final ChatAdapter mChatAdapter = new ChatAdapter(ParseApplication.getInstance());
    private String roomName = "";
    private String userName = "";

    /**
     * The three values go into the arguments bundle under "user_id", "room_name" and "user_name",
     * which onCreate reads back, so they survive the framework recreating the fragment.
     */
    public static ChatFragment newInstance(String userId, String username, String roomName) {

        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        args.putString("room_name", roomName);
        args.putString("user_name", username);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null when the fragment was not created through newInstance, so that
        // factory is a precondition here.
        Bundle parameters = getArguments();
        userId = parameters.getString("user_id");
        userName = parameters.getString("user_name");
        roomName = parameters.getString("room_name");
        // Starts a background fetch of the partner, whose callback later fills the header photo.
        setUser();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.chat, container, false);
        // Inflated with no parent so it can be handed to the ListView as a header view.
        mProfileWithSeparatorLinearLayout = (LinearLayout) inflater.inflate(R.layout.profile_photo_with_separator, null, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views
        mMessageText = (EditText) mView.findViewById(R.id.chat_message);
        mSendButton = (Button) mView.findViewById(R.id.send);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendChatMessage(view);
            }
        });

        mChatsListView = (ListView) mView.findViewById(R.id.bubble_area_lv);
        // The header is added before setAdapter because older platform versions reject
        // addHeaderView once an adapter is set.
        mChatsListView.addHeaderView(mProfileWithSeparatorLinearLayout);
        mChatsListView.setAdapter(mChatAdapter);
        // On touch, the window switches to resize mode so the list and input shrink above the
        // keyboard instead of being covered; returning false leaves the touch to the EditText for
        // focus and cursor handling.
        mMessageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return false;
            }
        });
    }

    /**
     * The sticky event is removed first so it is not delivered again to the next subscriber. It is
     * acted on only for this room: cached messages are redrawn at once, then loadChatRoom(true)
     * fetches from the server.
     */
    public void onEventMainThread(Events.RefreshChatStickyUiEvent event) {

        EventBus.getDefault().removeStickyEvent(event);
        if (event.mRoomName.equals(roomName)) {
            refreshMessages();
            loadChatRoom(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the app as visible while this screen is shown; onPause clears the flag again.
        ParseApplication.getInstance().mIsVisible = true;
        setTitle("Chat with " + userName);
        setLeftIcon(false);
        // Passing false shows a cached room's messages without a server fetch.
        loadChatRoom(false);

        // Reconnects the chat socket when it is down, so sending and live updates can work on this
        // screen.
        if (!mChatsManager.isSocketConnected()) {
            mChatsManager.initChat();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ParseApplication.getInstance().mIsVisible = false;
    }

    private void refreshMessages() {

        if (mChat != null) {
            mChatAdapter.refresh(mChat);
        }
    }

    /**
     * A cached room is drawn at once and fetched from the server only when reload is true. Without
     * a cached room, the partner is fetched first, then the newest room with this name is queried;
     * a found room gets its messages loaded, and a missing one is created.
     */
    private void loadChatRoom(final boolean reload) {

        mChat = mChatsManager.getChatByRoomName(roomName);
        if (mChat != null) {
            refreshMessages();
            if (reload) {
                loadMessages(false);
            }
        } else {
            // The query is built here but runs only after the partner fetch finishes. Ordering by
            // updatedAt descending makes getFirst pick the most recently updated room if several
            // share a name, and the includes bring both users and their photos in the same
            // response.
            final ParseQuery roomQuery = ParseQuery.getQuery("Chat");
            roomQuery.whereEqualTo("roomName", roomName);
            roomQuery.orderByDescending("updatedAt");
            roomQuery.include("fromUser");
            roomQuery.include("toUser");
            roomQuery.include("fromUser.profilePhoto");
            roomQuery.include("toUser.profilePhoto");

            // Fetch the partner user, needed as the receiver when a new chat room is created
            ParseUser user = (ParseUser) ParseUser.createWithoutData("_User", userId);
            user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject userFilled, ParseException e) {
                    // When the handler does not consume the error, the room query still runs, but
                    // no room is made without the partner.
                    if (e != null) {
                        if (ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                            return;
                        }
                    }
                    roomQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject obj, ParseException e) {
                            if (e != null) {
                                if (!ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                                    // Only "object not found" together with a fetched partner
                                    // leads to creating a room; every other unhandled error is
                                    // logged and shown as a retry dialog.
                                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND && userFilled != null) {
                                        // Create new chat room
                                        final ParseObject pfChat = new ParseObject("Chat");
                                        // The current user is referenced by id only, so a
                                        // logged-in user is required here.
                                        pfChat.put("fromUser", ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId()));
                                        pfChat.put("toUser", userFilled);
                                        pfChat.put("roomName", roomName);

                                        pfChat.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Unlike a found room, which loads with false, a
                                                    // newly saved room loads its messages with
                                                    // refreshChats true.
                                                    mChat = new Chat(pfChat);
                                                    loadMessages(true);
                                                } else if (!ParseErrorHandler.handleParseError(getContext(), TAG, e)) {
                                                    Toast.makeText(mContext, "There is some strange error, maybe just try once again.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        LogUtils.LOGE(TAG, "", e);
                                        EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Something went wrong", "Perhaps try again?", R.drawable.notification_negicon));
                                    }
                                }
                            } else {
                                mChat = new Chat(obj);
                                loadMessages(false);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the partner so the header photo can be filled; on error the handler is told and the
     * photo stays unset.
     */
    private void setUser() {
        ParseObject user = ParseUser.createWithoutData("_User", userId);
        user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                    return;
                }
                if (null != object) {
                    partner = (ParseUser) object;
                    ProfilePhoto partner_photo = (ProfilePhoto) mView.findViewById(R.id.partner_photo);
                    partner_photo.setUser(partner, false);
                }
            }
        });
    }

    /**
     * Queries the room's latest messages through Chat, stores them on mChat with the given flag,
     * then rebuilds the adapter; on error mChat and the list stay as they were.
     */
    private void loadMessages(final boolean refreshChats) {

        ParseQuery chatMessages = Chat.getParseQueryForLastMessages(mChat);

        chatMessages.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> messages, ParseException e) {
                if (e != null) {
                    ParseErrorHandler.handleParseError(getContext(), TAG, e);
                } else {
                    LogUtils.LOGD(TAG, "Got " + messages.size() + " messages");
                    mChat.setMessages(messages, refreshChats);
                    mChatAdapter.refresh(mChat);
                }
            }
        });
    }

    /**
     * Empty text is ignored. The field is cleared before the text goes to ChatsManager, and the
     * list is then redrawn from mChat.
     */
    public void sendChatMessage(View v) {

        String body = mMessageText.getText().toString();
        if (body.length() > 0) {
            if (mChat != null) {
                mMessageText.setText("");
                mChatsManager.sendMessage(body, mChat);
                refreshMessages();
            }
        }
    }

    /**
     * ChatAdapter, which handles server chat messages and local time labels on the bubble area.
     */
    class ChatAdapter extends ArrayAdapter<Object> {

        /**
         * The three view types must stay within 0 to getViewTypeCount() minus one so the ListView
         * can recycle rows by type.
         */
        private static final int VIEW_TYPE_LABEL = 0;
        private static final int VIEW_TYPE_MINE = 1;
        private static final int VIEW_TYPE_THEIR = 2;

        private final LayoutInflater mInflater;

        public ChatAdapter(Context context) {
            super(context, 0);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the whole contents with the model's ordered list. An empty result invalidates
         * the data set; otherwise the data set is reported as changed.
         */
        public void refresh(Chat chat) {

            List<Object> chatMessagesInOrder = chat.getObjectsInOrderForChat();
            this.clear();
            for (Object item : chatMessagesInOrder) {
                this.add(item);
            }
            if (isEmpty()) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            Object item = getItem(position);
            // Items that are not ChatMessage, the time labels, fall through to the label type.
            if (item instanceof Chat.ChatMessage) {
                Chat.ChatMessage message = (Chat.ChatMessage) item;
                if (message.mMine) viewType = VIEW_TYPE_MINE;
                else viewType = VIEW_TYPE_THEIR;
            } else viewType = VIEW_TYPE_LABEL;
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three view type constants above.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            int type = getItemViewType(position);

            // The ListView only hands back a recycled row of the same type, so a non-null
            // convertView always carries the ViewHolder set by the same branch.
            switch (type) {

                case VIEW_TYPE_LABEL:
                    if (convertView == null) {
                        View vi = mInflater.inflate(R.layout.bubble_time_label, null);
                        holder = new ViewHolder();
                        holder.mChatMsg = (TextView) vi.findViewById(R.id.chat_msg_tv);
                        vi.setTag(holder);
                        convertView = vi;
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    SetFont.forView(holder.mChatMsg, SetFont.CustomFont.SANS_LIGHT);
                    // Label text is the item's toString().
                    holder.mChatMsg.setText(getItem(position).toString());
                    break;

                case VIEW_TYPE_MINE:
                case VIEW_TYPE_THEIR:
                    // Mine and their bubbles share this code and differ only in layout; for
                    // example, type 1 inflates bubble_mine.
                    int resId = (type == VIEW_TYPE_MINE) ? R.layout.bubble_mine : R.layout.bubble_someone;
                    if (convertView == null) {
                        convertView = mInflater.inflate(resId, null);
                        holder = new ViewHolder();
                        holder.mChatMsg = (TextView) convertView.findViewById(R.id.chat_msg_tv);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    SetFont.forView(holder.mChatMsg, SetFont.CustomFont.SANS_LIGHT);
                    Chat.ChatMessage thisMsg = (Chat.ChatMessage) getItem(position);
                    holder.mChatMsg.setText(thisMsg.mText);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Keeps the row's TextView so a recycled row is rebound without another findViewById.
     */
    static class ViewHolder {
        TextView mChatMsg;
    }
}
