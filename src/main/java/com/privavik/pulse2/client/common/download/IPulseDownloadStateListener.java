package com.privavik.pulse2.client.common.download;

/**
 * Will be notified whenever there is exiting or ending of Pulse-handled downloads
 */
public interface IPulseDownloadStateListener {

	/**
	 * Called when there are no active Pulse downloads left.
	 */
	public void downloadsStopped();

	/**
	 * Called by Pulse when a first download becomes active. If there are more downloads to begin, they may begin beyond the scope of
	 * this call.
	 */
	public void downloadsStarted();

}
