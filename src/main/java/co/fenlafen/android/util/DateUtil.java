package co.fenlafen.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import co.fenlafen.android.R;

/** Dates and times. */
public class DateUtil {
	/** Stored dates (birth dates), e.g. "1990-04-12" */
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

	/** A stored date (DATE_FORMAT) */
	public static LocalDate parseDate(String date) {
		return DATE_FORMAT.parseLocalDate(date.trim());
	}

	/** Date and time, e.g. "March 3, 2025, 14:05" */
	public static CharSequence getFormattedTimestamp(Context context, long time) {
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

	/** The time from reference to target, e.g. "7 days", "1 day 2 hrs", "45 min"; "0 min" when past */
	public static CharSequence getDaysHrsMinTimeUntilFormat(Context context, long referenceTime, long targetTime) {
		long minutes = Math.max(0, (targetTime - referenceTime + 30000) / 60000);
		int days = (int) (minutes / 1440), hours = (int) (minutes / 60 % 24), mins = (int) (minutes % 60);
		StringBuilder sb = new StringBuilder();
		if (days > 0) sb.append(context.getResources().getQuantityString(R.plurals.duration_days, days, days));
		if (hours > 0) sb.append(sb.length() > 0 ? " " : "").append(context.getResources().getQuantityString(R.plurals.duration_hours, hours, hours));
		if (mins > 0 || sb.length() == 0) sb.append(sb.length() > 0 ? " " : "").append(context.getResources().getQuantityString(R.plurals.duration_minutes, mins, mins));
		return sb;
	}

	/** Compares two times; null (no time) comes first */
	public static <T extends Comparable<T>> int cmp(T a, T b) {
		if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
		return a.compareTo(b);
	}
}
