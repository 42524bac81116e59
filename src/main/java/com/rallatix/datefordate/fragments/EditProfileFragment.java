/*
 * Shows the edit-profile layout; each time the fragment resumes it sets the title from string
 * resources and turns off the left icon.
 */
package com.rallatix.datefordate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallatix.datefordate.R;

public class EditProfileFragment extends D4DFragment {

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getResources().getString(R.string.edit_profile_title));
        setLeftIcon(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.edit_profile, container, false);
        return mView;
    }

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }
}
