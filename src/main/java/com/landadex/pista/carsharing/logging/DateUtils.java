package com.landadex.pista.carsharing.logging;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.concurrent.TimeUnit;

/**
 * Date conversions between the server and the screens. Server dates are ISO-8601 with an offset,
 * e.g. "2015-12-25T10:30:00.000+01:00"; screen dates use "dd/MM/yyyy HH:mm" in the device's time
 * zone, e.g. "25/12/2015 10:30". Methods taking a "screen date" expect that format, as produced by
 * reformatDate or typed in the date fields. A text that does not parse throws
 * IllegalArgumentException.
 */
public final class DateUtils {

	/** Format of the dates shown and typed on screen. */
	private static final DateTimeFormatter SCREEN_FORMAT = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");

	/** Reads any ISO-8601 date-time, with or without milliseconds and offset. */
	private static final DateTimeFormatter SERVER_PARSER = ISODateTimeFormat.dateTimeParser();

	/** Format of the dates sent to the server: ISO-8601 with milliseconds and offset. */
	private static final DateTimeFormatter SERVER_FORMAT = ISODateTimeFormat.dateTime();

	private DateUtils() {
	}

	/**
	 * Server date to screen date, in the device's time zone. A null date gives "".
	 */
	public static String reformatDate(String serverDate) {
		if (serverDate == null) {
			return "";
		}
		return SCREEN_FORMAT.print(SERVER_PARSER.parseDateTime(serverDate));
	}

	/**
	 * Server date to the text shown for a booking's pickup or return: the screen date.
	 */
	public static String formatDateTime(String serverDate) {
		return reformatDate(serverDate);
	}

	/**
	 * Two server dates to one text, e.g. "25/12/2015 10:30 - 25/12/2015 12:00".
	 */
	public static String formatRange(String serverStart, String serverEnd) {
		return reformatDate(serverStart) + " - " + reformatDate(serverEnd);
	}

	/**
	 * Milliseconds as "1h 30m" under 24 hours and "1g 1h 0m" from 24 hours on (g counts days); a
	 * negative value gets a leading "-".
	 */
	public static String formatDuration(long millis) {
		String sign = millis < 0 ? "-" : "";
		long absMillis = Math.abs(millis);
		if (TimeUnit.MILLISECONDS.toHours(absMillis) <= 23) {
			return sign + String.format("%dh %dm", TimeUnit.MILLISECONDS.toHours(absMillis),
					TimeUnit.MILLISECONDS.toMinutes(absMillis) % 60);
		}
		return sign + String.format("%dg %dh %dm", TimeUnit.MILLISECONDS.toDays(absMillis),
				TimeUnit.MILLISECONDS.toHours(absMillis) % 24, TimeUnit.MILLISECONDS.toMinutes(absMillis) % 60);
	}

	/**
	 * Milliseconds from screen date "to" to screen date "from", i.e. from minus to: negative when
	 * "from" is earlier. durationBetween(date, now) equals timeUntil(date); callers take the
	 * absolute value when they need a gap.
	 */
	public static long durationBetween(String from, String to) {
		return parse(from).getMillis() - parse(to).getMillis();
	}

	/**
	 * Milliseconds from now until the screen date: negative once the date has passed.
	 */
	public static long timeUntil(String screenDate) {
		return parse(screenDate).getMillis() - DateTimeUtils.currentTimeMillis();
	}

	/**
	 * True when the range start..end is empty or reversed, i.e. end is not after start; callers
	 * reject the dates then.
	 */
	public static boolean isNotAfter(String start, String end) {
		return !parse(end).isAfter(parse(start));
	}

	/**
	 * True when the second screen date is strictly before the first, like isNotAfter reading its
	 * second argument against the first: isBefore(pickup, delivery) is true when the delivery
	 * comes before the pickup, and isBefore(now, date) when the date has passed.
	 */
	public static boolean isBefore(String reference, String date) {
		return parse(date).isBefore(parse(reference));
	}

	/**
	 * Screen date to a DateTime.
	 */
	public static DateTime parseDateTime(String screenDate) {
		return parse(screenDate);
	}

	/**
	 * Screen date plus the given minutes, as a DateTime.
	 */
	public static DateTime addMinutes(String screenDate, int minutes) {
		return parse(screenDate).plusMinutes(minutes);
	}

	/**
	 * Screen date to server date, e.g. "25/12/2015 10:30" to "2015-12-25T10:30:00.000+01:00".
	 */
	public static String convertDate(String screenDate) {
		return SERVER_FORMAT.print(parse(screenDate));
	}

	private static DateTime parse(String screenDate) {
		return SCREEN_FORMAT.parseDateTime(screenDate);
	}
}
