/*
 * Checked exception whose four constructors pass an optional message and cause unchanged to the
 * matching Exception constructors, and it adds no state of its own.
 */
package com.privavik.pulse.client.common.fileutil;

public class InvalidSystemDataException extends Exception {
	private static final long serialVersionUID = -6601900648853343754L;

	public InvalidSystemDataException() {
	}

	public InvalidSystemDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidSystemDataException(String message) {
		super(message);
	}

	public InvalidSystemDataException(Throwable cause) {
		super(cause);
	}

}
