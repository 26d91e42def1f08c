/*
 * Checked exception that carries an attempt instance back through getBetterInstance; its message
 * is that instance's toString, so a null instance fails in the constructor.
 */
package com.privavik.pulse2.client.common.internal.download;

public class SwitchMirrorException extends Exception {

	private static final long serialVersionUID = -247870696896643223L;
	
	private PulseDownloadAttempt.AttemptInstance attempt;

	public SwitchMirrorException(PulseDownloadAttempt.AttemptInstance attempt) {
		super(attempt.toString());
		this.attempt = attempt;
	}
	
	public PulseDownloadAttempt.AttemptInstance getBetterInstance() {
		return attempt;
	}


}
