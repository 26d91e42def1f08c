package com.privavik.pulse2.client.common.download;

import java.io.IOException;

/**
 * Signals that a file's length does not match the expected length.
 */
public class WrongFileLengthException extends IOException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, it reaches any handler that catches IOException.
	 */
	public WrongFileLengthException() {
	}

	public WrongFileLengthException(String msg) {
		super(msg);
	}

}
