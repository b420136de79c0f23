package com.valdador.pwfl.form.web.form;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A search of the archive: the document class and the index values (by index id) the documents must have. */
@Getter
@Setter
public class SearchDocumentsInArchiveForm {
	private Long documentClassId;
	private Map<Long, Object> indexes;
}
