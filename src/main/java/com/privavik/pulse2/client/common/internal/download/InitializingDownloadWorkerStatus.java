/*
 * Placeholder worker that stands for transfers still starting up wherever workers are listed. It
 * reports -1 for sizes and rate, progress 0, state INITIALIZING and no artifact. Its label comes
 * from the property service.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

public class InitializingDownloadWorkerStatus implements IPulseDownloadWorker {

	@Override
	public long getCurrentDownloaded() {
		return -1;
	}

	@Override
	public long getTotalSize() {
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

	@Override
	public String getServerName() {
		return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.initializing.transfers",
				"initializing transfers");
	}

	@Override
	public DownloadState getDownloadState() {
		return DownloadState.INITIALIZING;
	}

	@Override
	public IArtifactKey getArtifactKey() {
		return null;
	}

	@Override
	public void restartDownload() {
	}

	@Override
	public String getStrategyName() {
		return "";
	}

	@Override
	public void forceStop() {
	}

	@Override
	public boolean hasMirrors() {
		return false;
	}
}
