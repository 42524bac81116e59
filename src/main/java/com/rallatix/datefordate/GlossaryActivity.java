/*
 * Shows the glossary fragment, created with newInstance(false), as this activity's only content.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.GlossaryFragment;

public class GlossaryActivity extends DateForDateFragmentActivity {
    @Override
    protected D4DFragment getMainFragment() {
        return GlossaryFragment.newInstance(false);
    }
}
