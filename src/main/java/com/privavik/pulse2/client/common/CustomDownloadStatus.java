/*
 * Adds a connection-time value to the p2 download status so callers can record and read it
 * alongside the usual severity, plugin ID, message and exception.
 */
package com.privavik.pulse2.client.common;

import org.eclipse.equinox.internal.p2.repository.DownloadStatus;

/**
 * Internal p2 class extended by this custom implementation to include connection
 * time information.
 * 
 * @see DownloadStatus
 */
@SuppressWarnings("restriction")
public class CustomDownloadStatus extends DownloadStatus {

	/**
	 * Stays 0 until setConnectTime is called; the constructors only forward to the superclass and
	 * never set it.
	 */
	private long connectTime;

	public CustomDownloadStatus(int severity, String pluginId, int code,
			String message, Throwable exception) {
		super(severity, pluginId, code, message, exception);
	}

	public CustomDownloadStatus(int severity, String pluginId, String message,
			Throwable exception) {
		super(severity, pluginId, message, exception);
	}

	public CustomDownloadStatus(int severity, String pluginId, String message) {
		super(severity, pluginId, message);
	}

	public long getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

}
