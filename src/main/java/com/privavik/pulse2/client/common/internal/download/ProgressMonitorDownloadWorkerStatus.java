/*
 * Wraps an Eclipse progress monitor so that one download attempt can report its status as a
 * download worker. The download code calls beginTask, worked and done to move progress toward
 * total. Status readers then scale progress/total by the descriptor's actual download size to get
 * bytes, rate and state. Cancellation combines a local flag, set by restartDownload and forceStop,
 * with the wrapped monitor.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;

public class ProgressMonitorDownloadWorkerStatus implements IPulseDownloadWorker, IProgressMonitor {
	private PulseDownloadAttempt	attempt;
	private PulseDownloadAttempt.AttemptInstance			instance;
	private IProgressMonitor monitor;
	private long	startTime;

	public ProgressMonitorDownloadWorkerStatus(PulseDownloadAttempt attempt, PulseDownloadAttempt.AttemptInstance instance, IProgressMonitor monitor) {
		this.attempt = attempt;
		this.instance = instance;
		this.monitor = monitor;
		startTime = System.currentTimeMillis();
	}

	private double	progress	= 0;
	/**
	 * The total stays 1000 until beginTask gives a non-negative value. A zero total makes
	 * getCurrentDownloaded return -1 and getProgress return 0.
	 */
	private double	total	= 1000;

	private volatile boolean	canceled;

	public IArtifactKey getArtifactKey() {
		return instance.getDescriptor().getArtifactDescriptor()
				.getArtifactKey();
	}

	public long getCurrentDownloaded() {
		if (total == 0)
			return -1;
		// For example, progress 250 of 1000 with an actual size of 8000 gives 2000 bytes. The min
		// caps the result when the reported work exceeds the total.
		return Math.min(
				(long) (progress / total * instance.getDescriptor()
						.actualDownloadSize()),
				instance.getDescriptor().actualDownloadSize());
	}

	public double getProgress() {
		return total == 0 ? 0 : Math.min(progress / total, 1);
	}

	public double getRate() {
		// This is bytes per second averaged since construction: 2000 bytes after 4000 ms gives
		// 500.
		return getCurrentDownloaded() * 1000.d
				/ (System.currentTimeMillis() - startTime);
	}

	public String getServerName() {
		return instance.getMirror().getServerName();
	}

	public DownloadState getDownloadState() {
		// Because done() sets progress to total, a finished transfer reports PROCESSING.
		if (progress >= total)
			return DownloadState.PROCESSING;
		else
			return DownloadState.DOWNLOADING;
	}

	public String getStrategyName() {
		return attempt.getStrategy().getName();
	}

	public long getTotalSize() {
		return instance.getDescriptor().actualDownloadSize();
	}

	public void restartDownload() {
		setCanceled(true);
	}

	// progress monitor interface
	public void beginTask(String name, int totalWork) {
		// An unknown (negative) total keeps the stand-in.
		total = totalWork < 0 ? total : totalWork;
		progress = 0;
	}

	public void done() {
		progress = total;
	}

	public void internalWorked(double work) {
		progress += work;
	}

	public boolean isCanceled() {
		// setCanceled(false) clears only the local flag, so a cancel on the wrapped monitor still
		// holds.
		return canceled || monitor.isCanceled();
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public void setTaskName(String name) {
	}

	public void subTask(String name) {
	}

	public void worked(int work) {
		progress += work;
	}

	public void forceStop() {
		canceled = true;
	}

	/**
	 * @return whether the repository of the downloaded descriptor has mirrors
	 */
	public boolean hasMirrors() {
		return instance.getDescriptor().getRepository().hasMirrors();
	}
}
