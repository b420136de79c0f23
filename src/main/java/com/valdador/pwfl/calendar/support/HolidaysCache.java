package com.valdador.pwfl.calendar.support;

import com.talrarex.CUF.util.extension.HolidaysFunctions;

import java.time.LocalDate;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The public holidays of a year (HolidaysFunctions: the statutory days off), worked out once per year and kept.
 */
@Component
public class HolidaysCache {

	private final Map<Integer, List<LocalDate>> holidaysByYear = new ConcurrentHashMap<>();

	/** The year's public holidays in date order (weekends are not among them). */
	public List<LocalDate> getHolidaysForYear(int year) {
		return holidaysByYear.computeIfAbsent(year, HolidaysCache::holidaysOf);
	}

	private static List<LocalDate> holidaysOf(int year) {
		LocalDate first = LocalDate.of(year, 1, 1);
		return Collections.unmodifiableList(first.datesUntil(first.plusYears(1))
				.filter(day -> HolidaysFunctions.isPublicHoliday(new GregorianCalendar(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth())))
				.collect(Collectors.toList()));
	}
}
