package com.valdador.cuf.mail;

/**
 * A file attached to a mail: the name the recipient sees and the path of the file on disk.
 */
public class FileAttachment {

	private final String name;

	private final String path;

	public FileAttachment(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
