package com.talrarex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date marker found in a text and the value it stands for now: &lt;CURRENTDATE&gt; is today
 * (yyyy-MM-dd), &lt;CURRENTTIME&gt; the current time (yyyy-MM-dd HH:mm), as the program fills
 * them into process variables.
 */
public class DateMarker {

	public static final String CURRENT_DATE = "<CURRENTDATE>";
	public static final String CURRENT_TIME = "<CURRENTTIME>";

	private final String originalValue;
	private final String formatedValue;

	public DateMarker(String originalValue, String formatedValue) {
		this.originalValue = originalValue;
		this.formatedValue = formatedValue;
	}

	/** The marker as written in the text. */
	public String getOriginalValue() {
		return originalValue;
	}

	/** The date the marker stands for now. */
	public String getFormatedValue() {
		return formatedValue;
	}

	/** The first marker in the text (case ignored), or null when it has none. */
	public static DateMarker getDateMarkers(String value) {
		if (value == null) {
			return null;
		}
		String upper = value.toUpperCase();
		int date = upper.indexOf(CURRENT_DATE);
		int time = upper.indexOf(CURRENT_TIME);
		if (date < 0 && time < 0) {
			return null;
		}
		Date now = new Date();
		if (time < 0 || (date >= 0 && date < time)) {
			return new DateMarker(value.substring(date, date + CURRENT_DATE.length()),
					new SimpleDateFormat("yyyy-MM-dd").format(now));
		}
		return new DateMarker(value.substring(time, time + CURRENT_TIME.length()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
	}
}
