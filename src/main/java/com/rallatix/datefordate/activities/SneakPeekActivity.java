/*
 * Supplies a new SneakPeekFragment each time the base fragment activity asks for its main
 * fragment.
 */
package com.rallatix.datefordate.activities;

import com.rallatix.datefordate.DateForDateFragmentActivity;
import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.SneakPeekFragment;

public class SneakPeekActivity extends DateForDateFragmentActivity {


    @Override
    protected D4DFragment getMainFragment() {
        return SneakPeekFragment.newInstance();
    }
}
