package com.rallatix.datefordate.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picture from the camera or the gallery into a centre-cropped PNG of a given size in the
 * app's files folder.
 */
public class CropUtils {
    private static final String TAG = LogUtils.makeLogTag(CropUtils.class);
    private static final int REQUEST_CAMERA = 1;

    /**
     * Where the camera was asked to write its picture. Set before the camera starts, read when it
     * returns.
     */
    public static Uri mImageCaptureUri;

    public interface CropResultListener {
        void onCropResult(String filename);
    }

    /**
     * Request 1 reads the camera's file at mImageCaptureUri, any other request the picture the
     * gallery returned in data. The centre of the picture, in the proportions of width x height,
     * is scaled to exactly that size and written as PNG under filename; the listener then gets the
     * file's absolute path. A picture that can't be read or written shows an error dialog instead.
     */
    public static void handleCropResult(Activity activity, int requestCode, Intent data, int width, int height,
                                        String filename, CropResultListener listener) {
        try {
            final Uri uri = (requestCode == REQUEST_CAMERA) ? mImageCaptureUri : data.getData();
            final Bitmap picture = decode(activity, uri, width, height);
            if (picture == null) {
                throw new IOException("Not a picture: " + uri);
            }
            final Bitmap cropped = cropAndScale(picture, width, height);
            final File file = new File(activity.getFilesDir(), filename);
            final FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            listener.onCropResult(file.getAbsolutePath());
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "", e);
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
                    "Error opening file", "Something went wrong", R.drawable.notification_negicon));
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that still covers width x height, so a large
     * camera picture is not loaded whole. Returns null when the data is not a picture.
     */
    private static Bitmap decode(Activity activity, Uri uri, int width, int height) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = activity.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        in = activity.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Example: 1200 x 800 to 640 x 640 takes the middle 800 x 800 and scales it down.
     */
    private static Bitmap cropAndScale(Bitmap picture, int width, int height) {
        final float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
        final int cropWidth = Math.min(picture.getWidth(), Math.round(width / scale));
        final int cropHeight = Math.min(picture.getHeight(), Math.round(height / scale));
        final Bitmap cropped = Bitmap.createBitmap(picture,
                (picture.getWidth() - cropWidth) / 2, (picture.getHeight() - cropHeight) / 2,
                cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }
}
