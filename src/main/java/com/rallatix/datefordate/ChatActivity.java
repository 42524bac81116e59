/*
 * Opens a chat screen: onCreate copies the launching intent's user id, user name and room name
 * into fields, and getMainFragment passes them to the chat fragment.
 */
package com.rallatix.datefordate;

import android.content.Intent;
import android.os.Bundle;

import com.rallatix.datefordate.fragments.ChatFragment;
import com.rallatix.datefordate.fragments.D4DFragment;

public class ChatActivity extends DateForDateFragmentActivity {

    private String userId;

    private String userName = "";
    private String roomName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // getStringExtra returns null when an extra is absent, so the empty-string defaults do not
        // survive a missing extra.
        userName = intent.getStringExtra("userName");
        roomName = intent.getStringExtra("roomName");
        userId = intent.getStringExtra("userId");

        // Fields are filled before super.onCreate, so getMainFragment sees them if the base class
        // calls it during creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected D4DFragment getMainFragment() {
        return ChatFragment.newInstance(userId, userName, roomName);
    }
}
