package com.privavik.pulse2.client.common.internal.download;

import java.io.IOException;

/**
 * used to warn that while using a specific mirror a download got stalled
 */
public class DownloadStalledException extends IOException {

	private static final long serialVersionUID = 1L;

	public DownloadStalledException() {
		super();
	}

	public DownloadStalledException(String message) {
		super(message);
	}

	/**
	 * The message stays null here, unlike IOException(Throwable), which uses the cause's text.
	 */
	public DownloadStalledException(Throwable cause) {
		super();
		this.initCause(cause);
	}

	public DownloadStalledException(String message, Throwable cause) {
		super(message);
		this.initCause(cause);
	}
}
