/*
 * Shows another user's photos: onCreate reads the "userId" extra, and getMainFragment passes that
 * id to a PhotosFragment with both flags false.
 */
package com.rallatix.datefordate;

import android.content.Intent;
import android.os.Bundle;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.PhotosFragment;

public class OtherUserPhotosActivity extends DateForDateFragmentActivity {
    private PhotosFragment mPhotosFragment;
    private String mUserId;

    @Override
    protected D4DFragment getMainFragment() {
        mPhotosFragment = PhotosFragment.newInstance(mUserId, false, false);
        return mPhotosFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user id must be set before super.onCreate builds the main fragment.
        Intent intent = getIntent();
        // getStringExtra returns null when the intent has no "userId" extra.
        mUserId = intent.getStringExtra("userId");
        super.onCreate(savedInstanceState);
    }
}
