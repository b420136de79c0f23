package com.valdador.pwfl.form.service;

/** The documents of a task form. */
public interface DocumentsService {

	/** True for a file that MS Office opens (Word, Excel, PowerPoint), by its name's extension. */
	boolean isMSOfficeDocument(String fileName);
}
