package com.talrarex.CUF.util.extension;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Days off in Poland: Saturdays, Sundays and the statutory public holidays (New Year, Epiphany,
 * Easter Sunday and Monday, 1 and 3 May, Pentecost, Corpus Christi, 15 August, 1 and 11 November,
 * Christmas Eve from 2025, 25 and 26 December), plus any extra days off the caller gives.
 */
public final class HolidaysFunctions {

	/** checkHoliday: a working day. */
	public static final int WORKING_DAY = -1;

	/** checkHoliday: a Saturday or Sunday. */
	public static final int WEEKEND = 1;

	/** checkHoliday: a public holiday or one of the extra days off. */
	public static final int HOLIDAY = 2;

	private HolidaysFunctions() {
	}

	/**
	 * WORKING_DAY (-1) when the day is a working day, WEEKEND for Saturday and Sunday, HOLIDAY for
	 * a public holiday or a day of additionalDaysOff (may be null).
	 */
	public static int checkHoliday(Calendar day, List<Calendar> additionalDaysOff) {
		int dow = day.get(Calendar.DAY_OF_WEEK);
		if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
			return WEEKEND;
		}
		if (isPublicHoliday(day)) {
			return HOLIDAY;
		}
		if (additionalDaysOff != null) {
			for (Calendar off : additionalDaysOff) {
				if (sameDay(off, day)) {
					return HOLIDAY;
				}
			}
		}
		return WORKING_DAY;
	}

	/**
	 * The date that many days after the start; when it falls on a day off, the next working day
	 * (as a payment term that ends on a holiday moves to the next working day). The start is not
	 * changed.
	 */
	public static Calendar getDateWithoutHolidays(Calendar start, int days) {
		Calendar result = (Calendar) start.clone();
		result.add(Calendar.DATE, days);
		while (checkHoliday(result, null) != WORKING_DAY) {
			result.add(Calendar.DATE, 1);
		}
		return result;
	}

	/** True for the statutory public holidays of Poland. */
	public static boolean isPublicHoliday(Calendar day) {
		int year = day.get(Calendar.YEAR);
		int month = day.get(Calendar.MONTH);
		int dom = day.get(Calendar.DAY_OF_MONTH);
		if ((month == Calendar.JANUARY && (dom == 1 || dom == 6)) || (month == Calendar.MAY && (dom == 1 || dom == 3))
				|| (month == Calendar.AUGUST && dom == 15) || (month == Calendar.NOVEMBER && (dom == 1 || dom == 11))
				|| (month == Calendar.DECEMBER && (dom == 25 || dom == 26 || (dom == 24 && year >= 2025)))) {
			return true;
		}
		Calendar easter = easterSunday(year);
		for (int offset : new int[] { 0, 1, 49, 60 }) {
			Calendar movable = (Calendar) easter.clone();
			movable.add(Calendar.DATE, offset);
			if (sameDay(movable, day)) {
				return true;
			}
		}
		return false;
	}

	/** Easter Sunday of the year (Gregorian calendar). */
	public static Calendar easterSunday(int year) {
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int dayOfMonth = ((h + l - 7 * m + 114) % 31) + 1;
		return new GregorianCalendar(year, month - 1, dayOfMonth);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
