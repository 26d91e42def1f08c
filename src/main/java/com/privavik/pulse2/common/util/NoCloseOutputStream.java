package com.privavik.pulse2.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose close() flushes but leaves the wrapped stream open.
 */
public class NoCloseOutputStream extends FilterOutputStream {

	public NoCloseOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		flush();
	}
}
