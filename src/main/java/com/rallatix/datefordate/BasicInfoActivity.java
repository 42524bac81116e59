/*
 * Hosts the basic-info fragment outside the sign-up flow and keeps a reference to the fragment it
 * creates.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.BasicInfoFragment;
import com.rallatix.datefordate.fragments.D4DFragment;

public class BasicInfoActivity extends DateForDateFragmentActivity {

    private BasicInfoFragment mBasicInfoFragment;

    @Override
    protected D4DFragment getMainFragment() {
        // Fixed to false, so this activity opens the fragment only in its non-sign-up mode.
        boolean isSignUp = false;

        mBasicInfoFragment = BasicInfoFragment.newInstance(isSignUp);

        return mBasicInfoFragment;
    }
}
