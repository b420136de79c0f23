package com.valdador.pwfl.features.documentspreview;

import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.WfFile;

import java.util.Date;

/**
 * One document of a process or activity as the search results preview it: its name, description,
 * document class, uploader and date, and the ShowFile.do link that opens it. With the process and
 * activity attached (the result opens an activity), the link names them, so the file is shown in
 * the context of that activity.
 */
public class DocumentPreview {

	private final Long id;

	private final String fileName;

	private final String description;

	private final String documentClassName;

	private final String uploader;

	private final Date fileDate;

	private final String link;

	public DocumentPreview(WfFile file, String processId, String activityId, boolean attachInformation) {
		this.id = file.getId();
		this.fileName = file.getFileName();
		this.description = file.getDescription();
		this.documentClassName = file.getDocumentClass() == null ? null : file.getDocumentClass().getName();
		this.uploader = file.getUploader();
		this.fileDate = file.getFileDate();
		String link = "ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(file.getId()));
		if (attachInformation) {
			link += "&processId=" + processId + "&activityId=" + activityId;
		}
		this.link = link;
	}

	public Long getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDescription() {
		return description;
	}

	public String getDocumentClassName() {
		return documentClassName;
	}

	public String getUploader() {
		return uploader;
	}

	public Date getFileDate() {
		return fileDate;
	}

	public String getLink() {
		return link;
	}
}
