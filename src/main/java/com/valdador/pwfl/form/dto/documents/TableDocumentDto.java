package com.valdador.pwfl.form.dto.documents;

import java.util.Date;

import lombok.Data;

/** A document of a task's documents table: its file, class, version and who has it checked out. */
@Data
public class TableDocumentDto {
	private Long fileId;
	private Long documentClassId;
	private String documentClassName;
	private String fileName;
	private String description;
	private String uploader;
	private Date fileDate;
	private long size;
	private int version;
	private String state;
	private String checkOutUserName;
}
