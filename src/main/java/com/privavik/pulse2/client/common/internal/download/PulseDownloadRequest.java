/*
 * Tracks one p2 artifact request from choosing where to download it to reporting the outcome.
 * associateDescriptorsFromRepository gathers candidate descriptors that the strategy can process,
 * with packed ones before raw ones, and holds remote ones back while local ones exist until
 * exposeRemoteDescriptors adds them. Size queries and getSmallestDescriptor read that list. The
 * mark methods and addResult record the outcome that getStatus and remainingSize later report.
 * Outcome fields are guarded by the instance lock, while list reads and swaps lock on the
 * descriptors list itself.
 */
package com.privavik.pulse2.client.common.internal.download;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.download.PulseDownloadStrategy;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.StringUtil;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.osgi.framework.Version;

public class PulseDownloadRequest {

	IArtifactRequest request;
	private PulseDownloadStrategy strategy;
	/**
	 * Candidates for this request; associateDescriptorsFromRepository can replace this list object
	 * with a new one that holds only the local descriptors.
	 */
	private List<PulseDownloadDescriptor> descriptors = new ArrayList<PulseDownloadDescriptor>();
	/**
	 * Remote descriptors held back while local ones exist; null when none are held, and reset to
	 * null once exposeRemoteDescriptors adds them back.
	 */
	private List<PulseDownloadDescriptor> remoteDescriptors = null;
	/**
	 * Cached by the first downloadSize call and not recomputed when descriptors are later added or
	 * exposed.
	 */
	private Long downloadSize = null;
	/**
	 * Failure statuses with equivalent duplicates dropped; cleared by both success markers.
	 */
	private List<IStatus> statuses = new ArrayList<IStatus>(1);
	private boolean success = false;
	private boolean processed = false;
	private IPulseDownloadWorker workerStatus;
	private PulseDownloadAttempt.AttemptInstance successAttempt;
	/**
	 * Shared by all instances and filled once under the class lock; java17 keeps its false default
	 * unless a parse succeeds and gives a version above 1.6.
	 */
	private static Version runningJavaVersion;
	private static boolean java17 = false;

	public PulseDownloadRequest(PulseDownloadStrategy strategy,
			IArtifactRequest request) {
		this.request = request;
		this.strategy = strategy;
	}

	public IArtifactRequest getArtifactRequest() {
		return request;
	}

	/**
	 * Prefers the checksum property on the given descriptor, then the first descriptor already
	 * held here from the same repository location that carries one; returns null if neither has
	 * it.
	 */
	public String getChecksum(IArtifactDescriptor descriptor) {
		if (descriptor.getProperty("pulse.artifact.checksum") != null)
			return descriptor
					.getProperty("pulse.artifact.checksum");
		if (descriptor.getRepository() != null
				&& descriptor.getRepository().getLocation() != null) {
			URI location = descriptor.getRepository().getLocation();
			synchronized (descriptors) {
				for (PulseDownloadDescriptor dsc : this.descriptors) {
					if (location.equals(dsc.getArtifactDescriptor()
							.getRepository().getLocation())
							&& dsc
									.getArtifactDescriptor()
									.getProperty(
											"pulse.artifact.checksum") != null)
						return dsc
								.getArtifactDescriptor()
								.getProperty(
										"pulse.artifact.checksum");
				}
			}
		}
		return null;
	}

	public PulseDownloadAttempt.AttemptInstance getSuccessfulAttempt() {
		return successAttempt;
	}

	public List<PulseDownloadDescriptor> getRawDescriptors() {
		return descriptors;
	}

	public SortedSet<PulseDownloadDescriptor> getSortedDescriptors() {
		TreeSet<PulseDownloadDescriptor> result;
		synchronized (descriptors) {
			result = new TreeSet<PulseDownloadDescriptor>(descriptors);
		}
		return result;
	}

