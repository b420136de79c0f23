package com.valdador.pwfl.form.dto.documents;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/** A document found in the archive: its file, and its index values by index id. */
@Data
public class ArchiveDocumentDto {
	private Long fileId;
	private Long documentId;
	private Long documentClassId;
	private String fileName;
	private String description;
	private String owner;
	private Date fileDate;
	private Map<Long, String> indexes;
}
