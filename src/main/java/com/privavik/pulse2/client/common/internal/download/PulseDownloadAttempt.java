package com.privavik.pulse2.client.common.internal.download;

import org.eclipse.core.runtime.URIUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

/**
 * The attempt to perform the download for a given request. This tracks
 * the attempts made so far and knows the set of possible raw descriptors available.
 * The selections will be performed by the strategy given.
 * 
 */
public abstract class PulseDownloadAttempt {
	/* The request being attempted */
	private final PulseDownloadRequest request;
	/* The cached result of hasKnownLocationsOnly() */
	private Boolean hasKnownLocationsOnly = null;
	/* attempts performed so far */
	protected final List<AttemptInstance>	attempts	= new ArrayList<AttemptInstance>(1);
	/* The application selection strategy for the attempt */
	private IDownloadPhaseStrategy selectionStrategy;
	
	/**
	 * Construct a new attempt for the given request, selected by the given
	 * strategy.
	 */
	public PulseDownloadAttempt (IDownloadPhaseStrategy selectionStrategy,
			PulseDownloadRequest request) {
		this.request = request;
		this.selectionStrategy = selectionStrategy;
	}
	
	/**
	 * @return the strategy for this attempt
	 */
	public IDownloadPhaseStrategy getStrategy() {
		return selectionStrategy;
	}
	
	/**
	 * @return the download request associated with this attempt
	 */
	public PulseDownloadRequest getRequest() {
		return request;
	}
	
	/**
	 * Reset, as in remove all current attempt tracking.
	 */
	public void clearAttempts() {
		// After clearing, getNextAttempt may offer pairs that were already tried.
		attempts.clear();
	}
	
	/**
	 * Select the next attempt instance to try, or null if none is left.
	 */
	public abstract AttemptInstance	getNextAttempt();

	/**
	 * Collect every descriptor/mirror pair of the request, ordered by the
	 * estimated cost of downloading from it.
	 * 
	 */
	protected SortedSet<PossibleAttempt> getSortedPossibleAttempts() {
		// The TreeSet uses compareTo for both order and equality, so two pairs that compare as 0
		// are kept only once.
		SortedSet<PossibleAttempt> takenAttempts = new TreeSet<PossibleAttempt>();

		for (PulseDownloadDescriptor currentRequest : request
				.getRawDescriptors()) {
			for (PulseMirror currentMirror : currentRequest.getRepository()
					.getMirrors()) {
				// Pairs without a mirror or without an artifact descriptor cannot be tried and are
				// left out.
				if (currentMirror == null
						|| currentRequest.getArtifactDescriptor() == null
						|| currentRequest.getRepository() == null)
					continue;
				PossibleAttempt attempt = new PossibleAttempt(currentRequest,
						currentMirror);
				takenAttempts.add(attempt);
			}
		}

		return takenAttempts;
	}
	
	/**
	 * @return false if some raw descriptor is neither from a simple artifact
	 * repository nor has a location; true otherwise. The result is cached.
	 */
	public boolean hasKnownLocationsOnly() {
		// Computed once per attempt; later changes to the raw descriptors are not seen.
		if(null != hasKnownLocationsOnly)
			return hasKnownLocationsOnly.booleanValue();
		
		for (PulseDownloadDescriptor current : request
				.getRawDescriptors()) {
			if (!(current.getRepository().getArtifactRepository() instanceof SimpleArtifactRepository)
					&& current.getLocation() == null) {
				hasKnownLocationsOnly = false;
				return false;
			}
		}
		
		hasKnownLocationsOnly = true;
		return true;
	}

