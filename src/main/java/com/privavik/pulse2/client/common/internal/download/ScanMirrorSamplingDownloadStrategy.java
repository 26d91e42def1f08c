package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This strategy samples mirrors that were neither measured nor tried yet,
 * using the smallest file of a request.
 * <p>
 * The idea here is to reduce the high amount of discoveries to a more
 * digestible subset.
 * 
 */
public class ScanMirrorSamplingDownloadStrategy implements IDownloadPhaseStrategy {
	private final Set<String> hostsTried;
	private final Set<PulseDownloadRepository> reposAlreadyChecked;

	private IFailSafeAttemptProvider provider;

	public ScanMirrorSamplingDownloadStrategy(Set<String> pipeline) {
		reposAlreadyChecked = new HashSet<PulseDownloadRepository>();
		hostsTried = pipeline;
	}

	@Override
	public PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> requests) {
		// global lock for request list
		synchronized (requests) {
			if (requests.isEmpty()) {
				return null;
			}

			// Below 20 pending requests, no sampling is done.
			if (requests.size() < 20) {
				// too few requests to sample mirrors
				return null;
			}

			// check the last elements of the list
			List<PulseDownloadRequest> reverse = new ArrayList<>(requests);
			Collections.reverse(reverse);

			for (PulseDownloadRequest request : reverse) {
				// skip small downloads
				if (request.downloadSize() < 20000)
					continue;

				// only want to download the smallest files with this strategy
				PulseDownloadDescriptor smallest = request.getSmallestDescriptor();
				if (smallest != null) {
					if (smallest.downloadSize() != 0 && !reposAlreadyChecked.contains(smallest.getRepository())) {
						List<PulseMirror> mirrors = smallest.getRepository().getMirrors();

						PulseMirror nextMirror = null;
						int blocked = 0;
						for (PulseMirror next : mirrors) {
							synchronized (hostsTried) {
								// Mirrors without mirror info always report a rate of 10, so they
								// always count as blocked.
								if (next.getRate() > 0.0 || hostsTried.contains(next.getHostName())) {
									// either already measured or already tried
									blocked++;
									continue;
								}
								if (nextMirror == null) {
									nextMirror = next;
								}
							}
						}

						// perform this strategy if there are mirrors to be
						// scanned but it doesn't make sense if more than 50% of the
						// mirrors are blocked or if 30 or more mirrors are blocked.
						if (blocked < 30 && nextMirror != null && ((double) blocked / mirrors.size()) <= 0.5) {
							synchronized (hostsTried) {
								hostsTried.add(nextMirror.getHostName());
							}
							requests.remove(request);
							return new ScanMirrorsDownloadAttempt(this, hostsTried, request, smallest, nextMirror);
						} else {
							// make sure that we remember this repo so that we
							// don't continue again and again for the same repo
							reposAlreadyChecked.add(smallest.getRepository());
						}
					}
				}
			}

			return null;
		}
	}

	@Override
	public String getName() {
		return DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.sample.mirrors.strategy", "sample mirrors strategy");
	}

	@Override
	public IFailSafeAttemptProvider getFailsafeAttemptProvider() {
		return provider;
	}

	@Override
	public void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider) {
		this.provider = provider;
	}

}
