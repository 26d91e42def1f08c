/*
 * Acts as a download mirror that hands back every requested location unchanged, ranks at zero, is
 * never administratively skipped, and ignores download-attempt and post-processing-failure
 * reports. Its only state is a rate, seeded by setInitialRate and smoothed by reportRate.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.internal.download.PulseMirror;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;

public class OfflinePulseMirror  extends PulseMirror{

	/**
	 * Starts at 0.0 until setInitialRate or reportRate changes it.
	 */
	private double rate;

	public OfflinePulseMirror() {
		super(false);
	}

	@Override
	public String getHostName() {
		return "failsafe repository";
	}

	@Override
	public int getInitialRank() {
		return 0;
	}

	@Override
	public URI getMirrorLocation(URI location) {
		return location;
	}

	/**
	 * With a stored rate of 12, this reports 6.
	 */
	@Override
	public double getRate() {
		//purposefully decreases the rate
		return rate  * 0.5;
	}

	@Override
	public boolean hasResultThisVM() {
		return true;
	}

	@Override
	public boolean isAdministrativelySkipped() {
		return false;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void reportDownloadAttempt(String filename, IStatus status,
			String transferId) {
	}

	@Override
	public void reportPostProcessingFailure(String filename, IStatus status) {
	}

	/**
	 * Weights the old rate 4 to 1 against the new sample and ignores the byte count. With a rate
	 * of 10 and a report of 20, the result is (40 + 20) / 5 = 12.
	 */
	@Override
	public void reportRate(double bytesPerMS2, long bytes) {
		//moves the rate slowly toward the reported one
		rate = (rate * 4 + bytesPerMS2) / 5.0;
	}

	@Override
	public String toString() {
		return "failsafe repository";
	}

	/**
	 * Overwrites the smoothed rate outright, so earlier reported samples no longer count once this
	 * is called.
	 */
	public void setInitialRate(double rate) {
		this.rate = rate;
	}

}
