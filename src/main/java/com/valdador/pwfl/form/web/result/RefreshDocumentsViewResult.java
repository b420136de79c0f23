package com.valdador.pwfl.form.web.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The document views of a task, each as the JSON of its panel. */
@Data
@EqualsAndHashCode(callSuper = true)
public class RefreshDocumentsViewResult extends SubmitResult {
	private List<String> documentViewPanels;
}
