/*
 * Hosts a PhotosFragment with no user id and its last flag true, and returns that same fragment as
 * the upload callback.
 */
package com.rallatix.datefordate;

import com.rallatix.datefordate.fragments.D4DFragment;
import com.rallatix.datefordate.fragments.PhotosFragment;

public class PhotosActivity extends DateForDateFragmentActivity {
    private PhotosFragment mPhotosFragment;

    @Override
    protected D4DFragment getMainFragment() {
        mPhotosFragment = PhotosFragment.newInstance(null, false, true);
        return mPhotosFragment;
    }

    @Override
    protected OnPhotoUploadCompleted getUploadCompletedCallback() {
        // Returns null if getMainFragment has not run yet.
        return mPhotosFragment;
    }
}
