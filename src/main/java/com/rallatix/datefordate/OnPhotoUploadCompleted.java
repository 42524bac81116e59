/*
 * Callback for a finished photo upload; PhotosActivity returns its PhotosFragment as one.
 */
package com.rallatix.datefordate;

public interface OnPhotoUploadCompleted {
    public void uploadCompleted();
}
