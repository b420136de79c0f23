/*
 * body() reads the wrapped request's stream once and keeps the bytes. Each getInputStream call
 * then returns a new stream over that array, so every reader starts at the first byte, and
 * getReader decodes the same bytes with the request's encoding or UTF-8.
 */
package com.valdador.pwfl.audit.request;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the body of a request so that it can be read twice: once by the audit, which takes the
 * parameters from it (a multipart body included), and again by the handler.
 */
public class AuditRequestWrapper extends HttpServletRequestWrapper {

	private byte[] body;

	public AuditRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	private byte[] body() throws IOException {
		if (body == null) {
			InputStream in = super.getInputStream();
			// A container that gives no stream yields an empty body rather than null.
			body = in == null ? new byte[0] : IOUtils.toByteArray(in);
		}
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(body());
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				// True once every kept byte is read; an empty body is finished at once.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// Built on getInputStream, so the reader also sees the kept bytes, not the container's own
		// reader.
		String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : "UTF-8";
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
	}
}