	public void associateDescriptorsFromRepository(
			PulseDownloadRepository repository) {
		// Looks up every descriptor the repository has for this artifact key; with none, the
		// request's lists are left untouched.
		IArtifactDescriptor[] descriptors = repository
				.getArtifactRepository()
				.getArtifactDescriptors(request.getArtifactKey());
		if (descriptors == null || descriptors.length == 0)
			return;

		Set<PulseDownloadDescriptor> packs = new HashSet<PulseDownloadDescriptor>();
		Set<PulseDownloadDescriptor> raw = new HashSet<PulseDownloadDescriptor>();

		for (IArtifactDescriptor ad : descriptors) {
			// ignore descriptor marked as "should not be used if some
			// alternative exists"
			if ("false".equals(ad
					.getProperty("pulse.metascan.available"))) {
				// A descriptor marked unavailable is skipped only when the repository offers more
				// than one, so a lone descriptor is still used; if all of several are marked, none
				// is added.
				if (descriptors.length > 1) {
					// skip
					continue;
				}
			}

			// might be that this strategy is not of use for this descriptor
			boolean canProcessWithStrategy = this.strategy.canProcess(ad);
			if (canProcessWithStrategy) {
				PulseDownloadDescriptor download = new PulseDownloadDescriptor(
						this, repository, ad);

				// Check if the download is a pack.
				if ("packed".equals(ad.getProperty("format"))) {
					packs.add(download);
				} else {
					raw.add(download);
				}
			}
		}

		// The contains checks keep repeated calls for the same repository from adding equal
		// descriptors twice.
		if (!DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.download.disable.pack200", false)) {
			// Pack200 has not been disabled.
			for (PulseDownloadDescriptor dsc : packs) {
				if (!this.descriptors.contains(dsc))
					this.descriptors.add(dsc);
			}
		} else {
			// Add the pack files if there are no other choices
			if (raw.isEmpty()) {
				for (PulseDownloadDescriptor dsc : packs) {
					if (!this.descriptors.contains(dsc))
						this.descriptors.add(dsc);
				}
			}
		}

		// Always add the raw descriptors at the end
		for (PulseDownloadDescriptor dsc : raw) {
			if (!this.descriptors.contains(dsc)) {
				this.descriptors.add(dsc);
			}
		}

		// Hide remote descriptors while local ones are available; they are
		// added back by exposeRemoteDescriptors
		if (this.descriptors.size() > 1) {
			List<PulseDownloadDescriptor> locals = null;
			for (PulseDownloadDescriptor dsc : this.descriptors) {
				if (dsc.getRepository().isLocal()) {
					if (locals == null)
						locals = new ArrayList<PulseDownloadDescriptor>(
								this.descriptors.size());
					locals.add(dsc);
				}
			}
			if (locals != null && this.descriptors.size() != locals.size()) {
				if (this.remoteDescriptors == null)
					this.remoteDescriptors = new ArrayList<PulseDownloadDescriptor>();
				this.descriptors.removeAll(locals);
				// Drops descriptors already held back by an earlier call, so calls for several
				// repositories do not duplicate them in remoteDescriptors.
				this.descriptors.removeAll(this.remoteDescriptors);
				this.remoteDescriptors.addAll(this.descriptors);
				this.descriptors = locals;
			}
		}
	}

	/**
	 * Returns true only when the runtime is newer than 1.6. The version is cut at its last dot, so
	 * "1.7.0_80" becomes "1.7" (true), "1.6.0_45" becomes "1.6" (false) and "21" stays "21" (true). The result is cached
	 * for the whole class, but the skip property is checked before the cache on every call.
	 */
	public boolean isRunningJava7OrLater() {
		if ("true"
				.equals(System
						.getProperty("com.privavik.pulse.artifact.download.skip.java.runtime.check")))
			return false;
		// Check the java runtime to know if we run on java7
		synchronized (PulseDownloadRequest.class) {
			if (runningJavaVersion == null) {
				try {
					// Get the version without qualifier
					String version = System.getProperty("java.version");
					// A version with no dot, such as "21", is kept whole.
					if (version.lastIndexOf(".") > -1)
						version = version.substring(0, version.lastIndexOf("."));
					if (version != null && version.trim().length() > 0) {
						Version java6 = Version.parseVersion("1.6");
						runningJavaVersion = Version.parseVersion(version);
						java17 = runningJavaVersion.compareTo(java6) > 0;
					} else
						runningJavaVersion = Version.parseVersion("1.6");
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(
							Level.WARNING,
							"Can not determine java runtime version: "
									+ System.getProperty("java.version"), e);
					// A failed parse caches 1.6, so the check is never retried and the method
					// returns false from then on.
					runningJavaVersion = Version.parseVersion("1.6");
				}
			}
		}
		return java17;
	}

