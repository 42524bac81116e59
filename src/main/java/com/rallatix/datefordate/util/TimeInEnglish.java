/*
 * Formats an elapsed time in milliseconds as a relative phrase such as "3 minutes ago", using the
 * largest unit that fits, up to weeks, or returns a caller-given string for short durations.
 */
package com.rallatix.datefordate.util;

public class TimeInEnglish {
	public static String englishTimeOf(long millis, long threshold, String zero) {
		long second = 1000;
		long minute = 60 * second;
		long hour = 60 * minute;
		long day = 24 * hour;
		long week = 7 * day;
		
		String timeString = zero;

		// Durations at or below threshold return zero unchanged. Otherwise values are truncated:
		// 90,000 ms is under an hour, and 90,000 / 60,000 = 1 gives "1 minute ago"; 10 days gives
		// "1 week ago".
		if (millis > threshold) {
			if (millis < minute) {
				long seconds = millis / second;
				timeString = pluralizeTime((int) seconds, "second") + " ago";
			} else if (millis < hour) {
				long minutes = millis / minute;
				timeString =  pluralizeTime((int) minutes, "minute") + " ago";
			} else if (millis < day) {
				long hours = millis / hour;
				timeString = pluralizeTime((int) hours, "hour") + " ago";
			} else if (millis < week) {
				long days = millis / day;
				timeString = pluralizeTime((int) days, "day") + " ago";
			} else {
				long weeks = millis / week;
				timeString = pluralizeTime((int) weeks, "week") + " ago";
			}
		} 
		
		return timeString;
	}

    private static String pluralizeTime(int value, String timeUnit)
    {
        // Only exactly 1 is singular, so 0 gives "0 seconds".
        String s = (value == 1) ? "" : "s";
        return value + " " + timeUnit + s;
    }
}
