/*
 * Shows the music fragment, created with newInstance(false), as this activity's only content.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.MusicFragment;

public class MusicActivity extends DateForDateFragmentActivity {
    @Override
    protected D4DFragment getMainFragment() {
        return MusicFragment.newInstance(false);
    }
}
