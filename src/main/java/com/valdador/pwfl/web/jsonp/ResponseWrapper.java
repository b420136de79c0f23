package com.valdador.pwfl.web.jsonp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps what the wrapped handler writes (through the stream or the writer) in memory, so that
 * the JSONP filter can put it inside the callback. An error sent by the handler is kept too: its
 * status is set and its message becomes the body.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					buffer.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					buffer.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : "UTF-8";
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), encoding));
		}
		return writer;
	}

	@Override
	public void flushBuffer() {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void sendError(int sc) {
		setStatus(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		setStatus(sc);
		if (msg != null) {
			// UTF-8, as the JSONP filter reads the message
			flushBuffer();
			getOutputStream().write(msg.getBytes("UTF-8"));
		}
	}

	/** Everything written so far. */
	public byte[] getData() {
		flushBuffer();
		return buffer.toByteArray();
	}
}
