/*
 * Picks the next descriptor and mirror pair for one download request. The first call always
 * returns the mirror passed to the constructor. Later calls walk the superclass's sorted
 * candidates and skip pairs already in attempts. They return the first untried pair whose mirror
 * rate is negative and whose host is not in hostsTried; failing that, they draw one untried pair
 * with an index biased toward the front.
 */
package com.privavik.pulse2.client.common.internal.download;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class ScanMirrorsDownloadAttempt extends PulseDownloadAttempt {

	private static final double LOG2 = Math.log(2);
	private static final Random random = new Random();
	private Set<String> hostsTried;
	private boolean tryMirror = true;
	private final PulseDownloadDescriptor descriptor;
	private final PulseMirror mirror;

	public ScanMirrorsDownloadAttempt(IDownloadPhaseStrategy strat,
			Set<String> hostsTried, PulseDownloadRequest request,
			PulseDownloadDescriptor desc, PulseMirror mirror) {
		super(strat, request);
		this.hostsTried = hostsTried;
		this.descriptor = desc;
		this.mirror = mirror;
	}

	@Override
	public AttemptInstance getNextAttempt() {
		if (tryMirror) {
			AttemptInstance instance = new AttemptInstance(
					this.descriptor, this.mirror);
			attempts.add(instance);
			tryMirror = false;
			return instance;
		}
		// Pairs are matched by reference, so an equal but distinct descriptor or mirror counts as
		// untried.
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
				// hostsTried comes from the constructor and may be shared, so it is read under its
				// lock; this method never adds to it.
				synchronized (hostsTried) {
					if (attempt.mirror.getRate() < 0) {
						if (!hostsTried.contains(attempt.mirror.getHostName())) {
							AttemptInstance inst = new AttemptInstance(
									attempt.descriptor, attempt.mirror);
							attempts.add(inst);
							return inst;
						}
					}
				}
			}
		}
		// Null means every candidate pair has been tried.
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

	/**
	 * Returns 9 minus floor(log2(n+1)) for n uniform in 0..1023, so the range is 0..9. n=700 gives
	 * log2(701)≈9.45, so index 0, which comes up about half the time; n=5 gives log2(6)≈2.58, so
	 * index 7; n=1023 gives 10, which is clamped to 9 and so returns 0. An index past the list end
	 * falls back to 0.
	 */
	public int random() {
		int bitsCount = 10;
		int i = (int) (Math.log((random.nextInt(1 << bitsCount))  + 1) / LOG2);
		if (i >= bitsCount || i < 0)
			i = bitsCount - 1;
		return (bitsCount - 1) - i;
	}

}
