package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.internal.download.PulseWorkersGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub between the running PulseDownloadStrategy and whoever watches it: the state listener
 * hears downloads start and stop, remaining listeners hear the bytes left with a time estimate
 * and whether network failures occur, and pause and resume go through the strategy.
 */
public class PulseDownloadMonitor {

	private static PulseDownloadStrategy strategy;
	private static PulseWorkersGroup workers;
	private static long startTime = -1;
	private static long totalWork = -1;
	private static boolean networkFailures = false;
	private static boolean paused = false;
	private static IPulseDownloadStateListener stateListener;
	private static final List<IDownloadRemainingListener> remainingListeners = new CopyOnWriteArrayList<IDownloadRemainingListener>();

	public static synchronized void setStrategy(PulseDownloadStrategy downloadStrategy) {
		strategy = downloadStrategy;
	}

	/**
	 * @param work
	 *            the bytes to fetch, -1 when unknown
	 * @param requests
	 *            the number of requests, which the watchers do not need
	 */
	public static synchronized void setTotalWork(long work, int requests) {
		totalWork = work;
	}

	/**
	 * @param group
	 *            the running workers, or null once they are done
	 * @param start
	 *            when the workers started, in ms
	 * @param clearFailures
	 *            whether the network failure state starts over
	 */
	public static synchronized void setWorkers(PulseWorkersGroup group, long start, boolean clearFailures) {
		workers = group;
		startTime = start;
		if (clearFailures)
			networkFailures = false;
	}

	public static synchronized IPulseDownloadStateListener getDownloadStateListener() {
		return stateListener;
	}

	public static synchronized void setDownloadStateListener(IPulseDownloadStateListener listener) {
		stateListener = listener;
	}

	public static void addDownloadRemainingListener(IDownloadRemainingListener listener) {
		remainingListeners.add(listener);
	}

	public static void removeDownloadRemainingListener(IDownloadRemainingListener listener) {
		remainingListeners.remove(listener);
	}

	/**
	 * Tells the remaining listeners the bytes left, with the time they take at the rate seen so
	 * far (0 when nothing is left, -1 when unknown).
	 */
	public static void setRemaining(long remainingBytes, int remainingRequests) {
		long time;
		synchronized (PulseDownloadMonitor.class) {
			long done = totalWork - remainingBytes;
			long elapsed = System.currentTimeMillis() - startTime;
			if (remainingBytes <= 0 || remainingRequests == 0)
				time = 0;
			else if (startTime < 0 || totalWork <= 0 || done <= 0)
				time = -1;
			else
				time = (long) ((double) remainingBytes * elapsed / done);
		}
		for (IDownloadRemainingListener listener : remainingListeners)
			listener.setRemainingSize(Math.max(0, remainingBytes), time);
	}

	/**
	 * @return whether the running workers are held back by failures
	 */
	public static synchronized boolean areNetworkFailuresOccuring() {
		return workers != null && workers.isInFailureThreshold();
	}

	/**
	 * Records the failure state; remaining listeners hear of each change.
	 */
	public static void setNetworkFailuresOccuring(boolean failures) {
		synchronized (PulseDownloadMonitor.class) {
			if (networkFailures == failures)
				return;
			networkFailures = failures;
		}
		for (IDownloadRemainingListener listener : remainingListeners)
			listener.setNetworkFailuresOccuring(failures);
	}

	public static synchronized boolean isPaused() {
		return paused;
	}

	public static synchronized void pause() {
		paused = true;
		if (strategy != null)
			strategy.pauseWorkers();
	}

	public static synchronized void resume() {
		paused = false;
		if (strategy != null)
			strategy.resumeWorkers();
	}
}
