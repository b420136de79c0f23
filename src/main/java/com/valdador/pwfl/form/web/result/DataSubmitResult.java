package com.valdador.pwfl.form.web.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** An answer with one page of rows and the number of rows over all pages. */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataSubmitResult<T> extends SubmitResult {
	private List<T> data;
	private long total;
}
