/*
 * Hosts the TV shows list on its own screen, building TVShowsFragment with false where the sign-up
 * wizard passes true.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.TVShowsFragment;

public class TVShowsActivity extends DateForDateFragmentActivity {

	@Override
	protected D4DFragment getMainFragment() {
		return TVShowsFragment.newInstance(false);
	}
}
