/*
 * Hosts the login fragment; close takes a clicked view and just finishes the activity, which lets
 * a layout button dismiss the screen.
 */
package com.rallatix.datefordate;

import android.os.Bundle;
import android.view.View;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.LogInFragment;

public class LogIn extends DateForDateFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected D4DFragment getMainFragment() {
        return LogInFragment.newInstance();
    }

    public void close(View w) {
        finish();
    }


}
