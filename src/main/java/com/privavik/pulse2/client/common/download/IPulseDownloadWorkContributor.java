package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest;
import com.privavik.pulse2.client.common.internal.download.PulseWorkersGroup;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helps with downloading complex content that is not a simple file. The
 * downloaded content is represented by PulseDownloadRequest instances, and
 * their work is done following the sequence outlined here.
 * 
 * @see com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest
 */
public interface IPulseDownloadWorkContributor {

	/**
	 * Determines the weight of this contributor when allocating workers to
	 * compete for requests.
	 * 
	 * @return the relative weight of this contributor
	 */
	public int getWeight();

	/**
	 * Allows contributed setup of the worker group.
	 * 
	 * @param group
	 *            the worker group to further set up
	 */
	public void initWorkerGroup(PulseWorkersGroup group);

	/**
	 * Called just prior to invoking runWork(workerid, requests) for this
	 * contributor. Requests for which
	 * {@link PulseDownloadRequest#getContributor()} is this both provide the
	 * content needed for processing and can be removed from the list by the
	 * contributor to indicate that they will be handled. Failure to remove a
	 * request will result in it being processed again, which is OK if the
	 * request cannot be handled at this stage.
	 * 
	 * @param requests
	 *            list of requests that may be worked on. The list may be
	 *            updated prior to returning from this call.
	 * @param m
	 *            an optional progress monitor for the operation
	 * @return true if there is still work left, false if the work associated
	 *         with these requests is considered done
	 */
	public boolean initialize(List<PulseDownloadRequest> requests,
			IProgressMonitor m);

	/**
	 * Called after initialize. The list
	 * passed will contain all requests that are still pending for which this
	 * contributor has been requested.
	 * 
	 * @param workerid
	 *            the ID of the current running worker. IDs start at 0, and will
	 *            be contiguous in the range 0 to workerCount-1 in concurrent
	 *            calls.
	 * @param requests
	 *            list of requests that may be worked on. The list may be
	 *            updated during processing and/or just before returning from
	 *            this call.
	 * @param m
	 *            an optional progress monitor for the operation
	 */
	public void runWork(int workerid, List<PulseDownloadRequest> requests,
			IProgressMonitor m);

	/**
	 * Attempts to force a stop on the work currently being performed. Expected
	 * to complete work quickly.
	 */
	public void forceStop();

	/**
	 * Retrieves the status of the work being currently done with the given ID.
	 * This is only called for IDs that have had work assigned since the last
	 * call to cleanup.
	 * 
	 * @param workerid
	 *            the ID of the current running worker. IDs start at 0, and will
	 *            be contiguous in the range 0 to workerCount-1 in concurrent
	 *            calls.
	 * 
	 * @return the status of the current work with that ID or null if no status
	 *         should be displayed for it
	 */
	public IPulseDownloadWorker getStatus(int workerid);

	/**
	 * Called once the pending requests are processed or the work is canceled,
	 * and before the next call to runWork (for this contributor).
	 * 
	 * This is guaranteed to be called after initialize and runWork are
	 * finished.
	 * 
	 * @param m
	 *            an optional progress monitor for the operation
	 */
	public void cleanup(IProgressMonitor m);

}
