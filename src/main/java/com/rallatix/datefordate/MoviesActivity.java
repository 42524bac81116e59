package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.MoviesFragment;

/**
 * Opened from the movies row of EditProfile; it only supplies the fragment.
 */
public class MoviesActivity extends DateForDateFragmentActivity {

	@Override
	protected D4DFragment getMainFragment() {
		// Passes false, while the sign-up wizard passes true to the same fragment.
		return MoviesFragment.newInstance(false);
	}
}
