/*
 * Chooses the next download from a shared queue and can use that choice to measure mirror speed.
 * With at least 20 queued requests, it inspects the repositories of the head request. If one has a
 * mirror whose host is not in hostsTried and that has not yet been timed, a request from the
 * queue's tail is removed and sent to that mirror as a scan attempt. Otherwise the head request is
 * removed. It is wrapped in an attempt that returns each untried descriptor/mirror pair in sorted
 * order. hostsTried is shared with the scan strategy and is locked on itself.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BiggestFirstWithScanDownloadStrategy implements IDownloadPhaseStrategy {
	/**
	 * Shared by all instances and given a null host set; it is only the owning strategy passed to
	 * the ScanMirrorsDownloadAttempt objects built below.
	 */
	private static final IDownloadPhaseStrategy scanMirrorSamplingDownloadStrategy =
				new ScanMirrorSamplingDownloadStrategy(null);
	private static enum RepoState {
		ready,
		scanning,
		needsScan
	};

	private Set<String> hostsTried;
	/**
	 * Consulted in this order, scan sampling first, and only when some repository still needs
	 * sampling but has no untried host.
	 */
	private final IDownloadPhaseStrategy delegates[];
	private IFailSafeAttemptProvider provider;

	public BiggestFirstWithScanDownloadStrategy(Set<String> hostsTried) {
		this.hostsTried = hostsTried;
		this.delegates = new IDownloadPhaseStrategy[] {
			new ScanMirrorSamplingDownloadStrategy(hostsTried),
			new MidSizedDownloadStrategy()
		};
	}
	
	@Override
	public PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> in) {
		PulseDownloadAttempt result = null;

		// Callers must lock the same list. The mirror search below runs inside this lock and may
		// remove a request other than the head.
		synchronized (in) {
			if (in.isEmpty())
				return null;
				
			result = findIfMirrorMissingForBiggest(in, in.get(0));
			if (result != null){
				return result;
			}
			else {
				final PulseDownloadRequest rawResult = in.remove(0);
				result = new PulseDownloadAttempt(this, rawResult) {
					@Override
					public AttemptInstance getNextAttempt() {
						// Descriptor and mirror are compared by identity. The first sorted pair
						// not already in attempts is recorded and returned, and null means every
						// pair was tried.
						for (PossibleAttempt attempt : getSortedPossibleAttempts()) {
							boolean iterationShouldBreak = false;
							for (AttemptInstance instance : attempts) {
								if (instance.getDescriptor() == attempt.descriptor &&
									instance.getMirror() == attempt.mirror) {
									iterationShouldBreak = true;
									break;
								}
							}
							if (!iterationShouldBreak) {
								AttemptInstance instance = new AttemptInstance(
									attempt.descriptor, attempt.mirror);
								attempts.add(instance);
								return instance;
							}
						}
						return null;
					}
				};
			}
		}
		return result;
	}
	
	/**
	 * 20000 bytes: the smallest descriptor size a request needs in the first pass below to be used
	 * as a probe.
	 */
	private static final long MIN_SIZE_4_MIRROR_SEARCH = 5 * 4000L;
	/**
	 * Below 20 queued requests no mirror scanning happens, and the head request is simply taken.
	 */
	private static final int MIN_REQUESTS_4_SCAN = 20;

	private PulseDownloadAttempt findIfMirrorMissingForBiggest(List<PulseDownloadRequest> in,
		PulseDownloadRequest lookForMirrors) {
		if (in.size() < MIN_REQUESTS_4_SCAN)
			return null;

		Map<PulseDownloadRepository, PulseMirror> needMirrorsFor = new HashMap<PulseDownloadRepository, PulseMirror>();
		Set<PulseDownloadRepository> checked = new HashSet<PulseDownloadRepository>();

		boolean openMirrorForUnscanned = false;
		// Each repository is judged once per call, even when several descriptors share it.
		for (PulseDownloadDescriptor desc : lookForMirrors.getRawDescriptors()) {
			if (checked.contains(desc.getRepository())) {
				continue;
			}
			checked.add(desc.getRepository());
			Object m = needsToProccess(desc.getRepository());
			if (m instanceof PulseMirror) {
				needMirrorsFor.put(desc.getRepository(), (PulseMirror)m);
				continue;
			}
			else {
				// Only ready and scanning are handled; ready repositories need nothing.
				switch ((RepoState)m) {
				case ready:
					continue;
	
				case scanning:
					openMirrorForUnscanned = true;
					continue;
				}
			}
		}

		if (!needMirrorsFor.isEmpty()) {
			PulseDownloadAttempt result = findRequestForRepositories(
					lookForMirrors, in, needMirrorsFor);
			if (result != null)
				return result;
		}

		// Each delegate gets the same list (the lock is re-entrant), and the first non-null
		// attempt wins.
		if (openMirrorForUnscanned) {
			//no mirror found, check if we can try to run mirror sampling with bigger files
			for (IDownloadPhaseStrategy delegate : delegates) {
				PulseDownloadAttempt result = delegate.getNextRequestToAttempt(in);
				if (result != null)
					return result;
			}
		}
		else {
			return null;
		}

		return null;
	}

	private PulseDownloadAttempt findRequestForRepositories(PulseDownloadRequest lookForMirrors,
			List<PulseDownloadRequest> in, Map<PulseDownloadRepository, PulseMirror> needMirrorsFor) {
		// Reversing the copy makes both passes start at the queue's tail. Both stop on reaching
		// the head request, so the head is never used as a probe.
		List<PulseDownloadRequest> localCopy = new ArrayList<PulseDownloadRequest>(in);
		Collections.reverse(localCopy);

		for (PulseDownloadRequest request : localCopy) {
			if (request == lookForMirrors)
				break;
			// First pass: take the request nearest the tail whose smallest descriptor is at least
			// 20000 bytes and belongs to a repository needing a mirror. Tail sizes 3000 then 25000
			// pick the 25000 one if its repository matches.
			PulseDownloadDescriptor smallestDescriptor = request.getSmallestDescriptor();
			if (smallestDescriptor.downloadSize() < MIN_SIZE_4_MIRROR_SEARCH
				|| !needMirrorsFor.containsKey(smallestDescriptor.getRepository())) {
				continue;
			}

			// The host is marked as tried before the attempt starts, so needsToProccess will not
			// offer that mirror again.
			synchronized (hostsTried) {
				hostsTried.add(needMirrorsFor.get(
					smallestDescriptor.getRepository()).getHostName());
			}
			in.remove(request);
			return new ScanMirrorsDownloadAttempt(
					scanMirrorSamplingDownloadStrategy, hostsTried, request, smallestDescriptor,
					needMirrorsFor.get(smallestDescriptor.getRepository()));
		}

		// Second pass, over small requests from the tail: it stops at the first one above 20000
		// bytes. Tail sizes 500 (other repository) then 800 (matching) pick the 800 one, while 500
		// then 30000 give null.
		for (PulseDownloadRequest request : localCopy) {
			if (request == lookForMirrors)
				break;
			PulseDownloadDescriptor smallestDescriptor = request.getSmallestDescriptor();
			if (smallestDescriptor.downloadSize() > MIN_SIZE_4_MIRROR_SEARCH) {
				break;
			}
			if (!needMirrorsFor.containsKey(smallestDescriptor.getRepository())) {
				continue;
			}

			synchronized (hostsTried) {
				hostsTried.add(needMirrorsFor.get(smallestDescriptor.getRepository()).getHostName());
			}
			in.remove(request);
			return new ScanMirrorsDownloadAttempt(scanMirrorSamplingDownloadStrategy,
					hostsTried, request, smallestDescriptor,
					needMirrorsFor.get(smallestDescriptor.getRepository()));
		}
		return null;
	}

	/**
	 * Returns ready for zero or one mirror, when every mirror is rated or already tried in this
	 * VM, or when at least half are rated and no untried host remains. It returns the first
	 * untried mirror if one exists, otherwise scanning. Example: 4 mirrors, 1 rated, 1 tried, 2
	 * with hosts in hostsTried gives 1/4 = 0.25, so scanning; with 2 rated it gives 0.5, so ready.
	 */
	private Object /*RepoState or PulseMirror*/ needsToProccess(PulseDownloadRepository r) {
		List<PulseMirror> mirrors = r.getMirrors();
		if (mirrors.size() <= 1)
			return RepoState.ready;

		PulseMirror mirrorCandidate = null;
		int submittedMirrors = 0;
		int timedMirrors = 0;
		for (PulseMirror m : mirrors) {
			if (m.getRate() > 0.0) {
				submittedMirrors++;
				timedMirrors++;
			} else if (m.hasResultThisVM()) { //was tried, do not recheck
				timedMirrors++;
			} else if (mirrorCandidate == null) {
				synchronized (hostsTried) {
					if (!hostsTried.contains(m.getHostName())) {
						mirrorCandidate = m;
					}
				}
			}
		}

		if (timedMirrors == mirrors.size())
			return RepoState.ready;

		double submittedPercent = (double) submittedMirrors / (double) mirrors.size();
		if (mirrorCandidate == null && submittedPercent < 0.5)
			return RepoState.scanning;
		if (mirrorCandidate != null)
			return mirrorCandidate;
		return RepoState.ready;
	}

	@Override
	public String getName() {
		// The label comes from the property service, with "large downloads strategy" as the
		// default.
		return DelegatingPropertyService.getInstance().getStringProperty(
			"com.privavik.pulse.client.large.download.strategy", "large downloads strategy");
	}

	@Override
	public IFailSafeAttemptProvider getFailsafeAttemptProvider() {
		return this.provider;
	}

	@Override
	public void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider) {
		this.provider = provider;
	}
}
