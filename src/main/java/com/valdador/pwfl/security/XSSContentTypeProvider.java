package com.valdador.pwfl.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The MIME types a browser runs scripts from when it shows them (markup and vector images); files of these types
 * are shown to users in a sandboxed frame.
 */
@Component
public class XSSContentTypeProvider {

	private static final List<String> XSS_PRONE_CONTENT_TYPES = Collections.unmodifiableList(Arrays.asList("text/html",
			"application/xhtml+xml", "image/svg+xml", "text/xml", "application/xml", "text/javascript", "application/javascript",
			"text/xsl", "application/xslt+xml", "text/rdf", "application/rdf+xml", "multipart/x-mixed-replace"));

	public List<String> getXSSProneContentTypes() {
		return XSS_PRONE_CONTENT_TYPES;
	}
}