	/**
	 * Takes the minimum descriptor size and stops early at 0; sizes 500 and 200 give 200, and an
	 * empty list gives Long.MAX_VALUE, which is then cached.
	 */
	public long downloadSize() {
		if (downloadSize != null)
			return downloadSize;
		long result = Long.MAX_VALUE;
		for (PulseDownloadDescriptor dsc : descriptors) {
			result = Math.min(result, dsc.downloadSize());
			if (result == 0)
				break;
		}
		downloadSize = Long.valueOf(result);
		return downloadSize;
	}

	/**
	 * Picks the smallest non-negative size, so sizes -1, 300, 200 select the 200 one; if every
	 * size is negative it falls back to the first descriptor in natural order. The nested lock in
	 * getSortedDescriptors is reentrant.
	 */
	public PulseDownloadDescriptor getSmallestDescriptor() {
		synchronized (descriptors) {
			if (descriptors.isEmpty())
				throw new IllegalStateException("no descriptors available for "
						+ request);
			long smallestSize = Long.MAX_VALUE;
			PulseDownloadDescriptor retVal = null;
			for (PulseDownloadDescriptor desc : descriptors) {
				if (desc.downloadSize() < smallestSize
						&& desc.downloadSize() >= 0L) {
					smallestSize = desc.downloadSize();
					retVal = desc;
				}
				if (smallestSize == 0)
					break;
			}

			if (retVal == null)
				retVal = getSortedDescriptors().first();

			if (retVal == null)
				throw new IllegalStateException("no descriptors available for "
						+ request);
			return retVal;
		}
	}

	/**
	 * Clearing the statuses makes getStatus return OK rather than the earlier failures.
	 */
	public synchronized void markSuccessful(PulseDownloadAttempt.AttemptInstance instance) {
		success = true;
		processed = true;
		successAttempt = instance;
		statuses.clear();
	}

	public synchronized void markFailure() {
		processed = true;
	}

	/**
	 * Succeeds without any attempt, so getSuccessfulAttempt returns null afterwards.
	 */
	public synchronized void markAlreadyExists() {
		success = true;
		processed = true;
		successAttempt = null;
		statuses.clear();
	}

	/**
	 * Keeps the first of any equivalent statuses, so a failure repeated across retries is reported
	 * once.
	 */
	public synchronized void addResult(IStatus status) {
		for (IStatus stat : statuses)
			if (isEquivalentTo(stat, status))
				return;
		statuses.add(status);
	}

	/**
	 * Equivalent means equal messages plus either no exception on both, or exceptions of the same
	 * class whose messages StringUtil.equals accepts.
	 */
	private boolean isEquivalentTo(IStatus status1, IStatus status2) {
		if (!status1.getMessage().equals(status2.getMessage()))
			return false;
		Throwable ex1 = status1.getException();
		Throwable ex2 = status2.getException();
		if (ex1 != null && ex2 != null) {
			if (!ex1.getClass().equals(ex2.getClass())
					|| !StringUtil.equals(ex1.getMessage(), ex2.getMessage()))
				return false;
			return true;
		}
		if (ex1 == null && ex2 == null)
			return true;
		return false;
	}

	public boolean isRaw() {
		return request instanceof RawMirrorRequest;
	}

	public boolean isProcessed() {
		return processed;
	}

	/**
	 * Only clears the processed flag; success, statuses and the successful attempt stay as they
	 * were.
	 */
	public void resetProcessed() {
		processed = false;
	}

