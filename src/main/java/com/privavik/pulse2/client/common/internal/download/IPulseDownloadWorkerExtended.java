package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

/**
 * download worker that can be cancelled, paused, resumed and joined
 */
public interface IPulseDownloadWorkerExtended extends IPulseDownloadWorker {
	
	boolean cancel();
	
	boolean isDone();
	
	void pause();
	
	void resume();

	/**
	 * Blocks until the worker finishes and throws if the waiting thread is interrupted.
	 */
	void join() throws InterruptedException;
}
