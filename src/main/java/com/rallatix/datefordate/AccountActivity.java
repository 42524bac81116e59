/*
 * Supplies the account screen's fragment to the shared fragment-hosting activity base class.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.AccountFragment;
import com.rallatix.datefordate.fragments.D4DFragment;

public class AccountActivity extends DateForDateFragmentActivity {
    @Override
    protected D4DFragment getMainFragment() {
        return AccountFragment.newInstance();
    }
}
