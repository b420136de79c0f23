package com.valdador.pwfl.export.model;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds a column from a list of rows and the function that gives each row's cell:
 * {@code ExportColumnBuilder.create().name("Name").data(rows).by(Row::getName).build()}. A null cell is empty.
 */
public class ExportColumnBuilder<T> {

	private String name;
	private List<T> data = Collections.emptyList();
	private Function<? super T, String> by = String::valueOf;

	public static ExportColumnBuilder<Object> create() {
		return new ExportColumnBuilder<>();
	}

	public ExportColumnBuilder<T> name(String name) {
		this.name = name;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <U> ExportColumnBuilder<U> data(List<U> data) {
		ExportColumnBuilder<U> builder = (ExportColumnBuilder<U>) this;
		builder.data = data;
		return builder;
	}

	public ExportColumnBuilder<T> by(Function<? super T, String> by) {
		this.by = by;
		return this;
	}

	public ExportColumn build() {
		List<String> values = data.stream().map(row -> {
			String value = by.apply(row);
			return value == null ? "" : value;
		}).collect(Collectors.toList());
		return new ExportColumn(name, values);
	}
}
