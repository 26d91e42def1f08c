package com.privavik.pulse2.client.common.download;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.download.BiggestFirstWithScanDownloadStrategy;
import com.privavik.pulse2.client.common.internal.download.MidSizedDownloadStrategy;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRepository;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadWorker;
import com.privavik.pulse2.client.common.internal.download.PulseWorkersGroup;
import com.privavik.pulse2.client.common.internal.download.ScanAllMirrorsDownloadStrategy;
import com.privavik.pulse2.client.common.internal.download.ScanMirrorSamplingDownloadStrategy;
import com.privavik.pulse2.client.common.internal.download.SmallestFirstDownloadStrategy;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IProcessingStepDescriptor;

/**
 * Download strategy optimized for Pulse use cases.
 * <p>
 * A Pulse download strategy is used by the launcher to fetch all resources
 * required by the Eclipse installation. It is used as part of the update or
 * installation process to download all required files according to the current
 * Pulse configuration. It is used instead of Eclipse's default strategy. The
 * Pulse strategy prioritizes downloading the largest assets first so that these
 * can be fetched by different download workers in parallel (large downloads are
 * taking the longest). Then it schedules all smaller downloads in a way that
 * optimizes server communications.
 */
public class PulseDownloadStrategy {
	protected enum Phase {
		INITIALIZE, SCAN_MIRRORS, OPTIMIZED_DOWNLOAD
	};

	protected List<PulseDownloadRequest> requests = new ArrayList<PulseDownloadRequest>();
	protected List<PulseDownloadRepository> repositories = new ArrayList<PulseDownloadRepository>();
	protected ProvisioningContext context;
	private PulseWorkersGroup workersGroup;
	private Set<String /* host name */> hostsTried;
	private boolean working = false;
	private List<PulseDownloadRequest> requestsToProcess;
	private long startTime;
	private IPulseDownloadWorkContributor[] contributors;
	private List<PulseDownloadRequest> offlineRequests;
	private boolean hasExtraRepos;
	private boolean retryingArtifactsAfterFatalConnectivityProblems;
	private int numberOfFailedRequestsForLastFatalAttempt = 0;

	private boolean failOnMissingDescriptors = true;
	private volatile boolean paused = false;
	private Object pausedLock = new Object();

	/**
	 * Create a new strategy for download all artifacts encoded in the given
	 * request
	 * 
	 * @param context
	 *            the context to be used when acquiring artifacts
	 */
	public PulseDownloadStrategy(ProvisioningContext context) {
		this.context = context;
	}

	/**
	 * Add a new list of requests to the processed queue.
	 */
	public void add(IArtifactRequest[] requests) {
		for (IArtifactRequest request : requests) {
			this.requests.add(new PulseDownloadRequest(this, request));
		}
	}

