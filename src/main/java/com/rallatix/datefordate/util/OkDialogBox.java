package com.rallatix.datefordate.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain message dialog whose only button closes it.
 */
public class OkDialogBox {

    public static void show(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
