/*
 * Static time helpers: format epoch milliseconds with a pattern, test whether a timestamp falls on
 * today's date in the default calendar, and parse a clock string into milliseconds.
 */
package com.baidu.music.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time Util
 * 
 */
public class TimeUtil {

	/**
	 * parse time to string with format
	 * 
	 * @param time
	 */
	public static String format(long time, String format) {
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public static boolean isToday(long time) {

		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH);
		int day=calendar.get(Calendar.DAY_OF_MONTH);

		Calendar today=Calendar.getInstance();
		today.setTime(new Date());
		int ty=today.get(Calendar.YEAR);
		int tm=today.get(Calendar.MONTH);
		int td=today.get(Calendar.DAY_OF_MONTH);

		// Year, month and day are all compared, so the same day of the month in another month or
		// year is not today.
		if (ty==year && tm==month && td==day) {
			return true;
		}

		return false;
	}

	public static long getTime(String hourTime) {

		// kk is the hour from 1 to 24, and S reads the digits after the seconds as milliseconds.
		// With no date fields, the result is an offset from 1 January 1970 local midnight and
		// depends on the time zone. A failed parse returns 0.
		SimpleDateFormat formatter = new SimpleDateFormat ("kk:mm:ssS");
		Date date;
		long time = 0;
		try {
			date = formatter.parse(hourTime);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}
}
