package com.valdador.pwfl.calendar.support;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/** Stores a LocalDateTime (the calendar keeps UTC date-times) as a timestamp column; Hibernate 4.3 has no java.time types. */
@Converter
public class LocalDateTimeConverter implements AttributeConverter<LocalDateTime, Timestamp> {

	@Override
	public Timestamp convertToDatabaseColumn(LocalDateTime value) {
		return value != null ? Timestamp.valueOf(value) : null;
	}

	@Override
	public LocalDateTime convertToEntityAttribute(Timestamp value) {
		return value != null ? value.toLocalDateTime() : null;
	}
}