    /**
     * Check if there is an available attempt, to which we should switch this download request.
     * The switch is made only if the remaining time at the current rate is not shorter than the
     * whole download time with the new mirror, weighted by the switch cost.
     * <p>
     * @param instance the instance requesting the check for possibility to switch the download
     * @param minRate the current rate of the download
     * @param context the context of the running download
     * @param failures the failure statuses of the current instance (may be null or empty)
     * @return the attempt to switch to, or null to stay
     */
    public AttemptInstance hasBetterAttempt(AttemptInstance instance, final double minRate, PulseDownloadContext context, IStatus[] failures) {
        // A download from a local repository is never switched.
        if(instance.getDescriptor().getRepository().isLocal())
            return null;
        
        if(!instance.getDescriptor().getRepository().hasMirrors() &&
                null == selectionStrategy.getFailsafeAttemptProvider())
            return null;

        // try the strategy's next attempt first, then the fail-safe provider
        boolean givenByFailsafe = false;
        // getNextAttempt records what it returns in attempts, so every rejection below removes it
        // again and it stays available for later.
        AttemptInstance nextAttempt = getNextAttempt();
        if(null == nextAttempt && null == selectionStrategy.getFailsafeAttemptProvider())
            return null;
        
        if(null == nextAttempt && null != selectionStrategy.getFailsafeAttemptProvider()) {
            nextAttempt = selectionStrategy.getFailsafeAttemptProvider().provideFailSafeAttempt(instance);
            if(null != nextAttempt)
                givenByFailsafe = true;
        }
        
        if(null == nextAttempt)
            return null;

        // check the rate of possible switch against the current rate
        if(nextAttempt.getMirror().getRate() < minRate && !givenByFailsafe) {
            // The slower-mirror check does not apply to fail-safe attempts.
            attempts.remove(nextAttempt);
            return null;
        }

        // time to finish at the current rate
        double currentRemainingTime = ((PulseDownloadContext.isResumeEnabled())?(context.getTotalBytes() - context
                .getBytesWritten()):context.getTotalBytes()) / Math.max(1.0, minRate);

        // time to download everything from the new mirror, weighted by the switch cost
        double nextSwitchTime = context.getTotalBytes()
                / nextAttempt.getMirror().getRate() * instance.switchCost;

        if (currentRemainingTime < nextSwitchTime) {
            attempts.remove(nextAttempt);
            return null;
        }
        
        // a fail-safe attempt must pay off by a further 30% margin
        if (givenByFailsafe && (currentRemainingTime - currentRemainingTime * .3) < nextSwitchTime) {
            attempts.remove(nextAttempt);
            return null;
        }

        // increase switch cost for the next download in chain when the current download is faulty
        if (!givenByFailsafe && shouldIncreaseCost(failures))
            nextAttempt.switchCost = instance.switchCost * 1.75;

        // The accepted attempt stays recorded in attempts.
        return nextAttempt;
    }
    
    /**
     * Returns true if the given list of statuses should trigger the increase in switch cost.
     * Missing or empty statuses count as a failure; a 404 status does not increase the cost.
     * <p>
     * @param failures a collection of failure statuses (can be null or empty)
     */
    private boolean shouldIncreaseCost(IStatus[] failures) {
        // no statuses - no indicator - be conservative and count a failure
        if (null == failures)
            return true;
        
        // empty set - no indicator - be conservative and count a failure
        if(failures.length == 0)
            return true;
        
        for (IStatus fl : failures) {
            if(null == fl)
                continue;

            // A single 404 anywhere in the statuses prevents the increase. An array holding only
            // nulls still counts as a failure.
            if (fl.getException() instanceof IncomingFileTransferException &&
                    ((IncomingFileTransferException) fl.getException()).getErrorCode() == 404)
                return false;
        }
        return true;
    }

	/**
	 * A single instance of download attempt originated in this attempt. We
	 * also record failures (exceptions).
	 * <p>
	 * These roughly correspond to single artifact download tasks.
	 * 
	 */
	public static final class AttemptInstance {
		private final PulseDownloadDescriptor	descriptor;
		private final PulseMirror				mirror;
		private IStatus							downloadStatus			= null;
		private IStatus							postProcessingFailure	= null;
		private URI	locationUsed;
		/**
		 * Package-private so hasBetterAttempt can raise it on the attempt it switches to.
		 */
		double	switchCost;

		public AttemptInstance(PulseDownloadDescriptor descriptor,
				PulseMirror mirror) {
			if (descriptor == null)
				throw new NullPointerException("descriptor must not be null");
			this.descriptor = descriptor;
			this.mirror = mirror;
			// A fresh instance carries no switch penalty.
			switchCost = 1;
		}

		public String toString() {
			return new StringBuilder("[").append(descriptor).append("; mirror: ").append(mirror.toString()).append("]").toString();
		}
		/**
		 * @return the status reported for the descriptor's download.
		 */
		public IStatus getDownloadStatus() {
			return downloadStatus;
		}
		
