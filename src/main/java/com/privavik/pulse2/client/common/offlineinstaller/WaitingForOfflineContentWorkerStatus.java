/*
 * Stands in as a download worker that has not started. It reports the initializing state and zero
 * progress. It returns -1 for size, downloaded bytes and rate, a null artifact key, an empty
 * strategy name and no mirrors. Its restart and stop calls do nothing.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

public class WaitingForOfflineContentWorkerStatus implements IPulseDownloadWorker{

	@Override
	public IArtifactKey getArtifactKey() {
		return null;
	}

	@Override
	public long getCurrentDownloaded() {
		return -1;
	}

	@Override
	public double getProgress() {
		return 0;
	}

	@Override
	public double getRate() {
		return -1;
	}

	/**
	 * The displayed server name is a configurable text read through the property service, with a
	 * default text passed as the second argument.
	 */
	@Override
	public String getServerName() {
		return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.wating.file.transfers.from.installers", "waiting for file transfers from installer");
	}

	@Override
	public DownloadState getDownloadState() {
		return DownloadState.INITIALIZING;
	}

	@Override
	public String getStrategyName() {
		return "";
	}

	@Override
	public long getTotalSize() {
		return -1;
	}

	@Override
	public void restartDownload() {
	}

	@Override
	public void forceStop() {
	}

	@Override
	public boolean hasMirrors() {
		return false;
	}

}
