/*
 * Converts between the backend's UTC timestamp strings, epoch milliseconds and Date objects, and
 * builds display text from them: relative "ago" labels, chat times that show only the clock for
 * today, and strings in the device's local zone. Each method creates its own SimpleDateFormat and
 * sets it to UTC, because the 'Z' in the backend pattern is a quoted literal and not a zone field.
 * Parse and format failures are caught and printed, so callers get a fallback value of 0, null, ""
 * or false instead of an exception.
 */
package com.melmevel.utils;

import android.content.Context;

import com.melmevel.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	public static final String ATTIC_TV_BACKEND_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String COVER_TIME_FORMAT = "dd MMM, EEEE";
	
	// Time units measured in minutes
	private static long minute = 1;
	private static long hour = 60;
	private static long day = 1440;
	private static long week = 10080;
	/**
	 * A month is taken as 30 days (43200 / 1440), and a year as 12 such months (518400 minutes =
	 * 360 days).
	 */
	private static long month = 43200;
	private static long year = 518400;
	
	public static String getCurrentDate() {
		SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String currentDateandTime = df.format(new Date());
		return currentDateandTime;
	}

	/**
	 * Returns epoch milliseconds for a backend string such as "2014-03-01T10:00:00.000Z", or 0 if
	 * parsing fails.
	 */
	public static long dateStringToMilliseconds(String datetime) {
		long ret = 0;
		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date input = df.parse(datetime);

			ret = input.getTime();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/*
	 * --------------------------------------------
	 * With the format of: yyyy-MM-dd'T'HH:mm:ss.SSS'Z', the length is 24
	 * --------------------------------------------
	 */
	public static String millisecondsToDateString(long milliSeconds){
		// Create a DateFormatter object for displaying date in specified format.
		DateFormat formatter = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);

		// The literal 'Z' in the pattern is not a zone field, so the zone must be set to UTC.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Create a calendar object that will convert the date and time value in milliseconds to date. 
		Calendar calendar = Calendar.getInstance();
		// Because the formatter is set to UTC, the output does not depend on the device zone held
		// by the Calendar.
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Returns how long ago the given backend time was, e.g. "just now",
	 * or the ago prefix followed by a count of minutes, hours, days, weeks, months or years.
	 */
	public static String getRelativeTimeFormat(String datetime, Context context) {

		// Stays null when datetime is null, empty or unparsable.
		String relativeTime = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));

			if (datetime != null && datetime.length() > 0) {
				Date input = df.parse(datetime);
				Date now = new Date();

				// A time in the future gives a negative value, which getTimeStr reports as "just
				// now".
				long elapsed = now.getTime() - input.getTime();
				relativeTime = getTimeStr(elapsed, context);

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return relativeTime;
	}
	
	private static String getTimeStr(long millis, Context context) {
		// Integer division truncates, so 150,000 ms becomes 2 minutes and 59,999 ms becomes 0.
		int minutes = (int) (millis / (1000 * 60));
		String result;
		// Any count under one minute, including a negative count, falls in this branch.
		if (minutes < minute) {
			result = context.getString(R.string.just_now);
		} else {
			int num;
			String unit;
			// Branches are tried from smallest to largest unit; for example, 150 minutes is not
			// below 60 but is below 1440, so num = 150 / 60 = 2 with the hour unit.
			if (minutes < hour) {
				num = (int) (minutes / minute);
				unit = context.getString(R.string.minute);
			} else if (minutes < day) {
				num = (int) (minutes / hour);
				unit = context.getString(R.string.hour);
			} else if (minutes < week) {
				num = (int) (minutes / day);
				unit = context.getString(R.string.day);
			} else if (minutes < month) {
				num = (int)(minutes / week);
				unit = context.getString(R.string.week);
			} else if (minutes < year) {
				num = (int) (minutes / month);
				unit = context.getString(R.string.month);
			} else {
				num = (int) (minutes / year);
				unit = context.getString(R.string.year);
			}
			
			// The plural "s" is added only for the English language and only when the count is
			// above 1; other languages use the unit resource unchanged.
			if (num > 1 && Locale.getDefault().getLanguage().equals("en")) {
				unit += "s";
			}
			
			// No space is inserted, so any spacing between the number and the unit must come from
			// the string resources.
			result = num + unit;
			
			result = context.getString(R.string.ago_prefix) + result;
		}
		
		return result;
	}
	
	// Shows only the local time for today's messages, otherwise the local date and time
	public static String getChatMessageTimeFormat(String datetime) {
		
		// Returned unchanged if parsing fails.
		String ret = "";
		
		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date input = df.parse(datetime);
			
			// Both times use the same local pattern, so the first 10 characters ("MM/dd/yyyy")
			// identify the local calendar day and everything from index 11 on is "HH:mm".
			String nowLocal = getLocalTimeString(new Date(), "MM/dd/yyyy HH:mm");
			String inputLocal = getLocalTimeString(input, "MM/dd/yyyy HH:mm");
			
			// For example, "03/01/2014 18:30" on a day that is still 03/01/2014 gives "18:30"; a
			// message from any other day keeps the full string.
			if (nowLocal.substring(0, 10).equals(inputLocal.substring(0, 10))) {
				ret = inputLocal.substring(11);
			} else {
				ret = inputLocal;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	/**
	 * Formats the date in the device's default zone and locale; returns "" if formatting fails,
	 * for example when the pattern is invalid.
	 */
	public static String getLocalTimeString(Date date, String format) {
		
		String ret = "";
		
		try {
			SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
			df.setTimeZone(TimeZone.getDefault());
			ret = df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Parses a backend UTC string through stringToDate and then formats it locally; any failure
	 * along the way ends in "".
	 */
	public static String getLocalTimeString(String date, String format) {
		
		String time = "";
		
		try {
			Date d = stringToDate(date);
			time = getLocalTimeString(d, format);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return time;
	}
	
	/**
	 * True only when the parsed time is strictly later than now; equal or unparsable times give
	 * false.
	 */
	public static boolean getIsTimeFuture(String datetime) {
		boolean future = false;
		
		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date input = df.parse(datetime);
			
			Date now = new Date();
			
			long elapsed = now.getTime() - input.getTime();
			if (elapsed < 0) {
				future = true;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return future;
	}
	
	/**
	 * Returns null when the string cannot be parsed.
	 */
	public static Date stringToDate(String dateString) {
		Date date = null;
		
		try {
			SimpleDateFormat df = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = df.parse(dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return date;
	}

	/**
	 * Get the time string in UTC using the backend format
	 */
	public static String getDateCurrentTimeZone(long timestamp) {
		String ret = "";

		try {
			// The result is in the same form as millisecondsToDateString and getCurrentDate: UTC,
			// backend pattern.
			SimpleDateFormat sdf = new SimpleDateFormat(ATTIC_TV_BACKEND_TIME_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			ret = sdf.format(new Date(timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Get the time string in UTC using the specified format
	 */
	public static String getDateFormat(long timestamp, String format) {
		String ret = "";

		try {
			// No Locale is given, so month and day names follow the device default while the clock
			// stays in UTC; an invalid pattern is caught and yields "".
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			ret = sdf.format(new Date(timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

}
