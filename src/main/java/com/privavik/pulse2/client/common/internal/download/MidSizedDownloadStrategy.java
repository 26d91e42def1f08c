package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Download phase strategy that takes the request about a third of the way
 * down the pending list. For each attempt it chooses among the ten best
 * possible attempts not tried yet. The choice is random, with the best ranked
 * attempts picked most often.
 */
public class MidSizedDownloadStrategy implements IDownloadPhaseStrategy {
	/**
	 * The random generator to use with this set.
	 */
	private static final Random		random		= new Random();

	/**
	 * Natural logarithm of 2, converts a natural logarithm into a base-2
	 * logarithm.
	 */
	private final static double		LOG2		= Math.log(2);

	/**
	 * The fail-safe provider to query when no repositories are available.
	 */
	private IFailSafeAttemptProvider	provider;

	public MidSizedDownloadStrategy() {
	}

	public PulseDownloadAttempt getNextRequestToAttempt(
			List<PulseDownloadRequest> requests) {
		// Locks the shared pending list so the emptiness check and the removal act as one step
		// against other users of the same list.
		synchronized (requests) {
			if (requests.isEmpty())
				return null;

			// With 7 pending requests the one at index 2 is taken; with 1 or 2 it is index 0.
			int top = requests.size();
			// take the request about a third of the way down the list
			PulseDownloadRequest randomOne = requests.remove(Math.min(top / 3,
					top - 1));
			return new PulseDownloadAttempt(this, randomOne) {
				@Override
				public AttemptInstance getNextAttempt() {
					List<PossibleAttempt> possible = new ArrayList<PossibleAttempt>();

					for (PossibleAttempt current : getSortedPossibleAttempts()) {
						boolean dupe = false;
						// Tried pairs are matched by identity of descriptor and mirror, not by
						// equals.
						for(AttemptInstance att : attempts) {
							if(att.getDescriptor() == current.descriptor && att.getMirror() == current.mirror) {
								dupe = true;
								break;
							}
						}
						if(!dupe) {
							possible.add(current);
							// At most ten candidates are kept, matching the ten ranks random() can
							// return.
							if(possible.size() >= 10)
								break;
						}
					}
					
					//pick one of the sorted array probabilistically or return null

					if(possible.isEmpty())
						return null;
					
					int r = random();
					// When fewer than ten candidates remain, an index past the end falls back to
					// the best one.
					if(r >= possible.size())
						r = 0;

					PossibleAttempt promotedAttempt = possible.get(r);
					AttemptInstance attempt = new AttemptInstance(
							promotedAttempt.descriptor,
							promotedAttempt.mirror);
					// Recording the attempt here keeps it out of later picks until
					// clearAttempts().
					attempts.add(attempt);
					return attempt;
				}

				/**
				 * The probabilistic random picker.
				 * 
				 */
				public int random() {
					// we want to model the bits of the random var to get fairly
					// random element every time but the most common would be
					// with ones evenly distributed over the rank
					int bitWidth = 10;
					// nextInt(1024) + 1 gives 1..1024 and its base-2 logarithm gives rank 0..10,
					// with 1024 clamped to 9. Values 512..1024 give index 0 (about half), 256..511
					// give index 1 (a quarter), and only 1 gives index 9.
					int rank = (int) (Math.log(random.nextInt((1 << bitWidth)) + 1) / LOG2);
					if (rank >= bitWidth || rank < 0)
						rank = bitWidth - 1;
					return bitWidth - 1 - rank;
				}
			};
		}

	}

	public String getName() {
		return DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.client.mid.sized.downloads.strategy",
						"mid-sized downloads strategy");
	}

	public IFailSafeAttemptProvider getFailsafeAttemptProvider() {
		return provider;
	}

	public void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider) {
		this.provider = provider;
	}

}
