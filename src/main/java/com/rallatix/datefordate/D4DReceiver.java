/*
 * Receives push broadcasts, logs each incoming intent, and hands it to ParseApplication for
 * parsing.
 */
package com.rallatix.datefordate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.util.LogUtils;

import org.json.JSONException;

public class D4DReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.makeLogTag(D4DReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LogUtils.LOGD(TAG, "onReceive:" + intent);
            ParseApplication.parsePushIntent(intent);
        } catch (JSONException e) {
            LogUtils.LOGD(TAG, "JSONException: " + e.getMessage());
        }
    }
}
