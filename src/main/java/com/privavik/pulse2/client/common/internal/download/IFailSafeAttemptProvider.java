/*
 * Given one download attempt instance, supplies a fail-safe attempt instance.
 */
package com.privavik.pulse2.client.common.internal.download;

public interface IFailSafeAttemptProvider {
	
	PulseDownloadAttempt.AttemptInstance provideFailSafeAttempt(PulseDownloadAttempt.AttemptInstance attempt);
}
