package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * Represents information that may be displayed about a download being performed
 * by some {@link IPulseDownloadWorkContributor}.
 */
public interface IPulseDownloadWorker {

	/**
	 * States returned by getDownloadState for display of a single download.
	 */
	public enum DownloadState {
		DOWNLOADING, INITIALIZING, STALLED, STALLING, CONNECTING, PROCESSING, DONE, PAUSED, FAILUREWAIT
	}

	/**
	 * @return an artifact key OR NULL
	 */
	public IArtifactKey getArtifactKey();

	/**
	 * @return the visual representation of how done we are, from 0 to 1.
	 */
	public double getProgress();

	/**
	 * @return the download rate, in bytes per second.
	 */
	public double getRate();

	/**
	 * @return the number of bytes done so far in the current download.
	 */
	public long getCurrentDownloaded();

	/**
	 * @return the total size of the download
	 */
	public long getTotalSize();

	/**
	 * @return the current state of the download
	 */
	public DownloadState getDownloadState();

	/**
	 * @return the name of the server, for display purposes
	 */
	public String getServerName();

	/**
	 * @return a name that represents the download strategy being used
	 */
	public String getStrategyName();

	/**
	 * Control calls on this one download, unlike the status getters above.
	 */
	public void restartDownload();

	public boolean hasMirrors();

	/**
	 * Stops only this worker's download; the contributor's forceStop stops all of its work.
	 */
	public void forceStop();

}