	/**
	 * Without statuses the outcome depends only on success; an unmarked request is reported as an
	 * error.
	 */
	public IStatus getStatus() {
		if (statuses.isEmpty()) {
			if (success)
				return Status.OK_STATUS;
			return new Status(
					IStatus.ERROR,
					"com.privavik.pulse2.client.common",
					"Apparently no download attempted for "
							+ getArtifactRequest().getArtifactKey()
									.toExternalForm() + "; assuming failure");

		} else {
			// IStatus.OK here is the status code; MultiStatus takes its severity from the highest
			// severity among the child statuses.
			return new MultiStatus(
					"com.privavik.pulse2.client.common",
					IStatus.OK,
					statuses.toArray(new IStatus[statuses.size()]),
					"Unable to retrieve "
							+ getArtifactRequest().getArtifactKey()
									.toExternalForm(), null);
		}
	}

	public String toString() {
		return MessageFormat.format("[request: {0}; descriptors: {1}]",
				request == null ? null : request.toString(), descriptors);
	}

	public boolean hasDescriptors() {
		return !descriptors.isEmpty();
	}

	/**
	 * Prefers live progress from an attached worker; once processed with no worker nothing
	 * remains, and otherwise the estimate from downloadSize is used.
	 */
	public synchronized long remainingSize() {
		if (workerStatus != null)
			return workerStatus.getTotalSize()
					- workerStatus.getCurrentDownloaded();
		if (processed)
			return 0L;
		return downloadSize();
	}

	public synchronized void setStatus(IPulseDownloadWorker worker) {
		workerStatus = worker;
	}

	/**
	 * The outer null check avoids locking when nothing is held back; the inner one stops two
	 * callers from adding the same descriptors twice.
	 */
	public void exposeRemoteDescriptors() {
		if (this.remoteDescriptors != null) {
			synchronized (this.descriptors) {
				if (this.remoteDescriptors != null) {
					this.descriptors.addAll(remoteDescriptors);
					this.remoteDescriptors = null;
				}
			}
		}
	}

	/**
	 * Returns false if any descriptor's repository location is unknown or not remote. Otherwise it
	 * returns true when at least half the descriptors are not excluded from optimization: 2
	 * optimized against 2 excluded gives true, 1 against 2 gives false.
	 */
	public boolean shouldEnforceFileLength() {
		if (this.descriptors == null || this.descriptors.isEmpty())
			return false;
		if (DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.disable.download.file.length.enforcement",
				false))
			return false;
		int optimized = 0;
		int excluded = 0;
		for (PulseDownloadDescriptor desc : this.descriptors) {
			URI location = desc.getRepository().getArtifactRepository()
					.getLocation();
			if (location == null || !PulseURIUtil.isRemote(location))
				return false;
			if (isExcludedFromOptimization(location))
				excluded++;
			else
				optimized++;
		}
		return optimized >= excluded;
	}

	/**
	 * An exact match in the bypass list always excludes the site, even when the opt-in list would
	 * match it. With no opt-in list nothing else is excluded; with one, any site that matches no
	 * entry is excluded.
	 */
	public boolean isExcludedFromOptimization(URI siteUri) {
		String site = URIUtil.toUnencodedString(siteUri);
		String bypass = DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.server.update.sites.bypass.optimization",
						null);
		if (bypass != null) {
			for (String s : bypass.split(",")) {
				if (site.equals(s))
					return true;
			}
		}

		String optIn = DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.server.update.sites.opt.in.optimization",
						null);
		if (optIn == null)
			return false;
		for (String s : optIn.split(",")) {
			// matching with wildcard
			if (s.endsWith("*") && site.startsWith(s.substring(0, s.length() - 1)))
				return false;
			// exact matching
			if (site.equals(s))
				return false;
			// Each entry is also tried after hostname replacement, using the same wildcard and
			// exact rules, whenever replacement changes it.
			String replaced = HostnameReplacementServices.replaceHostnameIfNeeded(s);
			if (!replaced.equals(s)) {
				// matching with wildcard
				if (replaced.endsWith("*") && site.startsWith(replaced.substring(0, replaced.length() - 1)))
					return false;
				// exact matching
				if (site.equals(replaced))
					return false;
			}
		}
		return true;
	}
}
