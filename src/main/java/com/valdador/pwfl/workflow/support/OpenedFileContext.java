package com.valdador.pwfl.workflow.support;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file as a user gets it after the read hooks ran: the content stream, the name (without
 * extension), the extension, the MIME type, and whether it must be shown sandboxed (null: decide by
 * the MIME type).
 */
@Getter
@AllArgsConstructor
public class OpenedFileContext {

	private final InputStream inputStream;
	private final String fileName;
	private final String extension;
	private final String mimeType;
	private final Boolean sandbox;
}
