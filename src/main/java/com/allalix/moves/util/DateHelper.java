package com.allalix.moves.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.allalix.moves.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic and formatting. Calendar days are those of the device's current time zone,
 * read on every call so a zone change takes effect at once.
 *
 * The backend's date-times are ISO 8601 basic form with the zone offset, as in
 * 20140315T142030+0200 (segment and activity startTime/endTime); formatDate writes that form and
 * parseDate reads it back, as well as plain days (20140315) and date-times with milliseconds.
 */
public final class DateHelper {

	private static final DateTimeFormatter dateTimeFormat = new DateTimeFormatterBuilder()
			.append(ISODateTimeFormat.basicDateTimeNoMillis().getPrinter(), new DateTimeParser[] {
					ISODateTimeFormat.basicDateTimeNoMillis().getParser(),
					ISODateTimeFormat.basicDateTime().getParser(),
					ISODateTimeFormat.basicDate().getParser() })
			.toFormatter();

	private DateHelper() {
	}

	private static DateTimeZone zone() {
		return DateTimeZone.forTimeZone(TimeZone.getDefault());
	}

	private static LocalDate dayOf(long millis) {
		return new LocalDate(millis, zone());
	}

	/**
	 * Formats in the backend's date-time form, in the current time zone.
	 */
	public static String formatDate(Date date) {
		return dateTimeFormat.withZone(zone()).print(date.getTime());
	}

	/**
	 * Parses the backend's date-time form (a plain day is local midnight). Throws
	 * IllegalArgumentException for text in no known form.
	 */
	public static Date parseDate(String formatted) {
		return dateTimeFormat.withZone(zone()).parseDateTime(formatted).toDate();
	}

	/**
	 * True when the formatted date lies in [start, end); all three are in formatDate's form.
	 */
	public static boolean isWithinRange(String date, String start, String end) {
		long time = parseDate(date).getTime();
		return parseDate(start).getTime() <= time && time < parseDate(end).getTime();
	}

	/**
	 * Local midnight starting the day that contains millis.
	 */
	public static long startOfDayMillis(long millis) {
		return dayOf(millis).toDateTimeAtStartOfDay(zone()).getMillis();
	}

	public static Date startOfToday() {
		return new Date(startOfDayMillis(System.currentTimeMillis()));
	}

	public static Date startOfYesterday() {
		DateTime today = new DateTime(startOfDayMillis(System.currentTimeMillis()), zone());
		return today.minusDays(1).withTimeAtStartOfDay().toDate();
	}

	public static boolean isToday(Date date) {
		return isSameDayMillis(date.getTime(), System.currentTimeMillis());
	}

	public static boolean isYesterday(Date date) {
		return dayOf(date.getTime()).equals(dayOf(System.currentTimeMillis()).minusDays(1));
	}

	public static boolean isSameDayMillis(long first, long second) {
		return dayOf(first).equals(dayOf(second));
	}

	/**
	 * Same calendar day, each calendar read in its own time zone.
	 */
	public static boolean isSameDay(Calendar first, Calendar second) {
		return first.get(Calendar.ERA) == second.get(Calendar.ERA)
				&& first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Compares the calendar days of two dates: negative when first is on an earlier day, 0 on the
	 * same day, positive on a later day. With no second date (no cut-off) there is nothing to
	 * compare and the result is 0.
	 */
	public static int compareDates(Date first, Date second) {
		if (first == null || second == null) {
			return 0;
		}
		return dayOf(first.getTime()).compareTo(dayOf(second.getTime()));
	}

	/**
	 * Number of calendar days from the day of from to the day of to, both counted: the same day
	 * gives 1, yesterday to today gives 2.
	 */
	public static int daysBetween(long from, long to) {
		return Days.daysBetween(dayOf(from), dayOf(to)).getDays() + 1;
	}

	/**
	 * Whole minutes from from to to.
	 */
	public static int minutesBetween(long from, long to) {
		return (int) ((to - from) / DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * True when the two dates are on different days or on different sides of noon.
	 */
	public static boolean crossesNoonOrDay(Date first, Date second) {
		DateTime a = new DateTime(first.getTime(), zone());
		DateTime b = new DateTime(second.getTime(), zone());
		return !a.toLocalDate().equals(b.toLocalDate()) || (a.getHourOfDay() < 12) != (b.getHourOfDay() < 12);
	}

	/**
	 * Formats a duration in seconds (fractions of a minute are dropped).
	 *
	 * Abbreviated, with units: "1 h 20 min" or "45 min", taken from the string resources when
	 * resources are given. Otherwise the compact number shown over a unit label: "1:20" (hours and
	 * minutes) from one hour up, else the minutes, "45".
	 *
	 * @param resources resources for the unit strings, may be null
	 * @param sb builder to reuse, may be null
	 */
	public static String formatDuration(Resources resources, StringBuilder sb, long seconds, boolean abbreviated) {
		final long hours = seconds / 3600;
		final long minutes = (seconds % 3600) / 60;
		final StringBuilder out = (sb != null) ? sb : new StringBuilder();
		out.setLength(0);
		if (abbreviated) {
			if (hours > 0) {
				String format = (resources != null)
						? resources.getString(R.string.m_general_duration_hours_and_minutes) : "%1$d h %2$d min";
				out.append(String.format(format, hours, minutes));
			} else {
				String format = (resources != null)
						? resources.getString(R.string.m_general_duration_minutes) : "%1$d min";
				out.append(String.format(format, minutes));
			}
		} else if (hours > 0) {
			out.append(hours).append(':');
			if (minutes < 10) {
				out.append('0');
			}
			out.append(minutes);
		} else {
			out.append(minutes);
		}
		return out.toString();
	}

	/**
	 * Time passed since the given moment, e.g. "2 h 5 min".
	 */
	public static String formatElapsedSince(long millis) {
		return formatDuration(null, null, (System.currentTimeMillis() - millis) / 1000, true);
	}

	/**
	 * "Today", "Yesterday" (and "n days ago" within a week), otherwise the date formatted with the
	 * DateUtils flags.
	 */
	public static String formatRelativeDay(Context context, long millis, int flags) {
		long now = System.currentTimeMillis();
		if (Math.abs(now - millis) < DateUtils.WEEK_IN_MILLIS) {
			return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS, flags).toString();
		}
		return DateUtils.formatDateTime(context, millis, flags);
	}

	/**
	 * The current offset from UTC in seconds, daylight saving included.
	 */
	public static int getUtcOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	/**
	 * The current time zone id, as in "Europe/Helsinki".
	 */
	public static String getTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

}
