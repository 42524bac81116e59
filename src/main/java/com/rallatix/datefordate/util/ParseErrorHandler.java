package com.rallatix.datefordate.util;

import android.content.Context;

import com.parse.ParseException;
import com.rallatix.datefordate.Welcome;
import com.rallatix.datefordate.components.ParseApplication;

/**
 * One place for the errors every Parse call can meet. Callers show their own message when the
 * error was not dealt with here.
 */
public class ParseErrorHandler {

    /**
     * Logs the error. An invalid session (the user was logged out or deleted on the server) logs
     * the user out here too and goes back to Welcome; that counts as dealt with.
     *
     * @return true when the error was dealt with here
     */
    public static boolean handleParseError(Context context, String tag, ParseException e) {
        LogUtils.LOGE(tag, "Parse error " + e.getCode() + ": " + e.getMessage(), e);
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            ParseUserHelper.logout();
            // getContext() of a detached fragment is null, so the application stands in for it.
            Welcome.startWelcomeActivity(context != null ? context : ParseApplication.getInstance(), false);
            return true;
        }
        return false;
    }
}