		/**
		 * @return the location of the download as given by the mirror.
		 */
		public URI getLocation() {
		    return mirror.getMirrorLocation(descriptor.getLocation());
		}

		/**
		 * @return Return information about the problems in post-processing the
		 *         downloaded artifact (like signature missmatch).
		 */
		public IStatus getPostProcessingFailure() {
			return postProcessingFailure;
		}

		public PulseDownloadDescriptor getDescriptor() {
			return descriptor;
		}
		
		public PulseMirror getMirror() {
			return mirror;
		}

		public IArtifactDescriptor toArtifactDescriptor() {
			return new ArtifactDescriptor(descriptor.getArtifactDescriptor());
		}

		/**
		 * Resolve the given location through the mirror and record it for
		 * reporting.
		 * <p>
		 * @param mirrorLocation the location to resolve
		 * @return the location as given by the mirror
		 */
		public URI getMirrorLocation(URI mirrorLocation) {
		    // The recorded location is what later reports pass to the mirror; before this call
		    // they pass null.
		    locationUsed = mirror.getMirrorLocation(mirrorLocation);
		    return locationUsed;
		}

		/**
		 * Report the download success or failure. 
		 */
		public void reportDownloadAttempt(IStatus downloadStatus) {
			this.downloadStatus = downloadStatus;
			descriptor.reportDownloadAttempt(downloadStatus);
			if (locationUsed != null)
		        mirror.reportDownloadAttempt(URIUtil.toUnencodedString(locationUsed),  downloadStatus, descriptor.getRepository().getArtifactRepository().getLocation().toString());
			else
		        mirror.reportDownloadAttempt(null,  downloadStatus, descriptor.getRepository().getArtifactRepository().getLocation().toString());
		}

		/**
		 * Report the post-processing failure that occured after the download
		 * in this attempt by this instance.
		 */
		public void reportPostProcessingFailure(IStatus postProcessingFailure) {
			this.postProcessingFailure = postProcessingFailure;
			descriptor.reportPostProcessingFailure(postProcessingFailure);
			if (locationUsed != null)
	    		mirror.reportPostProcessingFailure(URIUtil.toUnencodedString(locationUsed), postProcessingFailure);
			else 
	    		mirror.reportPostProcessingFailure(null, postProcessingFailure);
		}

        public IArtifactDescriptor getRawDescriptor() {
            return getDescriptor().getArtifactDescriptor();
        }
	}

	/**
	 * One of possible attempt to assign.
	 * 
	 */
	protected static final class PossibleAttempt implements Comparable<PossibleAttempt> {
		protected final PulseDownloadDescriptor		descriptor;
		protected final PulseMirror					mirror;

		private Long								downloadSize;

		private Double							repositoryCost;

		public PossibleAttempt(PulseDownloadDescriptor descriptor,
				PulseMirror mirror) {
			this.descriptor = descriptor;
			this.mirror = mirror;
		}

