package com.privavik.pulse2.client.common.download;

/**
 * A listener that will be notified whenever the amount of data still to download changes.
 */
public interface IDownloadRemainingListener {

	/**
	 * Called by a download engine whenever there is a need to notify the listener about a change in the number of bytes remaining to
	 * be downloaded.
	 * 
	 * @param newRemainderInBytes
	 *            a value representing the byte count remaining to download. 0 signals completion of the current feedback loop, and
	 *            will be delivered when there are no further bytes expected following previous calls with non-zero values.
	 * 
	 * @param timeInMillis
	 *            an estimate of the remaining time to download the remaining bytes, in milliseconds. May be zero only when the
	 *            <em>newRemainderInBytes</em> is also zero.
	 */
	public void setRemainingSize(long newRemainderInBytes, long timeInMillis);

	/**
	 * A call to indicate whether network failures are occuring or not.
	 * 
	 * @param flag
	 *            <code>true</code> to indicate that network failures are occuring during the download we observe.
	 */
	public void setNetworkFailuresOccuring(boolean flag);

}
