package com.privavik.pulse2.common.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream whose close() leaves the wrapped stream open.
 */
public class NoCloseInputStream extends FilterInputStream {

	public NoCloseInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() {
	}
}
