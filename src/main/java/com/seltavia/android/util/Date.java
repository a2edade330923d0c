package com.seltavia.android.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for API timestamps: ISO 8601 parsing and "time ago" text.
 */
public final class Date {

	private static final String TAG = Date.class.getSimpleName();

	private static final long MINUTE = 60L * 1000L;
	private static final long HOUR = 60L * MINUTE;
	private static final long DAY = 24L * HOUR;
	private static final long MONTH = 30L * DAY;
	private static final long YEAR = 365L * DAY;

	private Date() {
	}

	/**
	 * Parses an ISO 8601 date-time such as "2026-12-01T10:15:30Z", "2026-12-01T23:15:30+13:00" or
	 * "2026-12-01T10:15:30.123Z". A time without an offset is taken as UTC. Returns null when the
	 * text is null or not in that form.
	 */
	public static java.util.Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.endsWith("Z") || s.endsWith("z")) {
			s = s.substring(0, s.length() - 1) + "+0000";
		} else if (s.matches(".*[+-]\\d\\d:\\d\\d$")) {
			s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
		} else if (!s.matches(".*[+-]\\d\\d\\d\\d$")) {
			s = s + "+0000";
		}
		// fractions of a second: keep milliseconds only
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\.(\\d+)(?=[+-]\\d{4}$)").matcher(s);
		String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		if (m.find()) {
			String millis = (m.group(1) + "00").substring(0, 3);
			s = s.substring(0, m.start()) + "." + millis + s.substring(m.end());
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		try {
			return format.parse(s);
		} catch (ParseException e) {
			Log.w(TAG, "parseDate - cannot parse '" + text + "'");
			return null;
		}
	}

	/**
	 * How long ago the date was, e.g. "just now", "1 minute ago", "5 hours ago", "3 days ago",
	 * "2 months ago", "1 year ago". Dates under a minute ago or in the future give "just now",
	 * a null date gives "".
	 */
	public static String convertDateToPastString(java.util.Date date) {
		if (date == null) {
			return "";
		}
		long ago = System.currentTimeMillis() - date.getTime();
		if (ago < MINUTE) {
			return "just now";
		} else if (ago < HOUR) {
			return plural(ago / MINUTE, "minute");
		} else if (ago < DAY) {
			return plural(ago / HOUR, "hour");
		} else if (ago < MONTH) {
			return plural(ago / DAY, "day");
		} else if (ago < YEAR) {
			return plural(ago / MONTH, "month");
		}
		return plural(ago / YEAR, "year");
	}

	private static String plural(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
