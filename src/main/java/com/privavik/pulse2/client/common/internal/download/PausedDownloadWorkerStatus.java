package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * The status of download progress for the paused worker. Most values are set to
 * -1 to indicate not available.
 */
public class PausedDownloadWorkerStatus implements IPulseDownloadWorker {
	public IArtifactKey getArtifactKey() {
		return null;
	}

	public long getCurrentDownloaded() {
		// -1 means the value is not available while paused.
		return -1;
	}

	public double getProgress() {
		// Progress is 0 rather than -1, so callers computing fractions still get a usable value.
		return 0;
	}

	public double getRate() {
		return -1;
	}

	public String getServerName() {
		return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.download.details.download.rate.paused.label", "paused");
	}

	public DownloadState getDownloadState() {
		return DownloadState.PAUSED;
	}

	public String getStrategyName() {
		return "";
	}

	public long getTotalSize() {
		return -1;
	}

	/**
	 * Nothing is running while paused, so restarting and stopping have nothing to act on.
	 */
	public void restartDownload() {
		// NOP
	}

	public void forceStop() {
		// NOP
	}

	/**
	 * A paused worker never reports mirrors.
	 */
	public boolean hasMirrors() {
		return false;
	}
}
