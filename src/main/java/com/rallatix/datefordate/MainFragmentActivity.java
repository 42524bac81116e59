/*
 * Runs the main screen: a left navigation drawer whose rows pick one of five positions, each shown
 * inside a single MainFragment. The chosen position is kept in the static
 * ParseApplication.sTabToSet. parseIntent sets it from a "selectedTab" extra or from Parse push
 * data, and onResume applies it through selectItem, so a tab requested by an intent appears at the
 * next resume. The chat and buzz badges read shared counters, the chats manager's mChatCounter and
 * sCounter; tapping either row zeroes its counter, and refreshBadge redraws both badges. The
 * drawer toggle is synced after creation and told about configuration changes.
 */
package com.rallatix.datefordate;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limecreativelabs.sherlocksupport.ActionBarDrawerToggleCompat;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.fragments.BuzzFragment;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.MainFragment;
import com.rallatix.datefordate.model.Chat;
import com.rallatix.datefordate.util.ChatsManager;
import com.rallatix.datefordate.util.LogUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentActivity extends DateForDateFragmentActivity {
    private static final String TAG = LogUtils.makeLogTag(MainFragmentActivity.class);
    public static View mSelectedListViewElement;
    private LinearLayout mDrawerMenuLl;
    private ActionBarDrawerToggleCompat mToggle;

    private TextView mBuzzBadgeTv;
    private TextView mChatBudgeTv;

    private MainFragment mMainFragment;
    /**
     * These positions match the numbers drawerItemClickListener gives the chat and buzz rows.
     */
    private static final int CHAT_POSITION = 2;
    private static final int BUZZ_POSITION = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        parseIntent(intent);

        // Unlocked here so the drawer can be swiped open as well as opened through the toggle.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        mDrawerMenuLl = (LinearLayout) findViewById(R.id.left_drawer);
        // Looked up inside the drawer layout; refreshBadge checks both badges for null before
        // touching them.
        mChatBudgeTv = (TextView) mDrawerMenuLl.findViewById(R.id.chat_counter_tv);
        mBuzzBadgeTv = (TextView) mDrawerMenuLl.findViewById(R.id.buzz_counter_tv);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


        // On close the toggle restores the title and icon, and on open it shows the open title.
        // Both call invalidateOptionsMenu, so the menu is rebuilt for each drawer state.
        mToggle = new ActionBarDrawerToggleCompat(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(R.string.drawer_layout);
                getSupportActionBar().setIcon(R.drawable.icon_favorite);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(R.string.drawer_open);
                invalidateOptionsMenu();
            }
        };
        mToggle.setDrawerIndicatorEnabled(true);

        mToggle.syncState();
        mDrawerLayout.setDrawerListener(mToggle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets its new intent here; the tab it chooses is shown by the following
        // onResume.
        parseIntent(intent);

    }

    // Picks the tab to show (and opens a chat) from the launch or push intent.
    private void parseIntent(Intent intent) {
        // An explicit "selectedTab" extra wins over push data and defaults to 0 when its value
        // cannot be read. A push on the "news" channel selects the buzz news tab. Any other push
        // is parsed as JSON: isChatMessage "YES" selects the chat position and, if the chats
        // manager knows chatObjectID, opens that chat at once; every other value selects the buzz
        // "you" tab. For example, {"isChatMessage":"YES","chatObjectID":"abc"} gives tab 2 plus a
        // ChatActivity when "abc" is known. Malformed JSON is logged and leaves sTabToSet
        // unchanged.
        if (intent != null) {
            if (intent.hasExtra("selectedTab")) {
                ParseApplication.sTabToSet = intent.getIntExtra("selectedTab", 0);
            } else if (intent.hasExtra(com.parse.ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL)) {
                Bundle extras = intent.getExtras();
                String channel = extras.getString(com.parse.ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL);
                if ("news".equals(channel)) {
                    ParseApplication.sTabToSet = BUZZ_POSITION;
                    ParseApplication.sInitialTabToSetInBuzz = BuzzFragment.TAB_NEWS;
                } else {
                    try {
                        JSONObject json = new JSONObject(extras.getString(com.parse.ParsePushBroadcastReceiver.KEY_PUSH_DATA));
                        String isChatMessageString = json.optString("isChatMessage", "");
                        // Only the exact text "YES" counts; a missing key yields "" and is treated
                        // as not a chat message.
                        boolean isChatMessage = "YES".equals(isChatMessageString);
                        if (isChatMessage) {
                            ParseApplication.sTabToSet = CHAT_POSITION;
                            ChatsManager chatsManager = ParseApplication.getInstance().getChatsManager();
                            Chat chat = chatsManager.getChatById(json.optString("chatObjectID"));
                            if (chat != null) {
                                Intent in = new Intent(this, ChatActivity.class);
                                in.putExtra("userName", chat.mUserName);
                                in.putExtra("roomName", chat.mRoomName);
                                in.putExtra("userId", chat.mUserId);
                                startActivity(in);
                            }

                        } else {
                            ParseApplication.sTabToSet = BUZZ_POSITION;
                            ParseApplication.sInitialTabToSetInBuzz = BuzzFragment.TAB_YOU;
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGE(TAG, "", e);
                    }
                }
            }
        }
    }

    public static void startMainActivity(Context context) {
        Intent mainIntent = new Intent(context, MainFragmentActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing instance of this screen.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void upWasClicked() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return mToggle.onOptionsItemSelected(item) || (item.getItemId() == android.R.id.home)
                ? super.onOptionsItemSelected(item)
                : super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(final Events.UpArrowClickedEvent event) {
        // The up arrow toggles the drawer: it closes the drawer when it is open and opens it
        // otherwise.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume so the action bar shows the drawer indicator instead of up. The
        // tab stored in sTabToSet, possibly set by an intent, is then applied and the badges are
        // redrawn.
        EventBus.getDefault().postSticky(
                new Events.SetDrawerInsteadOfUp());
        selectItem(ParseApplication.sTabToSet);
        refreshBadge();
    }

    /**
     * Maps a drawer row's view id to positions 0 to 4, and unknown ids fall back to 0. Choosing
     * buzz or chat clears that counter and posts a RefreshCounterStickyUiEvent, so the badge
     * redraws through the event handler before the tab changes.
     */
    public void drawerItemClickListener(View view) {
        int id;
        switch (view.getId()) {
            case R.id.date_item_rl:
                id = 0;
                break;
            case R.id.play_item_rl:
                id = 1;
                break;
            case R.id.chat_item_rl:
                id = 2;
                break;
            case R.id.buzz_item_rl:
                id = 3;
                break;
            case R.id.me_item_rl:
                id = 4;
                break;
            default:
                id = 0;
                break;
        }

        if (id == BUZZ_POSITION) {
            ParseApplication.sCounter = 0;
            EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());

        }
        if (id == CHAT_POSITION) {
            ParseApplication.getInstance().getChatsManager().mChatCounter = 0;
            EventBus.getDefault().postSticky(new Events.RefreshCounterStickyUiEvent());

        }

        selectItem(id);
    }

    /**
     * Child index i is treated as position i, so the drawer's children must be ordered the same
     * way as the position numbers.
     */
    private void setItemSeletion(int position) {
        for (int i = 0; i < mDrawerMenuLl.getChildCount(); i++) {
            mDrawerMenuLl.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Sets the buzz counter shared through ParseApplication and redraws at once.
     */
    public void setBadgeCounterValue(int count) {
        ParseApplication.sCounter = count;
        refreshBadge();
    }

    public void onEventMainThread(Events.RefreshCounterStickyUiEvent event) {
        // Removed from the sticky store so the same refresh is not delivered again to a later
        // subscriber.
        EventBus.getDefault().removeStickyEvent(event);
        refreshBadge();
    }

    /**
     * Each badge update is posted to its view's message queue and runs on the UI thread. A count
     * above 0 is shown as text, for example sCounter 3 shows "3"; 0 or below hides the badge.
     */
    public void refreshBadge() {
        setLeftIcon(true);
        if (mBuzzBadgeTv != null) {
            mBuzzBadgeTv.post(new Runnable() {
                @Override
                public void run() {


                    if (mBuzzBadgeTv != null) {
                        if (ParseApplication.sCounter > 0) {
                            mBuzzBadgeTv.setText(Integer.toString(ParseApplication.sCounter));
                            mBuzzBadgeTv.setVisibility(View.VISIBLE);
                        } else {
                            mBuzzBadgeTv.setVisibility(View.GONE);
                        }
                    }
                }

            });
        }
        if (mChatBudgeTv != null) {
        mChatBudgeTv.post(new Runnable() {
            @Override
            public void run() {


                if (mChatBudgeTv != null) {
                    if (ParseApplication.getInstance().getChatsManager().mChatCounter > 0) {
                        mChatBudgeTv.setText(Integer.toString(ParseApplication.getInstance().getChatsManager().mChatCounter));
                        mChatBudgeTv.setVisibility(View.VISIBLE);
                    } else {
                        mChatBudgeTv.setVisibility(View.GONE);
                    }
                }
            }

        });
    }
    }


    /**
     * Writes the position back to sTabToSet first, so the next onResume selects the same tab. It
     * relies on getMainFragment having run, because mMainFragment is dereferenced here.
     */
    private void selectItem(int position) {
        ParseApplication.sTabToSet = position;
        setItemSeletion(ParseApplication.sTabToSet);
        mDrawerLayout.closeDrawer(mDrawerMenuLl);
        mMainFragment.setFragmentBasedOnPosition(position);
    }

    @Override
    protected D4DFragment getMainFragment() {
        // Kept in a field so that selectItem can switch the fragment's content later.
        mMainFragment = MainFragment.newInstance();
        return mMainFragment;
    }



}
