package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This strategy checks the smallest file and scans all of its mirrors before
 * moving on to the next. This way we can get a more complete picture on the
 * available mirrors.
 * 
 */
public class ScanAllMirrorsDownloadStrategy implements IDownloadPhaseStrategy {
	/**
	 * hostsTried is the caller's set, locked on itself. Every strategy built with the same set
	 * sees and claims the same hosts.
	 */
	private final Set<String> hostsTried;
	private final Set<PulseDownloadRepository> reposAlreadyChecked;

	private IFailSafeAttemptProvider provider;

	public ScanAllMirrorsDownloadStrategy(Set<String> pipeline) {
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

			// check the last elements of the list
			List<PulseDownloadRequest> reverse = new ArrayList<>(requests);
			// Working on a reversed copy lets requests be removed without breaking the loop, and
			// starts from the end of the list.
			Collections.reverse(reverse);

			for (PulseDownloadRequest request : reverse) {
				// skip small downloads
				if (request.downloadSize() < 20000)
					continue;

				// only want to download the smallest files with this strategy
				PulseDownloadDescriptor smallest = request.getSmallestDescriptor();
				if (smallest != null) {
					// Zero-size descriptors and repositories that have run out of untried hosts
					// are skipped.
					if (smallest.downloadSize() != 0 && !reposAlreadyChecked.contains(smallest.getRepository())) {
						List<PulseMirror> mirrors = smallest.getRepository().getMirrors();

						PulseMirror nextMirror = null;
						// Only the first mirror whose host is untried is kept.
						for (PulseMirror next : mirrors) {
							synchronized (hostsTried) {
								if (hostsTried.contains(next.getHostName())) {
									continue;
								}
								if (nextMirror == null) {
									nextMirror = next;
								}
							}
						}

						if (nextMirror != null) {
							synchronized (hostsTried) {
								// The host is claimed before returning, so no other request or
								// strategy sharing the set picks it again.
								hostsTried.add(nextMirror.getHostName());
							}
							// The request leaves the shared list, and the returned attempt now
							// owns it.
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

			// Returns null when no request qualifies.
			return null;
		}
	}

	@Override
	public String getName() {
		return DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.scan.all.mirrors.strategy", "scan all mirrors strategy");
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
