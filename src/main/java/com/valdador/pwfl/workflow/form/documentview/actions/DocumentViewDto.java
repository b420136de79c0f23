package com.valdador.pwfl.workflow.form.documentview.actions;

import lombok.Builder;
import lombok.Getter;

/** A document as the document views see it: its file, the file's name and its document class. */
@Getter
@Builder
public class DocumentViewDto {

	private final Long fileId;
	private final String fileName;
	private final Long documentClassId;
}
