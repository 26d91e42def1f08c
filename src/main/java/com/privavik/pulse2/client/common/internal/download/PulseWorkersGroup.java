package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the workers of one download run. With intelligent network fallback enabled (the property
 * defaults to true), each worker is wrapped so the group can count its consecutive failures and
 * hold it back while the network looks broken.
 */
public class PulseWorkersGroup {
	private List<IPulseDownloadWorkerExtended> workers;
	private volatile IPulseDownloadWorker[] workersArray;

	private boolean useIntelligentNetworkFallback;

	private long inFailureSince = -1;
	private final Object failureThresholdWaiter = new Object();

	private boolean encounteredFatalErrors;

	/**
	 * After initialization it becomes 'false' when all of the downloads have
	 * finished
	 */
	private boolean working;

	/** to be used in calculateThresholdMultiplier. initially 1. */
	private double minimumThresholdMultiplier = 1;

	public PulseWorkersGroup() {
		this.workers = new ArrayList<IPulseDownloadWorkerExtended>();
		this.working = true;
		useIntelligentNetworkFallback = DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.download.use.intelligent.network.fallback", true);
	}

	public synchronized int count() {
		return workers.size();
	}

	public boolean isWorking() {
		return working;
	}

	/**
	 * getIntelligentWorker uses getWorkerID as an index into workers, so each worker's ID must
	 * equal its position in add order.
	 */
	public synchronized void add(final PulseDownloadWorker newWorker) {
		if (useIntelligentNetworkFallback) {
			workers.add(new PulseWorkersGroupDownloader(newWorker));
		} else {
			workers.add(newWorker);
		}
		newWorker.associateToGroup(this);

		// rebuild on next reporting call
		workersArray = null;
	}

	/**
	 * The array is built lazily with double-checked locking. add clears it, so workers added after
	 * a call only appear once it is rebuilt.
	 */
	public IPulseDownloadWorker[] getWorkersForReporting() {
		IPulseDownloadWorker[] array = workersArray;
		if (array == null) {
			synchronized (this) {
				array = workersArray;
				if (array == null) {
					workersArray = workers.toArray(new IPulseDownloadWorker[workers.size()]);
					array = workersArray;
				}
			}
		}
		return array;
	}

	public synchronized void cancel() {
		for (IPulseDownloadWorkerExtended w : workers) {
			w.forceStop();
			w.cancel();
		}
	}

