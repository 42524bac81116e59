/*
 * Builds a QuizFragment from the "userId" and "isEditable" intent extras and serves it as the main
 * fragment; isEditable is false when the extra is absent.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.QuizFragment;

public class QuizActivity extends DateForDateFragmentActivity {

	@Override
	protected D4DFragment getMainFragment() {
		String userId = this.getIntent().getStringExtra("userId");
		boolean isEditable = this.getIntent().getBooleanExtra("isEditable",
				false);
		D4DFragment fragment = QuizFragment.newInstance(userId, false,
				isEditable);
		return fragment;
	}
}
