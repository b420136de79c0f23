/*
 * A PrintWriter that sends every character write straight into a ByteArrayOutputStream, so the
 * text can be read back as bytes later. Strings are encoded with the platform default charset. A
 * write failure is rethrown unchecked as ServiceException.
 */
package com.valdador.pwfl.web.jsonp;

import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class FilterPrintWriter extends PrintWriter {

	/**
	 * The same stream passed to super, and kept so callers can read the captured bytes through
	 * getOut.
	 */
	private ByteArrayOutputStream out;

	public ByteArrayOutputStream getOut() {
		return out;
	}

	public void setOut(ByteArrayOutputStream out) {
		this.out = out;
	}

	public FilterPrintWriter(ByteArrayOutputStream out) {
		super(out);
		this.out = out;
	}

	@Override
	public void write(String s) {
		try {
			this.out.write(s.getBytes());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void write(int c) {
		// Casts to char, so only the low 16 bits of c are kept before the character is written as
		// a one-character string.
		write(String.valueOf((char) c));
	}

	@Override
	public void write(char[] buf, int off, int len) {
		write(new String(buf, off, len));
	}

	@Override
	public void println() {
		// Routed through write(String), so the separator lands in the byte stream like any other
		// text.
		write(System.lineSeparator());
	}

}
