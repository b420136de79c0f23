package com.valdador.cuf.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subject and body (HTML) of a mail, with files attached from disk and documents of the archive
 * attached by their file id.
 */
public class MailContent {

	private String subject;

	private String content;

	private List<FileAttachment> attachedFiles = new ArrayList<FileAttachment>();

	private Map<Long, String> documents = new LinkedHashMap<Long, String>();

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** Attaches a file from disk under the given name. */
	public void addAttachment(String name, String path) {
		attachedFiles.add(new FileAttachment(name, path));
	}

	/** Attaches the files at the given paths, each under its own file name. */
	public void setAttachments(List<String> paths) {
		attachedFiles = new ArrayList<FileAttachment>();
		for (String path : paths) {
			attachedFiles.add(new FileAttachment(new File(path).getName(), path));
		}
	}

	public List<FileAttachment> getAttachedFiles() {
		return attachedFiles;
	}

	/** Attaches the archive file with that id under the given name. */
	public void addDocument(Long fileId, String name) {
		documents.put(fileId, name);
	}

	/** Archive files to attach: file id and the name the recipient sees. */
	public Map<Long, String> getDocuments() {
		return documents;
	}

	public boolean hasAttachment() {
		return !attachedFiles.isEmpty() || !documents.isEmpty();
	}
}