	/**
	 * Start processing of the list of requests to be fetched. This operation
	 * will block until all the requests have been processed.
	 * 
	 * @param monitor
	 *            monitor to report operation progress to and to allow operation
	 *            to be cancelled.
	 * @return the overall status of all processed requests
	 */
	public IStatus start(IProgressMonitor monitor) {
		// The total of requests.size() + 4 ticks covers the setup phases; it is replaced by
		// setWorkRemaining once monitoring starts.
		PulseDownloadMonitor.setStrategy(this);
		working = true;
		SubMonitor subMonitor = SubMonitor.convert(
				monitor,
				DelegatingPropertyService
						.getInstance()
						.getStringProperty(
								"com.privavik.pulse.launcher.fetching.required.artifacts.label", "Fetching required artifacts"),
				requests.size() + 4);
		try {
			// With nothing to fetch, no repositories are loaded and OK is returned at once.
			if (requests.isEmpty())
				return Status.OK_STATUS;

			// find all repositories that may be necessary
			loadRepositories(subMonitor.newChild(1));
			// check if a best effort search has determined that no repository
			// most probably contains any
			if (repositories.isEmpty()) {
				return new Status(
						IStatus.ERROR,
						"org.eclipse.equinox.p2.engine",
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.no.download.repositories.available.label",
										"No download repositories are available to fetch artifacts from"),
						new Exception());
			}
			optimizeRepositoryDescriptors(subMonitor.newChild(1));
			Set<PulseDownloadRequest> missingRequests = new HashSet<PulseDownloadRequest>();
			Set<String> missingArtifactNames = new TreeSet<String>();
			for (PulseDownloadRequest request : requests) {
				if (!request.hasDescriptors()) {
					missingRequests.add(request);
					missingArtifactNames.add(request.getArtifactRequest()
							.getArtifactKey().toString());
				}
			}
			if (!missingArtifactNames.isEmpty()) {
				if (failOnMissingDescriptors) {
					return new Status(
							IStatus.ERROR,
							"org.eclipse.equinox.p2.engine",
							91487,
							MessageFormat
									.format(DelegatingPropertyService
											.getInstance()
											.getStringProperty(
													"com.privavik.pulse.launcher.artifacts.not.found.label",
													"Could not find repositories containing the following artifacts: {0}"),
											missingArtifactNames.toString()),
							null);
				} else {
					// When missing descriptors are tolerated, those requests are dropped and never
					// reach the workers or the final status.
					requests.removeAll(missingRequests);
				}
			}

			// order requests by descending size
			requestsToProcess = new ArrayList<PulseDownloadRequest>(requests);
			Collections.sort(requestsToProcess,
					new Comparator<PulseDownloadRequest>() {
						public int compare(PulseDownloadRequest o1,
								PulseDownloadRequest o2) {
							// The difference is reduced to its sign rather than cast to int, so
							// sizes differing by more than the int range still sort correctly. A
							// negative result puts o1 first, so the largest download comes first.
							long diff = o2.downloadSize() - o1.downloadSize();
							if (diff == 0)
								return 0;
							return diff < 0 ? -1 : 1;
						}
					});

			// prepare monitoring
			long totalWork = 0;
			int totalUnknown = 0;
			int totalRequests = 0;
			for (PulseDownloadRequest request : requests) {
				if (request.isProcessed())
					continue;

				totalRequests++;
				if (request.downloadSize() < 0) {
					totalUnknown++;
				} else {
					totalWork += request.downloadSize();
				}
			}
			// over 10% unknown download size used by requests
			if (((double) totalUnknown) / ((double) totalRequests) > 0.1)
				totalWork = -1;

			PulseDownloadMonitor.setTotalWork(totalWork, totalRequests);

			// order requests by artifact key
			Collections.sort(requests, new Comparator<PulseDownloadRequest>() {
				public int compare(PulseDownloadRequest o1,
						PulseDownloadRequest o2) {
					return o1.getArtifactRequest().getArtifactKey()
							.toExternalForm()
							.compareTo(o2.getArtifactRequest().getArtifactKey().toExternalForm());
				}
			});

			// Contributors are initialized with the key-ordered request list.
			initialize(subMonitor.newChild(1));

			// create workers now so they can be cancelled later
			int numberOfThreads = DelegatingPropertyService
					.getInstance()
					.getIntegerProperty(
							"com.privavik.pulse.client.communications.concurrent.threads",
							Integer.valueOf(4));

			// if install off line, right now use only one worker
			if (OfflineInstallerBundleService.getInstance().isEnabled()) {
				// Offline installs always use a single worker.
				numberOfThreads = 1;
			}

			// No more workers are started than there are requests.
			int workerCount = Math.min(numberOfThreads, requests.size());
			workersGroup = new PulseWorkersGroup();
			hostsTried = new HashSet<String>();
			PulseDownloadWorker optimizerWorker = null;

			// determine which requests are not available in update site, but
			// off line installer does
			OfflineInstallerBundleService bundleService = OfflineInstallerBundleService
					.getInstance();
			if (bundleService.containExtraArtifacts()) {
				offlineRequests = new ArrayList<PulseDownloadRequest>();
				for (PulseDownloadRequest req : requestsToProcess) {
					IArtifactKey artifactKey = req.getArtifactRequest()
							.getArtifactKey();
					if (bundleService.hasArtifact(artifactKey)
							|| bundleService.isBundledJRE(artifactKey)) {
						offlineRequests.add(req);
					}
				}
				// Offline requests are taken out of the worker queue but stay in requests, so they
				// still count toward progress and the final status.
				requestsToProcess.removeAll(offlineRequests);
				Logger.getLogger(this.getClass().getName()).log(Level.INFO,
						"Found {0} offline requests in bundle extra.",
						offlineRequests.size());
			}

			// Setup blocks here while paused, before any worker is scheduled.
			pauseIfNecessary();

			if (workerCount > 1) {
				// The workers are split into biggest-first, mid-sized and smallest-first groups.
				// For 4 workers this gives 2, 1 and 1; for 2 workers it gives 1, 1 and 0; for 6
				// workers it gives 3, 2 and 1. At least one biggest-first worker and one mid-sized
				// worker always exist, so optimizerWorker is never null past this branch.
				int biggerFirst = Math.max(1, workerCount / 2);
				int midSize = Math.max(1, workerCount / 2 - 1);
				int smallerFirst = workerCount - biggerFirst - midSize;

				for (int i = 0; i < biggerFirst; i++) {
					PulseDownloadWorker worker = new PulseDownloadWorker(
							hostsTried, workersGroup.count(), contributors,
							requestsToProcess, offlineRequests,
							new BiggestFirstWithScanDownloadStrategy(hostsTried));
					workersGroup.add(worker);
					worker.schedule();
				}

				for (int i = 0; i < midSize; i++) {
					PulseDownloadWorker worker = new PulseDownloadWorker(
							hostsTried, workersGroup.count(), contributors,
							requestsToProcess, offlineRequests,
							new ScanMirrorSamplingDownloadStrategy(hostsTried),
							new MidSizedDownloadStrategy());
					workersGroup.add(worker);
					worker.schedule();
					optimizerWorker = worker;
				}

				for (int i = 0; i < smallerFirst; i++) {
					PulseDownloadWorker worker = new PulseDownloadWorker(
							hostsTried, workersGroup.count(), contributors,
							requestsToProcess, offlineRequests,
							new ScanAllMirrorsDownloadStrategy(hostsTried),
							new SmallestFirstDownloadStrategy());
					workersGroup.add(worker);
					worker.schedule();
				}
			} else {
				PulseDownloadWorker worker = new PulseDownloadWorker(
						hostsTried, workersGroup.count(), contributors,
						requestsToProcess, offlineRequests,
						new ScanMirrorSamplingDownloadStrategy(hostsTried),
						new SmallestFirstDownloadStrategy());
				optimizerWorker = worker;
				workersGroup.add(worker);
				worker.schedule();
			}
			startTime = System.currentTimeMillis();
			PulseDownloadMonitor.setWorkers(workersGroup, startTime, true);

			IPulseDownloadStateListener downloadListener = PulseDownloadMonitor
					.getDownloadStateListener();
			if (downloadListener != null) {
				downloadListener.downloadsStarted();
			}

			// monitor download progress
			int lastWorkRemaining = totalWork > 0 ? (int) (totalWork / 1024)
					: requests.size();
			// The monitor is polled every 500 ms until nothing remains or the user cancels. A
			// cancel also cancels all workers.
			subMonitor.setWorkRemaining(lastWorkRemaining);
			do {
				if (monitor.isCanceled()) {
					workersGroup.cancel();
					break;
				}

				try {
					int remaing = 0;
					long remaingSize = 0l;

					for (PulseDownloadRequest request : requests) {
						if (request.isProcessed())
							continue;

						remaing++;
						remaingSize += request.remainingSize();
					}

					PulseDownloadMonitor.setRemaining(remaingSize, remaing);

					if (remaing == 0) {
						if (workersGroup.hadCatastrophicFailures()
								&& !workersGroup.isInFailureThreshold()) {
							// odd, we may have failing software and simply be
							// waiting for the time out...
							// let's try again all the failing artifacts which
							// we have not tried yet
							synchronized (requestsToProcess) {
								Set<PulseDownloadRequest> failedRequests = new HashSet<PulseDownloadRequest>();
								for (PulseDownloadRequest request : requests) {
									if (!request.getStatus().isOK()) {
										failedRequests.add(request);
									}
								}

								// A retry happens only when the number of failed requests differs
								// from the last fatal retry. This stops the loop from resetting
								// the same failing set on every poll.
								if (!failedRequests.isEmpty()
										&& failedRequests.size() != numberOfFailedRequestsForLastFatalAttempt) {
									numberOfFailedRequestsForLastFatalAttempt = failedRequests
											.size();
									retryingArtifactsAfterFatalConnectivityProblems = true;
									for (PulseDownloadRequest request : failedRequests) {
										request.resetProcessed();
										requestsToProcess.add(request);
										remaingSize += request.remainingSize();
									}
									// A non-zero count here keeps the loop running after a retry,
									// so the check below does not end monitoring.
									remaing = numberOfFailedRequestsForLastFatalAttempt;
								}
							}
						}

						if (remaing == 0) {
							subMonitor
									.subTask(DelegatingPropertyService
											.getInstance()
											.getStringProperty(
													"com.privavik.pulse.launcher.cleaning.after.transfers.label",
													"Cleaning up after transfers"));
							break;
						}
					}

					int currentWorkRemaining = totalWork > 0 ? (int) (remaingSize / 1024)
							: remaing;
					// Progress only moves forward; a larger remaining amount, for example after a
					// retry, is not reported as negative work.
					if (currentWorkRemaining < lastWorkRemaining) {
						int workDelta = lastWorkRemaining
								- currentWorkRemaining;
						lastWorkRemaining = currentWorkRemaining;
						subMonitor.worked(workDelta);
					}

					String currentOperationLabel = DelegatingPropertyService
							.getInstance()
							.getStringProperty(
									"com.privavik.pulse.launcher.fetching.software.label",
									"Fetching software:");

					if (retryingArtifactsAfterFatalConnectivityProblems) {
						currentOperationLabel = DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.network.failures.recovery.attempt.label",
										"Attempting recovery from fatal errors:");
					} else if (optimizerWorker.getStrategy() instanceof ScanMirrorSamplingDownloadStrategy
							&& !OfflineInstallerBundleService.getInstance()
									.isEnabled()) {
						currentOperationLabel = DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.optimizing.mirrors.label",
										"Optimizing available mirrors:");
					} else if (PulseDownloadMonitor.areNetworkFailuresOccuring()) {
						currentOperationLabel = DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.network.failures.label",
										"Network failures occurring:");
					} else if (PulseDownloadMonitor.isPaused()) {
						currentOperationLabel = DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.pause.phase.label",
										"Paused: ");
					}

					// The remaining size is clamped at zero so the formatted text never shows a
					// negative amount.
					if (remaingSize < 0) {
						remaingSize = 0;
					}
					String subTaskMsg = DelegatingPropertyService
							.getInstance()
							.getStringProperty(
									"com.privavik.pulse.launcher.remains.phase.label",
									"{0} ~ {1} remains");
					// if size is unknown, we show number of remaining
					// artifacts instead.
					String remainMsg = totalWork > 0 ? StorageUnit.of(
							remaingSize).format(remaingSize) : String
							.valueOf(remaing);
					currentOperationLabel = currentOperationLabel.trim();
					PulseDownloadMonitor
							.setNetworkFailuresOccuring(PulseDownloadMonitor
									.areNetworkFailuresOccuring());
					subMonitor.subTask(MessageFormat.format(subTaskMsg,
							currentOperationLabel, remainMsg));
				} catch (Throwable exception) {
					// A failure while reporting progress is logged but does not stop the download.
					Logger.getLogger(PulseDownloadStrategy.class.getName()).log(
							Level.WARNING,
							"Unexpected error monitoring download; transfer will continue",
							exception);
				}
				try {
					Thread.sleep(500l);
				} catch (InterruptedException e) {
				}
			} while (true);
			working = false;

			// wait for all workers to terminate
			workersGroup.waitFor();

			// failed tasks
			int fallingStepRemaining = 0;
			long fallingTotalWork = 0;
			List<PulseDownloadRequest> failedRequests = new ArrayList<PulseDownloadRequest>();
			// After all workers finish, any request without an OK status is collected for one last
			// attempt.
			for (PulseDownloadRequest request : requests) {
				if (!request.getStatus().isOK()) {
					failedRequests.add(request);
					fallingTotalWork += request.downloadSize();
					fallingStepRemaining++;
				}
			}

			// setup monitor for final processing
			PulseDownloadMonitor.setRemaining(fallingTotalWork,
					fallingStepRemaining);

			// let workers initialize with failed tasks
			for (IPulseDownloadWorkContributor work : contributors) {
				work.initialize(failedRequests, subMonitor);
			}

			// The fail-safe worker runs only when not cancelled. join blocks until it finishes, so
			// the final status includes its results.
			if (!subMonitor.isCanceled()) {
				// put a last worker which will try to clean up any erroneous
				// artifacts
				PulseDownloadWorker worker = new PulseDownloadWorker(hostsTried,
						workersGroup.count(), contributors, failedRequests,
						offlineRequests, new SmallestFirstDownloadStrategy());
				worker.setFailSafeOnly(true);
				workersGroup.add(worker);
				worker.schedule();
				try {
					worker.join();
				} catch (InterruptedException e) {
				}
			}

			subMonitor
					.subTask(DelegatingPropertyService
							.getInstance()
							.getStringProperty(
									"com.privavik.pulse.launcher.fetching.complete.label",
									"Fetching complete"));

			// clear monitor state
			PulseDownloadMonitor.setWorkers(null, -1, true);

			// allow processors to do post-processing
			SubMonitor cleanupMonitor = SubMonitor.convert(subMonitor,
					contributors.length);
			for (IPulseDownloadWorkContributor work : contributors) {
				work.cleanup(cleanupMonitor.newChild(1));
			}

			return overallStatus();
		} finally {
			// The finally block always tells the listener that downloads have stopped and always
			// persists the mirror performance data, even on early returns and errors.
			IPulseDownloadStateListener downloadListener = PulseDownloadMonitor
					.getDownloadStateListener();
			if (downloadListener != null) {
				downloadListener.downloadsStopped();
			}

			MirrorsPerformanceRegistry.getInstance().persist();
			subMonitor.done();
			working = false;
			PulseDownloadMonitor.setStrategy(null);
		}
	}

	/**
	 * Allow contributors to initialize themselves and publish their work items
	 * so that these can be processed by the workers.
	 */
	protected void initialize(IProgressMonitor monitor) {
		IConfigurationElement[] elements = Platform
				.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.privavik.pulse2.client.common.transferWorkContributor");
		SubMonitor subMonitor = SubMonitor.convert(monitor, elements.length);
		// Contributors are ordered by ascending weight, then by toString. Two contributors equal
		// on both count as duplicates, and only the first is kept.
		Set<IPulseDownloadWorkContributor> validContributors = new TreeSet<IPulseDownloadWorkContributor>(
				new Comparator<IPulseDownloadWorkContributor>() {
					public int compare(IPulseDownloadWorkContributor o1,
							IPulseDownloadWorkContributor o2) {
						int weightDiff = o1.getWeight() - o2.getWeight();
						if (weightDiff != 0)
							return weightDiff;

						return o1.toString().compareTo(o2.toString());
					}
				});
		for (IConfigurationElement element : elements) {
			try {
				IPulseDownloadWorkContributor contributor = (IPulseDownloadWorkContributor) element
						.createExecutableExtension("class");
				// Only contributors whose initialize returns true take part. One that fails to
				// instantiate is logged and skipped, so it never stops the download.
				if (contributor.initialize(requests, subMonitor.newChild(1))) {
					validContributors.add(contributor);
				}
			} catch (Exception exception) {
				Logger.getLogger(PulseDownloadStrategy.class.getName()).log(
						Level.WARNING,
						"Could not instantiate work contributor "
								+ element.getAttribute("class"), exception);
			}
		}
		contributors = validContributors
				.toArray(new IPulseDownloadWorkContributor[validContributors
						.size()]);
	}

	/**
	 * Calculate the overall status of the operation from all requests submitted
	 */
	private IStatus overallStatus() {
		// The result is OK when there are no requests, or when every request has a null or OK
		// status; otherwise it is a MultiStatus of the failures.
		if (requests.size() == 0)
			return Status.OK_STATUS;
		MultiStatus result = new MultiStatus("org.eclipse.equinox.p2.engine", 0, null, null);
		for (PulseDownloadRequest request : requests) {
			IStatus status = request.getStatus();
			if (status != null && !status.isOK())
				result.add(status);
		}
		if (result.getChildren().length == 0)
			return Status.OK_STATUS;
		return result;
	}

	/**
	 * Check if the given descriptor is acceptable for current installation.
	 * Descriptors without a format are always accepted; otherwise every
	 * processing step of the descriptor must be creatable.
	 */
	public boolean canProcess(IArtifactDescriptor descriptor) {
		if (descriptor.getProperty(IArtifactDescriptor.FORMAT) == null) {
			return true;
		}

		try {
			if (!ProcessingStepHandler.canProcess(descriptor))
				return false;
		} catch (Exception e) {
			// treat a failing check as not processable
			return false;
		}
		IProcessingStepDescriptor[] steps = descriptor.getProcessingSteps();
		ProcessingStepHandler processingHandler = new ProcessingStepHandler();
		// Every processing step must be creatable with an OK status; the first failing step
		// rejects the whole descriptor.
		for (int i = 0; i < steps.length; i++) {
			IProcessingStepDescriptor currentStep = steps[i];
			if (!processingHandler
					.create(P2Provider.getAgent(),
							currentStep, descriptor).getStatus().isOK()) {
				return false;
			}
		}
		return true;
	}

	protected void optimizeRepositoryDescriptors(SubMonitor monitor) {
		monitor.beginTask(
				DelegatingPropertyService
						.getInstance()
						.getStringProperty(
								"com.privavik.pulse.launcher.optimizing.algorithm.label",
								"Optimizing algorithm for artifact retrieval"),
				repositories.size() * requests.size());
		for (PulseDownloadRepository repository : repositories) {
			for (PulseDownloadRequest request : requests) {
				pauseIfNecessary();
				request.associateDescriptorsFromRepository(repository);
				monitor.worked(1);
			}
		}
	}

	/**
	 * Allows additional repositories to be added to those found based on the
	 * provisioning context
	 */
	public void addRepository(IArtifactRepository repository)
			throws ProvisionException {
		addRepo(P2Provider.service(IArtifactRepositoryManager.class),
				repository, SubMonitor.convert(new NullProgressMonitor()));
		hasExtraRepos = true;
	}

	/**
	 * Load all repositories that have an artifact descriptor matching any of
	 * the artifacts in the work requested
	 */
	protected void loadRepositories(SubMonitor monitor) {
		IArtifactRepositoryManager repositoryManager = P2Provider
				.service(IArtifactRepositoryManager.class);
		URI[] repositoryURIs = null;

		// if a provisioning context is set use it
		if (context != null) {
			repositoryURIs = P2Accessor
					.ProvisioningContext_getArtifactRepositories(context);
		}

		// otherwise just use all the system known repositories
		if (repositoryURIs == null) {
			repositoryURIs = repositoryManager.getKnownRepositories(0);
		}

		List<IArtifactKey> keys = new ArrayList<IArtifactKey>(requests.size());
		for (PulseDownloadRequest request : requests) {
			keys.add(request.getArtifactRequest().getArtifactKey());
		}

		// Each location is given two ticks: one for loading and one for adding it.
		monitor.beginTask(DelegatingPropertyService
				.getInstance()
				.getStringProperty(
						"com.privavik.pulse.launcher.determining.repositories.label",
						"Determining repositories"), repositoryURIs.length * 2);

		// Repositories added through addRepository are kept; otherwise any earlier list is
		// discarded before reloading.
		if (!hasExtraRepos) {
			repositories.clear();
		}

		Set<URI> locations = new HashSet<URI>();
		for (URI location : repositoryURIs) {
			pauseIfNecessary();
			try {
				// Duplicate locations are loaded only once.
				if (locations.contains(location))
					continue;

				locations.add(location);

				// only keep repositories containing any of the keys to download
				IArtifactRepository repository = repositoryManager
						.loadRepository(location, monitor.newChild(1));
				// A repository is kept only if it holds at least one of the requested artifact
				// keys.
				if (!repository.query(
						P2Provider.createIntersectingArtifactKeysQuery(keys),
						new NullProgressMonitor()).isEmpty()) {
					addRepo(repositoryManager, repository, monitor.newChild(1));
				}
			} catch (ProvisionException exception) {
				Logger.getLogger(PulseDownloadStrategy.class.getName()).log(
						Level.INFO, "Can't find repository location", exception);
			}
		}

		// start queue of mirror locators
		List<PulseDownloadRepository> locatorsQueue = new ArrayList<PulseDownloadRepository>(
				repositories);
		// Three background jobs drain a shared copy of the repository list to resolve mirrors.
		// Each repository is removed under the queue lock, so it is handled by exactly one job.
		// Mirror failures are logged and never abort the download.
		for (int i = 0; i < 3; i++) {
			Job job = new Job("Resolve mirror lists") {
				protected IStatus run(IProgressMonitor monitor) {
					PulseDownloadRepository repository;
					do {
						synchronized (locatorsQueue) {
							if (locatorsQueue.isEmpty())
								break;

							repository = locatorsQueue.remove(0);
						}

						try {
							repository.getMirrors();
						} catch (Throwable exception) {
							Logger.getLogger(PulseDownloadStrategy.class.getName()).log(
											Level.WARNING,
											"Could not load mirrors for "
													+ repository
															.getArtifactRepository()
															.getLocation(),
											exception);
						}
					} while (true);

					return Status.OK_STATUS;
				}
			};

			job.setSystem(true);
			job.schedule();
		}
	}

	/**
	 * Add a repository and its mapped children to the list of repositories to
	 * be accessed
	 */
	private void addRepo(IArtifactRepositoryManager manager,
			IArtifactRepository repo, SubMonitor monitor)
			throws ProvisionException {
		// Null repositories are ignored.
		if (repo == null) {
			return;
		}

		// Composite repositories are flattened recursively, so only non-composite repositories end
		// up in the list. Each child is given two ticks: one for loading and one for adding it.
		if (repo instanceof CompositeArtifactRepository) {
			CompositeArtifactRepository compositeRepository = (CompositeArtifactRepository) repo;
			monitor.setWorkRemaining(compositeRepository.getChildren().size() * 2);

			for (URI child : compositeRepository.getChildren()) {
				if (shouldIgnoreChildren(repo) && skipRedirect(child))
					continue;

				addRepo(
						manager,
						manager.loadRepository(
								child,
								monitor.newChild(1)),
						monitor.newChild(1));
			}
		} else {
			repositories.add(new PulseDownloadRepository(repo));
		}
	}

	private boolean shouldIgnoreChildren(IArtifactRepository repo) {
		if (repo.getLocation() == null)
			return false;

		boolean redirect = false;
		String sitesToCheck = DelegatingPropertyService.getInstance()
				.getStringProperty("com.privavik.pulse.client.composite.sites.to.check", "");

		if (!"".equals(sitesToCheck)) {
			String location = URIUtil.toUnencodedString(repo.getLocation());
			String[] sites = sitesToCheck.split(",");
			if (sites.length != 0) {
				// TODO: Check if this was merged into skipRedirect and readd
				// check for redirection site
				redirect = location.startsWith(sites[0]);
			}
		}

		return redirect;
	}

	private boolean skipRedirect(URI child) {
		boolean skip = false;
		String childText = URIUtil.toUnencodedString(child);

		String[] ignoredSites = DelegatingPropertyService.getInstance()
				.getStringProperty(
						"com.privavik.pulse.client.composite.sites.ignore.childs", "")
				.split(",");

		for (String ignoredSite : ignoredSites) {
			if (ignoredSite.equals(childText)) {
				Logger.getLogger(PulseDownloadStrategy.class.getName()).log(
						Level.INFO,
						MessageFormat.format(
								"Ignoring Composite child site: {0} on resolution",
								childText));
				skip = true;
				break;
			}
		}
		return skip;
	}

	/**
	 * Return if a worker can be added to the group of handling workers. A new
	 * worker may be added if processing is still taking place and the maximum
	 * number of workers has not been reached.
	 * 
	 * @return true if a worker can be added, false otherwise
	 */
	public synchronized boolean canAddWorker() {
		// No workers are added in offline installs or once monitoring has stopped, and the group
		// is capped at 12 workers.
		if (!OfflineInstallerBundleService.getInstance().isEnabled()
				&& working && workersGroup.count() < 12) {
			return true;
		}
		return false;
	}

	/**
	 * Add a new already configured download worker for the list of items to be
	 * processed. Even if an worker can be added, some changed conditions could
	 * prevent it.
	 * 
	 * @return true if the worker has been added, false otherwise
	 */
	public synchronized boolean addWorker() {
		if (!canAddWorker())
			return false;

		PulseDownloadWorker worker = new PulseDownloadWorker(hostsTried,
				workersGroup.count(), contributors, requestsToProcess,
				offlineRequests,
				new ScanMirrorSamplingDownloadStrategy(hostsTried),
				workersGroup.count() / 2 * 2 != workersGroup.count() ? new MidSizedDownloadStrategy()
						: new BiggestFirstWithScanDownloadStrategy(hostsTried));
		workersGroup.add(worker);
		worker.schedule();
		return true;
	}

	/**
	 * Pause all running workers so they don't consume additional bandwidth
	 * until resumed again.
	 */
	public synchronized void pauseWorkers() {
		setPaused(true);
		if (workersGroup != null)
			workersGroup.pause();
	}

	/**
	 * Resume all pause workers so they keep fetching artifacts again until the
	 * operation is canceled or all requests are processed.
	 */
	public synchronized void resumeWorkers() {
		setPaused(false);
		if (workersGroup != null)
			workersGroup.resume();
	}

	/**
	 * Set our paused state
	 * 
	 * @param paused
	 *            the new paused state
	 */
	private void setPaused(boolean paused) {
		// The volatile flag is written before notifyAll, so a thread woken in pauseIfNecessary
		// sees the new value when it re-checks.
		this.paused = paused;
		synchronized (pausedLock) {
			pausedLock.notifyAll();
		}
	}

	/**
	 * If pause is necessary, block the calling thread
	 */
	private void pauseIfNecessary() {
		while (paused) {
			// pause while paused
			synchronized (pausedLock) {
				try {
					// The timed wait makes the flag get re-checked at least every second, even if
					// a notification is missed.
					pausedLock.wait(1000l);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Set if missing descriptors should fail the whole operation or just causes
	 * missing artifacts to not be processed. When missing descriptors are not
	 * a failure artifacts will not be downloaded if no descriptor was found for
	 * them.
	 * <p>
	 * Default: fail on missing descriptors
	 * 
	 * @param failOnMissingDescriptors
	 *            fail operation if missing artifacts are found
	 */
	public void setFailOnMissingDescriptors(boolean failOnMissingDescriptors) {
		this.failOnMissingDescriptors = failOnMissingDescriptors;
	}
}
