package com.privavik.pulse2.client.common.internal.download;

import java.io.IOException;

/**
 * The exception to throw when a download can not be resumed, because the
 * data on resume does not match.
 * 
 */
public class MismatchedDataOnResumeException extends IOException {
	private static final long	serialVersionUID	= 1L;

	public MismatchedDataOnResumeException() {
		super();
	}

	public MismatchedDataOnResumeException(String message) {
		super(message);
	}

	public MismatchedDataOnResumeException(Throwable cause) {
		// The message stays null and the cause is attached afterwards; initCause succeeds only
		// once per instance.
		super();
		initCause(cause);
	}

	public MismatchedDataOnResumeException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