		public int compareTo(PossibleAttempt arg) {
			if (this == arg)
				return 0; // required by spec
			// When both sizes are known, the order is repository priority, then cost, then size,
			// then mirror rank or host.
			if (hasDownloadSize() && arg.hasDownloadSize()) {
				// compare by repository priority first
				int result = descriptor.getRepository().comparePriorityTo(arg.descriptor.getRepository()); 
				if(result != 0)
					return result;

				double fileCost = repositoryCost(), files2Cost = arg
						.repositoryCost();

				if (fileCost >= 0 && files2Cost >= 0) {
					// Two free pairs, such as local ones, are told apart by host and then by
					// descriptor text.
					if (fileCost == 0 && files2Cost == 0) {
						// both are free, order by host name
						result = mirror.getHostName().compareTo(
								arg.mirror.getHostName());
						if (result != 0) {
							// first name wins
							return result;
						} else {
							// names equal - server equal, return based on descriptor id
							return descriptor.getArtifactDescriptor()
									.toString().compareTo(
											arg.descriptor
													.getArtifactDescriptor()
													.toString());
						}
					} else {
						// the cheaper one ranks first
						double cmp = fileCost - files2Cost;
						if (cmp != 0) {
							if (cmp < 0)
								return -1;
							else
								return 1;
						}
					}
				}

				// a free one ranks first
				if (fileCost == 0)
					return -1;

				if (files2Cost == 0)
					return 1;

				// the smaller download ranks first
				long size_delta = downloadSize() - arg.downloadSize();
				if (size_delta != 0)
					return Long.signum(size_delta);
				
				if(descriptor.getRepository() == arg.descriptor.getRepository()) {
					// repository equal, order by mirror rank first
					result = mirror.getInitialRank() - arg.mirror.getInitialRank();
					if(result != 0) {
						return result;
					}
					
					// return comparison based on the id of the descriptor
					return descriptor.getArtifactDescriptor().toString().compareTo(arg.descriptor.getArtifactDescriptor().toString());
				} else {
					// repository differs, return based on the host
					return mirror.getHostName().compareTo(arg.mirror.getHostName());
				}
			} else if (hasDownloadSize() || arg.hasDownloadSize()) {
				// only one has a known size - a local one (size 0) ranks first
				if (downloadSize() == 0)
					return -1;
				if (arg.downloadSize() == 0)
					return 1;
			}
			
			// ordering both by unknown size - prefer alphabetically from the host we accept from
			int result = mirror.getHostName().compareTo(arg.mirror.getHostName());
			if(result != 0) {
				// first name wins
				return result;
			} else {
				// names equal - server equal, return based on descriptor id
				return descriptor.getArtifactDescriptor().toString().compareTo(arg.descriptor.getArtifactDescriptor().toString());
			}
		}

		/**
		 * 1,000,000 bytes at 100,000 B/s with a 2 s connect time costs 12. Two failures this
		 * session raise it to 17.28. The base cost is cached, but failures are counted again on
		 * every call.
		 */
		public double repositoryCost() {
			if (mirror.isLocal()) {
				return 0;
			}
			
			String locationString = descriptor.getRepository().getArtifactRepository().getLocation().toString();
			
			int failureCount = mirror.getNumberOfFailuresFromThisSessionFor(locationString);

			if (repositoryCost != null)
				return increateCostByFailures(repositoryCost, failureCount);

			double averageRate = mirror.getRate();
			long netFileSize = downloadSize();

			if (hasDownloadSize()) {
				// add the cost of connecting
				repositoryCost = (netFileSize / averageRate + mirror.getConnectTime());
				return increateCostByFailures(repositoryCost, failureCount);
			} else if (averageRate <= 0 || netFileSize < 0) {
				// Unknown size or rate is cached as -1, and the failure penalty is not applied to
				// it.
				repositoryCost = -1.0;
			} else {
				repositoryCost = (netFileSize / averageRate);
				return increateCostByFailures(repositoryCost, failureCount);
			}
			return -1;
		}

		/**
		 * 1.2 per failure, capped at 13 failures, which is about 10.7 times the base cost.
		 */
		private static double increateCostByFailures(Double repositoryCost, int failureCount) {
			double minCost = repositoryCost;
			if (failureCount > 0) {
				// increase cost by 20% per failure, up to 13 failures
				minCost *= Math.pow(1.2, Math.min(13, failureCount));
			}
			return minCost;
		}

		public boolean hasDownloadSize() {
			// A local mirror counts as having a known size, which downloadSize() reports as 0.
			if (mirror != null && mirror.isLocal())
				return true;
			
			if (descriptor.getArtifactDescriptor()
					.getProperty("download.size") != null) {
				return true;
			} else {
				return false;
			}
		}

		public long downloadSize() {
			if (mirror.isLocal())
				return 0;

			if (downloadSize != null)
				return downloadSize;

			String prop = descriptor.getArtifactDescriptor().getProperty(
					"download.size");
			if (prop != null) {
				// Parsed and cached on first read; a non-numeric property throws
				// NumberFormatException.
				downloadSize = Long.parseLong(prop);
			} else {
				downloadSize = (long) -1;
			}
			return downloadSize;
		}
		
		public String toString() {
			return new StringBuilder("{").append(descriptor.getArtifactDescriptor()).append(" from ").append(mirror).append("}").toString();
		}
	}
}
