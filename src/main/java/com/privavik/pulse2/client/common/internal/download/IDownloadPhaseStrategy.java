/*
 * Contract for strategies that turn a queue of download requests into the next attempt, each
 * carrying a settable fail-safe attempt provider.
 */
package com.privavik.pulse2.client.common.internal.download;

import java.util.List;

public interface IDownloadPhaseStrategy {

	PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> in);
	
	String getName();
	
	IFailSafeAttemptProvider getFailsafeAttemptProvider();
	void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider);
}
