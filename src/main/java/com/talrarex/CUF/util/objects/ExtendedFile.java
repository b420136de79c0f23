package com.talrarex.CUF.util.objects;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.WfFile;

import lombok.Getter;
import lombok.Setter;

/**
 * An archive file as the CUF servlets send it to the browser (as JSON): the file's data, its
 * version and document, the name of its class, its index values by index name, and the encoded
 * id that the download links carry.
 */
@Getter
@Setter
public class ExtendedFile {

	private Long fileId;
	private String encodedId;
	private String fileName;
	private String description;
	private String uploader;
	private Date fileDate;
	private long size;
	private String docClassName;
	private Long docClassId;
	private Long documentId;
	private int version;
	private String state;
	private String comment;
	private Map<String, String> indexes = new LinkedHashMap<String, String>();

	public ExtendedFile() {
	}

	public ExtendedFile(WfFile file) {
		this.fileId = file.getId();
		this.encodedId = Tools.encodeStringBase64(String.valueOf(file.getId()));
		this.fileName = file.getFileName();
		this.description = file.getDescription();
		this.uploader = file.getUploader();
		this.fileDate = file.getFileDate();
		this.size = file.getSize();
		if (file.getDocumentClass() != null) {
			this.docClassName = file.getDocumentClass().getName();
			this.docClassId = file.getDocumentClass().getId();
		}
		if (file.getVersion() != null) {
			this.version = file.getVersion().getVersion();
			this.state = file.getVersion().getState();
			this.comment = file.getVersion().getComment();
		}
	}
}
