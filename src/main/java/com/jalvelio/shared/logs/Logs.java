package com.jalvelio.shared.logs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class Logs {
	private final static String LOG_SUFFIX = ".log";
	/**
	 * Uses the system default zone, so the same instant gives different names on machines in
	 * different zones.
	 */
	private final static DateTimeFormatter LOG_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH).withLocale(Locale.ENGLISH).withZone(ZoneId.systemDefault());

	public static Instant parseLogDate(String date) throws ParseException {
		// Parses in the default zone too, so it reads back what getLogDate writes on the same
		// machine; a new formatter each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMddHHmmss").parse(date).toInstant();
	}

	/**
	 * Generate "yyyyMMddHHmmss" string for given instant
	 *
	 * @param time
	 * 		an instant
	 *
	 * @return The formatted date-time string
	 */
	public static String getLogDate(Instant time) {
		return LOG_NAME_FORMAT.format(time);
	}

	/**
	 * Creates a log name with the given date-time in a standard format. 
	 *
	 * @param prefix
	 * 		a prefix for the log name trough which the user can also provide the folder.
	 * @param time
	 * 		the date-time to put in the log name.
	 *
	 * @return The log name.
	 */
	public static String newLogName(String prefix, Instant time) {
		// The prefix is not changed, so it may hold a folder path; at 14:03:09 on a given day the
		// name ends in a date like "...140309.log".
		return prefix + getLogDate(time) + LOG_SUFFIX;
	}

}
