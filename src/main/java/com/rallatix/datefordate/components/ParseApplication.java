package com.rallatix.datefordate.components;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.MainFragmentActivity;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.fragments.BuzzFragment;
import com.rallatix.datefordate.fragments.MainFragment;
import com.rallatix.datefordate.model.Badge;
import com.rallatix.datefordate.model.Chat;
import com.rallatix.datefordate.model.Movie;
import com.rallatix.datefordate.model.Music;
import com.rallatix.datefordate.model.TVShow;
import com.rallatix.datefordate.util.ChatsManager;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.UsersManager;

import bolts.Continuation;
import bolts.Task;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: sets up Parse (server from the settings resources), Facebook and the object
 * subclasses, and keeps the state the screens share: chats, the date tab lists, the unread
 * counters and the tabs to open.
 */
public class ParseApplication extends Application {
    private static final String TAG = LogUtils.makeLogTag(ParseApplication.class);
    private static final String CHATS_NOTIFICATION_CHANNEL_ID = "chats";

    private static ParseApplication sInstance;

    /**
     * Drawer position MainFragmentActivity shows on its next resume (0 date ... 4 me).
     */
    public static int sTabToSet;
    /**
     * Unread buzz items; the drawer's buzz badge shows it.
     */
    public static int sCounter;
    /**
     * Buzz tab to open: 0 you, 1 news.
     */
    public static int sInitialTabToSetInBuzz;

    /**
     * True while a chat screen (the list or a room) is resumed; chat notifications show only when
     * it is false.
     */
    public boolean mIsVisible;

    private ChatsManager mChatsManager = new ChatsManager();
    private UsersManager mUsersManager = new UsersManager();
    private Bitmap mUserPhotoPlaceholder;
    private Bitmap mMusicPlaceholder;

    public static ParseApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Registered before initialize, so queries hand back these classes.
        ParseObject.registerSubclass(Badge.class);
        ParseObject.registerSubclass(Movie.class);
        ParseObject.registerSubclass(Music.class);
        ParseObject.registerSubclass(TVShow.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // Facebook reads its application id from the manifest; AppEventsLogger.activateApp and
        // the Facebook login need the SDK set up first.
        FacebookSdk.sdkInitialize(getApplicationContext());
        ParseFacebookUtils.initialize(this);
    }

    public ChatsManager getChatsManager() {
        return mChatsManager;
    }

    public UsersManager getUsersManager() {
        return mUsersManager;
    }

    /**
     * Bitmap of placeholder_userphoto, made once, for AQuery's preset image.
     */
    public Bitmap getUserPhotoPlaceholder() {
        if (mUserPhotoPlaceholder == null) {
            mUserPhotoPlaceholder = bitmapOf(R.drawable.placeholder_userphoto);
        }
        return mUserPhotoPlaceholder;
    }

    public Bitmap getMusicPlaceholder() {
        if (mMusicPlaceholder == null) {
            mMusicPlaceholder = bitmapOf(R.drawable.music_placeholder);
        }
        return mMusicPlaceholder;
    }

    /**
     * Drawables that are not bitmaps (shapes) are drawn at their own size, or 1 x 1 without one.
     */
    private Bitmap bitmapOf(int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A notification for a chat message. Tapping it opens MainFragmentActivity with the same
     * extras a Parse push carries, so its parseIntent selects the chat tab and opens this chat.
     * One notification per chat; a newer message replaces it.
     */
    public void showNotification(String message, Chat chat) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHATS_NOTIFICATION_CHANNEL_ID,
                    "Chats", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, "user_" + ParseUser.getCurrentUser().getObjectId());
        try {
            JSONObject data = new JSONObject();
            data.put("isChatMessage", "YES");
            data.put("chatObjectID", chat.mChatObjectId);
            intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString());
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The chat id as request code keeps one pending intent, with its own extras, per chat.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, chat.mChatObjectId.hashCode(), intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHATS_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(chat.mChatObjectId.hashCode(), builder.build());
    }

    /**
     * At log-out: the chats, the unread counters, the date tab lists and the tabs to open go with
     * the user.
     */
    public void clear() {
        mChatsManager = new ChatsManager();
        mUsersManager.clear();
        sCounter = 0;
        sTabToSet = MainFragment.DATE_TAB;
        sInitialTabToSetInBuzz = BuzzFragment.TAB_YOU;
    }

    /**
     * A push from D4DReceiver (extras as Parse's push receiver sends them). A chat message
     * ("isChatMessage" "YES", "chatObjectID", text in "message") goes to its room, counted as
     * unread, and the room and the list refresh; for a room not known yet the chats are reloaded
     * first. Either way it is notified while no chat screen shows.
     * Any other push raises the buzz counter and reloads buzz (the News tab for the "news" channel).
     */
    public static void parsePushIntent(Intent intent) throws JSONException {
        String channel = intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL);
        JSONObject json = new JSONObject(intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
        if ("YES".equals(json.optString("isChatMessage", ""))) {
            ChatsManager chatsManager = getInstance().getChatsManager();
            Chat chat = chatsManager.getChatById(json.optString("chatObjectID"));
            if (chat != null) {
                chat.addMessageToChat(new Chat.ChatMessage(json.optString("message"), false), true);
                EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chat.mRoomName));
                EventBus.getDefault().postSticky(new Events.RefreshChatsStickyUiEvent(false));
            } else {
                chatsManager.mChatCounter++;
                EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());
                final String chatId = json.optString("chatObjectID");
                final String text = json.optString("message");
                // The reloaded room already holds the message; only its notification is left.
                chatsManager.requestChats().onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) {
                        Chat loaded = getInstance().getChatsManager().getChatById(chatId);
                        if (loaded != null && !getInstance().mIsVisible) {
                            getInstance().showNotification(loaded.mUserName + ": " + text, loaded);
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        } else {
            sCounter++;
            EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());
            EventBus.getDefault().postSticky(new Events.RefreshBuzzStickyUiEvent("news".equals(channel) ? BuzzFragment.TAB_NEWS : BuzzFragment.TAB_YOU));
        }
    }
}
