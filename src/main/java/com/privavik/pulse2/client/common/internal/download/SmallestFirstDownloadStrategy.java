/*
 * Hands out download requests one at a time, taking the last entry of the request list under its
 * lock and wrapping it in an attempt. That attempt walks the superclass's sorted candidates and
 * keeps at most the first ten pairs not yet in attempts, matching pairs by reference. It then
 * draws one pair with the same front-biased index as ScanMirrorsDownloadAttempt and returns null
 * once every pair has been tried.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SmallestFirstDownloadStrategy implements IDownloadPhaseStrategy {

	private static final double LOG2 = Math.log(2);
	private static final Random random = new Random();
	private IFailSafeAttemptProvider provider;
    
	public PulseDownloadAttempt getNextRequestToAttempt(
			List<PulseDownloadRequest> list) {
		// The empty check and the removal happen under one lock, so two callers sharing the list
		// cannot take the same request.
		synchronized (list) {
			if (list.isEmpty()) {
				return null;
			} else {
				
				final PulseDownloadRequest request = list.remove(list.size() - 1);
				
				return new PulseDownloadAttempt(this, request) {
					@Override
					public AttemptInstance getNextAttempt() {
						List<PossibleAttempt> possible = new ArrayList<PossibleAttempt>();
						for (PossibleAttempt attempt : getSortedPossibleAttempts()) {
							boolean found = false;
							for (AttemptInstance inst : attempts) {
								if (inst.getDescriptor() == attempt.descriptor
										&& inst.getMirror() == attempt.mirror) {
									found = true;
									break;
								}
							}
							if (!found) {
								possible.add(attempt);
								// The cap of ten matches the index range 0..9 that random() can
								// return.
								if (possible.size() >= 10) 
									break;
							}
						}
						if (possible.isEmpty()) {
							return null;
						} else {
							int index = random();
							if (index >= possible.size())
								index = 0;
							PossibleAttempt attempt = possible.get(index);
							AttemptInstance inst = new AttemptInstance(
									attempt.descriptor, attempt.mirror);
							attempts.add(inst);
							return inst;
						}
					}

					public int random() {
						int bitsCount = 10;
						int i = (int) (Math.log((SmallestFirstDownloadStrategy.random.nextInt(1 << bitsCount))  + 1) / SmallestFirstDownloadStrategy.LOG2);
						if (i >= bitsCount || i < 0)
							i = bitsCount - 1;
						return (bitsCount - 1) - i;
					}
				};
				
			}
			
		}
	}

	public String getName() {
		// The display name comes from a property, with a fixed default when it is unset.
		return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.small.downloads.strategy", "small downloads strategy");
	}
	
	public IFailSafeAttemptProvider getFailsafeAttemptProvider() {
		return provider;
	}
	
	public void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider) {
		this.provider = provider;
	}

}