	public void waitFor() {
		// working is cleared before joining, so isWorking turns false as soon as waitFor starts,
		// not when the workers finish.
		working = false;
		// Iterating a snapshot means join does not hold the group lock. An interrupt is swallowed
		// and the next worker is joined.
		for (IPulseDownloadWorkerExtended w : getWorkersSnapshot()) {
			if (!w.isDone()) {
				try {
					w.join();
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	private synchronized ArrayList<IPulseDownloadWorkerExtended> getWorkersSnapshot() {
		return new ArrayList<IPulseDownloadWorkerExtended>(workers);
	}

	public synchronized void pause() {
		for (IPulseDownloadWorkerExtended w : workers) {
			w.pause();
		}
	}

	public synchronized void resume() {
		for (IPulseDownloadWorkerExtended w : workers) {
			w.resume();
		}
	}

	public void hadSuccess(PulseDownloadWorker worker) {
		if (!useIntelligentNetworkFallback) {
			return;
		}

		// notify success
		getIntelligentWorker(worker).consecutiveFailures = 0;

		// since at least one download succeeded, no need to enter network wait
		// mode any longer
		if (inFailureSince >= 0) {
			// A single success ends wait mode for the whole group. The threshold multiplier keeps
			// its last highest value.
			inFailureSince = -1;

			// notify any downloads that are waiting to resume immediately
			synchronized (failureThresholdWaiter) {
				failureThresholdWaiter.notifyAll();
			}
		}
	}

	public void hadFailure(PulseDownloadWorker worker, Throwable t) {
		if (!useIntelligentNetworkFallback) {
			return;
		}

		// A missing file means the connection works, so it resets this worker's failure count.
		if (t instanceof FileNotFoundException) {
			// take this as a success. The connection seems to be working fine.
			hadSuccess(worker);
		} else {
			// register failing download
			getIntelligentWorker(worker).consecutiveFailures++;
		}
	}

	private PulseWorkersGroupDownloader getIntelligentWorker(PulseDownloadWorker worker) {
		synchronized (this) {
			return (PulseWorkersGroupDownloader) workers.get(worker.getWorkerID());
		}
	}

	public void waitOnRetryIfNeeded(PulseDownloadWorker worker) {
		if (!useIntelligentNetworkFallback) {
			return;
		}

		// see if we need to wait from a network problem
		final PulseWorkersGroupDownloader _worker = getIntelligentWorker(worker);
		// Waits when the group is failing, or when this worker has failed 5 or more times in a
		// row.
		if (isInFailureThreshold() || _worker.consecutiveFailures > 4) {

			// The first worker to enter starts the failure clock and marks the group as having had
			// fatal errors. Only a success clears the clock, and the flag is never cleared.
			if (inFailureSince == -1) {
				inFailureSince = System.currentTimeMillis();

				// this is to make sure that the caller is able to determine
				// that the group had to wait for some time before install
				encounteredFatalErrors = true;
			}

			// While waiting, the wrapper reports FAILUREWAIT and a waiting label instead of the
			// server name. The finally block restores both.
			_worker.overrideState = IPulseDownloadWorker.DownloadState.FAILUREWAIT;
			try {
				long failAge = System.currentTimeMillis() - inFailureSince;
				// fail age based ramp down
				int sleepTime = 500;
				// Sleep ramps with failure age: 500 ms in the first minute, 2500 ms up to two
				// minutes, then 5000 ms. Workers with an ID above 0 wait twice as long, for
				// example 10000 ms after two minutes.
				if (failAge > 2 * 60000) {
					sleepTime = 5000;
				} else if (failAge > 60000) {
					sleepTime = 2500;
				}

				// the idea here is to give a chance to other executor threads
				// to exercise the connection just in case other connections can
				// go through
				if (_worker.actualWorker.getWorkerID() > 0) {
					sleepTime *= 2;
				}

				synchronized (failureThresholdWaiter) {
					try {
						// A success elsewhere wakes every waiter early through notifyAll.
						// Interrupts are ignored.
						failureThresholdWaiter.wait(sleepTime);
					} catch (InterruptedException e) {
					}
				}

			} finally {
				_worker.overrideState = null;
			}
		}
	}

	/**
	 * We remember the last highest value so that all the workers in this group
	 * are in lockstep.
	 */
	public double getThresholdMultiplier() {
		// Outside failure mode this returns the remembered value, which starts at 1 and never
		// decreases.
		if (inFailureSince == -1)
			return this.minimumThresholdMultiplier;

		this.minimumThresholdMultiplier = Math.max(calculateThresholdMultiplier(), this.minimumThresholdMultiplier);

		return this.minimumThresholdMultiplier;
	}

	protected double calculateThresholdMultiplier() {
		long since = inFailureSince;
		if (since == -1) {
			// this might happen due to concurrency. in this case we don't
			// matter
			// what the results are.
			return 1.0;
		}
		// For example, 90 seconds into failure mode gives 2, and 5 minutes gives 8.
		long failAge = System.currentTimeMillis() - since;

		// in milliseconds, the further we are in 'failage', the less picky we
		// become about comparing performance with the previous scan
		if (failAge > 4 * 60000)
			return 8;
		else if (failAge > 3 * 60000)
			return 6;
		else if (failAge > 2 * 60000)
			return 4;
		else if (failAge > 60000)
			return 2;
		else
			return 1.5;
	}

	/**
	 * This method focuses on an apparently easy to discern situation: on which
	 * at least half of the workers in this group are failing.
	 * 
	 * @return true if it is in a failure threshold, false otherwise.
	 */
	public boolean isInFailureThreshold() {
		if (!useIntelligentNetworkFallback) {
			return false;
		}

		ArrayList<IPulseDownloadWorkerExtended> workersSnapshot = getWorkersSnapshot();

		// see if we have a minimum set of workers to verify
		if (workersSnapshot.size() < 3) {
			// not ideal, but not really the focus here...
			int totalFailures = 0;
			for (IPulseDownloadWorkerExtended _worker : workersSnapshot) {
				PulseWorkersGroupDownloader worker = (PulseWorkersGroupDownloader) _worker;
				totalFailures += worker.consecutiveFailures;
			}
			if (totalFailures > 10)
				return true;

			return false;
		}

		int failures = 0;
		int successes = 0;

		for (IPulseDownloadWorkerExtended _worker : workersSnapshot) {
			PulseWorkersGroupDownloader worker = (PulseWorkersGroupDownloader) _worker;
			if (worker.consecutiveFailures > 0)
				failures++;
			else
				successes++;
		}

		// if the failures are more than or equal to the successes, we have
		// either a network or a host problem. in both cases, waiting will
		// likely help. If any of the workers can connect, they share that
		// information through the next success reporting and all of the
		// suspended workers can come back to life.
		if (failures >= successes)
			return true;

		return false;
	}

	public boolean hadCatastrophicFailures() {
		return encounteredFatalErrors;
	}
}
