/*
 * Shows a user's profile by placing a ProfileFragment built from the "userId" intent extra as this
 * activity's main fragment.
 */
package com.rallatix.datefordate;

import android.os.Bundle;

import com.parse.ParseObject;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.ProfileFragment;

import java.util.ArrayList;

public class ProfileActivity extends DateForDateFragmentActivity {

	ParseObject user = null;
	boolean userIsMe = false;
	String userId = "";
	ArrayList<ParseObject> movies = new ArrayList<ParseObject>();
	ArrayList<ParseObject> tv_shows = new ArrayList<ParseObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected D4DFragment getMainFragment() {
		// A missing extra makes getStringExtra return null, and that null replaces the "" default
		// and goes on to ProfileFragment.newInstance.
		userId = getIntent().getStringExtra("userId");
		return ProfileFragment.newInstance(userId);
	}

}
