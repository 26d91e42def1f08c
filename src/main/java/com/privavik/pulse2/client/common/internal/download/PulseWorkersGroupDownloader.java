/*
 * Wraps one download worker for its group and forwards every call to it, except that the state and
 * server name it reports are replaced while the group makes the worker wait after failures. The
 * group reads and writes the package-visible fields directly, so the wrapper itself holds no logic
 * beyond that choice.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * Wraps a {@link PulseDownloadWorker} so that its group can track the
 * worker's consecutive failures and override its reported state while it
 * waits after failures.
 * 
 */
public final class PulseWorkersGroupDownloader implements IPulseDownloadWorkerExtended {
	PulseDownloadWorker actualWorker;
	/**
	 * Raised by the group on each failure except FileNotFoundException and reset to 0 on success;
	 * above 4 the worker must wait before retrying.
	 */
	int consecutiveFailures = 0;
	/**
	 * The group sets this to FAILUREWAIT only while the worker sleeps and clears it in a finally
	 * block; null means the real state is reported.
	 */
	IPulseDownloadWorker.DownloadState overrideState;

	protected PulseWorkersGroupDownloader(PulseDownloadWorker actualWorker) {
		this.actualWorker = actualWorker;
	}

	@Override
	public final IArtifactKey getArtifactKey() {
		return actualWorker.getArtifactKey();
	}

	@Override
	public final double getProgress() {
		return actualWorker.getProgress();
	}

	@Override
	public final double getRate() {
		return actualWorker.getRate();
	}

	@Override
	public final long getCurrentDownloaded() {
		return actualWorker.getCurrentDownloaded();
	}

	@Override
	public final long getTotalSize() {
		return actualWorker.getTotalSize();
	}

	@Override
	public final IPulseDownloadWorker.DownloadState getDownloadState() {
		// Read once into a local, so a clear by the group between the check and the return cannot
		// turn the result into null.
		IPulseDownloadWorker.DownloadState state = overrideState;
		if (state != null)
			return state;
		return actualWorker.getDownloadState();
	}

	@Override
	public final String getServerName() {
		// While waiting, a configured text replaces the host name in reports.
		if (overrideState != null)
			return DelegatingPropertyService.getInstance().getStringProperty(
					"com.privavik.pulse.client.waiting.due.to.failures", "waiting due to failures");
		return actualWorker.getServerName();
	}

	@Override
	public final String getStrategyName() {
		return actualWorker.getStrategyName();
	}

	@Override
	public final void restartDownload() {
		actualWorker.restartDownload();
	}

	@Override
	public final void forceStop() {
		actualWorker.forceStop();
	}

	@Override
	public final boolean hasMirrors() {
		return actualWorker.hasMirrors();
	}

	@Override
	public final boolean cancel() {
		return actualWorker.cancel();
	}

	@Override
	public final boolean isDone() {
		return actualWorker.isDone();
	}

	@Override
	public final void join() throws InterruptedException {
		actualWorker.join();
	}

	@Override
	public final void pause() {
		actualWorker.pause();
	}

	@Override
	public final void resume() {
		actualWorker.resume();
	}

}
