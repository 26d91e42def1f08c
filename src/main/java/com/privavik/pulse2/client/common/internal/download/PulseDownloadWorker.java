/*
 * Runs one download worker as a background Eclipse Job that fetches p2 artifacts for a shared list
 * of download requests. The worker first hands the requests, or the offline ones, to each
 * contributor in turn. It then drains the list once per phase strategy, in the order given. Each
 * attempt goes either straight to known mirror locations or through the artifact repository, and
 * the mirror path falls back to the repository path when it cannot process the request. Pause,
 * resume and stop requests arrive from other threads through flags guarded by one lock, and the
 * download loops poll those flags. Progress queries are answered by whatever object is current in
 * currentStatus at that moment.
 */
package com.privavik.pulse2.client.common.internal.download;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorkContributor;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadAttempt.AttemptInstance;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineContentDownloadWorkContributor;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.repository.Credentials;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

/**
 * Answers the progress getters by delegating to currentStatus. The job replaces that object as it
 * moves through initialization, contributor work, each transfer, pauses and completion.
 * associateToGroup must be called before the job runs, because the retry limit, the retry wait and
 * the failure reports all use the group.
 */
public class PulseDownloadWorker extends Job implements
		IPulseDownloadWorkerExtended {

	/**
	 * Phase strategies in the order the run loop drains them; the constructor requires at least
	 * one.
	 */
	private IDownloadPhaseStrategy strategies[];
	private List<PulseDownloadRequest> requests;
	private int workerID;
	/**
	 * Set only in run's finally block, so it becomes true once the job has returned, whether it
	 * succeeded, was cancelled or threw.
	 */
	private boolean done = false;
	private IDownloadPhaseStrategy activeStrategy = null;
	private IPulseDownloadWorker currentStatus = new InitializingDownloadWorkerStatus();
	/**
	 * Guards forceStop, paused and hasBeenPaused, and is the monitor that paused loops wait on and
	 * that resume and forceStop notify.
	 */
	private final Object pauseLock = new Object();
	private boolean forceStop = false;
	private volatile boolean paused = false;
	/**
	 * Stays true after a resume until a download loop has passed its pause check. A pause followed
	 * quickly by a resume is therefore still seen, and the interrupted attempt is replayed.
	 */
	private volatile boolean hasBeenPaused = false;
	private Logger logger;
	/**
	 * May be shared with other code, so every add synchronizes on the set itself.
	 */
	private Set<String> hostsTried;
	private IPulseDownloadWorkContributor[] contributors;
	/**
	 * Taken from the first contributor that implements the fail-safe interface; it stays null when
	 * none does.
	 */
	private IFailSafeAttemptProvider failsafe;
	private boolean failSafeOnly;
	private final List<PulseDownloadRequest> offlineRequests;
	/**
	 * Read once from a property with a default of 5, then scaled by the group's threshold
	 * multiplier in getMaximumRetries.
	 */
	private final int numberOfRetries;
	private PulseWorkersGroup pulseWorkersGroup;

	public boolean isFailSafeOnly() {
		return failSafeOnly;
	}

	public void setFailSafeOnly(boolean failSafeOnly) {
		this.failSafeOnly = failSafeOnly;
	}

	public PulseDownloadWorker(Set<String> hostsTried, int workerID,
			IPulseDownloadWorkContributor[] contributors,
			List<PulseDownloadRequest> requests,
			List<PulseDownloadRequest> offlineRequests,
			IDownloadPhaseStrategy... strategies) {
		super("Pulse Download Worker");
		this.logger = Logger.getLogger(PulseDownloadWorker.class.getName());
		this.hostsTried = hostsTried;
		this.offlineRequests = offlineRequests;
		this.strategies = strategies;
		// Indexing the first element throws when no strategy is passed.
		activeStrategy = strategies[0];
		this.requests = requests;
		this.workerID = workerID;
		this.contributors = contributors;
		this.numberOfRetries = DelegatingPropertyService.getInstance()
				.getIntegerProperty(
						"com.privavik.pulse.client.download.maximum.attempts", 5);
		// Eclipse treats a system job as background work and does not show it as a user-initiated
		// operation in progress views.
		setSystem(true);
		setUser(false);
	}

	protected IStatus run(IProgressMonitor monitor) {
		SubMonitor pm = SubMonitor.convert(monitor, "Fetching artifacts",
				requests.size());
		try {
			// Reset here because the constructor value may have been replaced by a previous run of
			// this Job.
			activeStrategy = strategies[0];
			for (IPulseDownloadWorkContributor contributor : contributors) {
				currentStatus = contributor.getStatus(workerID);
				// Only the offline contributor receives the offline list, and only when that list
				// is non-null; every other contributor gets the main request list.
				if (offlineRequests != null
						&& contributor instanceof OfflineContentDownloadWorkContributor) {
					contributor.initWorkerGroup(pulseWorkersGroup);
					contributor.runWork(workerID, offlineRequests, pm);
				} else {
					contributor.initWorkerGroup(pulseWorkersGroup);
					contributor.runWork(workerID, requests, pm);
				}
				// Every strategy receives the provider, so a later contributor that also
				// implements the interface replaces an earlier one.
				if (contributor instanceof IFailSafeAttemptProvider) {
					failsafe = (IFailSafeAttemptProvider) contributor;
					for (IDownloadPhaseStrategy strategy : strategies) {
						strategy.setFailsafeAttemptProvider(failsafe);
					}
				}
			}
			// Each strategy keeps being asked for requests until it returns null, then the next
			// strategy takes over. activeStrategy is left pointing at the last strategy once the
			// loop ends.
			strategyPass: for (IDownloadPhaseStrategy strategy : strategies) {
				activeStrategy = strategy;
				attemptPass: while (true) {
					PulseDownloadAttempt attempt = null;
					// set total work each round in case of changes
					synchronized (requests) {
						pm.setWorkRemaining(requests.size());
					}

					boolean forceStop2;
					synchronized (this.pauseLock) {
						forceStop2 = this.forceStop;
					}
					// A stop or cancel ends all phases at once; requests not yet picked up are
					// left untouched.
					if (forceStop2 || monitor.isCanceled()) {
						pm.setCanceled(true);
						break strategyPass;
					}
					try {
						attempt = strategy.getNextRequestToAttempt(requests);
						if (attempt == null) {
							break attemptPass;
						}
						// An attempt made only of known mirror locations is downloaded directly;
						// any other attempt goes through the p2 repository.
						if (attempt.hasKnownLocationsOnly()) {
							fetchRequestUsingPulseStrategy(pm, strategy,
									attempt);
						} else {
							fetchRequestUsingRepository(pm, strategy, attempt);
						}
					} catch (Throwable t) {
						// A throwable from the strategy itself, before any attempt exists, is only
						// logged. A throwable during an attempt fails that request but lets the
						// worker continue with the next one.
						if (attempt == null) {
							logger.log(Level.WARNING,
									"Unexpected exception retrieving next request to process",
									t);
						} else {
							attempt
									.getRequest()
									.addResult(
											new Status(IStatus.ERROR,
													"com.privavik.pulse2.client.common",
													"Fatal low-level error processing "
															+ attempt
																	.getRequest()
																	.getArtifactRequest()
																	.getArtifactKey(),
													t));
							attempt.getRequest().markFailure();
						}
					}
				}
			}

			// Reported before the group wait below, so observers see this worker as finished while
			// it only helps drain leftovers.
			currentStatus = new FinishedDownloadWorkerStatus();
			// While the group is still working, this worker polls every 100 ms and picks up
			// requests the last strategy hands out again, for example after other workers gave
			// them back. The loop ends when the group stops working, or through stop or cancel.
			groupPass: while (pulseWorkersGroup == null || pulseWorkersGroup.isWorking()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				while (true) {
					PulseDownloadAttempt attempt = null;
					// set total work each round in case of changes
					synchronized (requests) {
						pm.setWorkRemaining(requests.size());
					}

					boolean forceStop2;
					synchronized (this.pauseLock) {
						forceStop2 = this.forceStop;
					}
					if (forceStop2 || monitor.isCanceled()) {
						pm.setCanceled(true);
						break groupPass;
					}
					try {
						// Uses the last phase strategy, and the body mirrors the per-strategy loop
						// above.
						attempt = this.activeStrategy
								.getNextRequestToAttempt(requests);
						if (attempt == null) {
							break;
						}
						if (attempt.hasKnownLocationsOnly()) {
							fetchRequestUsingPulseStrategy(pm, activeStrategy,
									attempt);
						} else {
							fetchRequestUsingRepository(pm, activeStrategy,
									attempt);
						}
					} catch (Throwable t) {
						if (attempt == null) {
							logger.log(Level.WARNING,
									"Unexpected exception retrieving next request to process",
									t);
						} else {
							attempt
									.getRequest()
									.addResult(
											new Status(IStatus.ERROR,
													"com.privavik.pulse2.client.common",
													"Fatal low-level error processing "
															+ attempt
																	.getRequest()
																	.getArtifactRequest()
																	.getArtifactKey(),
													t));
							attempt.getRequest().markFailure();
						}
					}
				}
			}

		} finally {
			// Runs even if a contributor or strategy throws, so isDone and the status getters
			// always settle.
			currentStatus = new FinishedDownloadWorkerStatus();
			done = true;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Downloads the artifact directly from its known mirror locations and
	 * falls back to the repository download if that does not process the
	 * request.
	 */
	private void fetchRequestUsingPulseStrategy(SubMonitor pm,
			IDownloadPhaseStrategy strategy, PulseDownloadAttempt attempt) {
		// The artifact is treated as already done when the mirror target repository contains its
		// descriptor (raw request) or its key (plain request). Such a request is marked successful
		// with no attempt instance.
		PulseDownloadRequest request = attempt.getRequest();
		if (request.getArtifactRequest() instanceof RawMirrorRequest) {
			RawMirrorRequest mirror = (RawMirrorRequest) request
					.getArtifactRequest();
			if (P2Accessor.MirrorRequest_getTarget(mirror).contains(
					((RawMirrorRequest) request.getArtifactRequest())
							.getArtifactDescriptor())) {
				request.markSuccessful(null);
				return;
			}
		} else if (request.getArtifactRequest() instanceof MirrorRequest) {
			MirrorRequest mirror = (MirrorRequest) request
					.getArtifactRequest();
			if (P2Accessor.MirrorRequest_getTarget(mirror).contains(
					((MirrorRequest) request.getArtifactRequest())
							.getArtifactKey())) {
				request.markSuccessful(null);
				return;
			}
		}
		PulseDownloadContext context = null;
		try {
			// Counts mirror switches caused by slow transfers. Once it exceeds the retry limit,
			// the next pass becomes the final attempt.
			int nextSwitch = 0;
			boolean isFinalAttempt = false;
			AttemptInstance attemptToTry = null;
			AttemptInstance attemptTried = null;
			AttemptInstance firstIntendedAttempt = null;
			// attempt to use next instead of asking for a new one
			AttemptInstance switchRequested = null;
			// Counts failures per artifact descriptor. A descriptor that reaches the retry limit
			// is skipped on later passes; the map is handed to the post-processing step.
			Map<IArtifactDescriptor, Integer> failedDescriptors = new HashMap<IArtifactDescriptor, Integer>();
			try {
				// Each pass picks one attempt instance and tries it. i counts passes, including
				// skipped ones, and gates both the retry wait and the reuse of the first choice.
				attemptPass: for (int i = 1; true; i++) {
					// A closed or cancelled context is cleaned up and replaced, so each pass
					// writes into a usable temporary download.
					if (context == null || context.isClosed()
							|| context.isCancelled()) {
						if (context != null)
							context.cleanUp();
						context = new PulseDownloadContext(attempt.getRequest()
								.getArtifactRequest().getArtifactKey()
								.toString(), attempt.getRequest()
								.shouldEnforceFileLength());
					}

					// A new transport per pass becomes both the worker's and the request's status,
					// so progress queries follow the current transfer.
					PulseDownloadTransportHandler transport = new PulseDownloadTransportHandler(
							context, attempt);
					currentStatus = transport;
					request.setStatus(transport);

					boolean canceled;
					synchronized (this.pauseLock) {
						canceled = this.forceStop;
					}
					if (canceled || pm.isCanceled()) {
						pm.setCanceled(true);
						request.markFailure();
						return;
					}

					// If we were paused, wait here until we should either
					// continue or cancel.
					synchronized (this.pauseLock) {
						// Polls every 100 ms rather than relying only on notify. On stop or cancel
						// it returns without marking the request failed. A pause already resumed
						// only clears hasBeenPaused.
						if (paused || hasBeenPaused) {
							// Reports a paused status while waiting, then restores the transport
							// as status once resumed.
							while (paused) {
								if (!(currentStatus instanceof PausedDownloadWorkerStatus)) {
									currentStatus = new PausedDownloadWorkerStatus();
								}
								if (this.forceStop || pm.isCanceled()) {
									return;
								}
								try {
									this.pauseLock.wait(100);
								} catch (InterruptedException e) {
								}
							}
							hasBeenPaused = false;
							currentStatus = transport;
						}
					}

					// Remembers the previous instance so the download step can tell whether the
					// descriptor changed and the temporary file must be reset.
					attemptTried = attemptToTry;
					if (nextSwitch > getMaximumRetries()) {
						isFinalAttempt = true;
					}

					// A pending switch, from a pause replay or a slow-mirror exception, takes
					// priority over asking the attempt for a new instance.
					if (switchRequested != null) {
						attemptToTry = switchRequested;
						switchRequested = null;
					} else {
						attemptToTry = attempt.getNextAttempt();
						if (attemptToTry == null) {
							// When the attempt runs out of instances early, the first instance
							// chosen is retried. With 5 retries and a multiplier of 1.0, passes 1
							// to 4 reuse it. Later the pass is marked final with no instance, and
							// on the next exhausted pass the loop ends.
							if (i < getMaximumRetries()) {
								attemptToTry = firstIntendedAttempt;
							} else if (isFinalAttempt) {
								break;
							} else {
								isFinalAttempt = true;
							}
						}
					}
					// On the final attempt, or always in fail-safe-only mode, the provider may
					// replace the chosen instance, or the last tried one if none was chosen. When
					// the provider offers nothing in fail-safe-only mode the method returns at
					// once; when no provider exists in that mode, the request is marked failed.
					if (isFinalAttempt || failSafeOnly) {
						if (failsafe != null
								&& (attemptToTry != null || attemptTried != null)) {
							AttemptInstance failsafeAttempt = failsafe
									.provideFailSafeAttempt(attemptToTry != null ? attemptToTry
											: attemptTried);
							if (failsafeAttempt != null) {
								attemptToTry = failsafeAttempt;
							} else if (failSafeOnly) {
								return;
							}
						} else if (failSafeOnly) {
							request.markFailure();
							return;
						}
					}
					if (attemptToTry == null) {
						request.markFailure();
						return;
					}
					// Skipping by continue advances i without trying anything, so repeated skips
					// move the loop toward the retry limit.
					Integer descriptorAttempts = failedDescriptors
							.get(attemptToTry.getDescriptor()
									.getArtifactDescriptor());
					if (descriptorAttempts != null
							&& descriptorAttempts.intValue() >= getMaximumRetries()) {
						continue;
					}
					// Fixed at the first usable choice, so later fallbacks retry the same
					// instance.
					if (firstIntendedAttempt == null) {
						firstIntendedAttempt = attemptToTry;
					}

					IStatus status;
					synchronized (this.hostsTried) {
						this.hostsTried.add(attemptToTry.getMirror()
								.getHostName());
					}
					logger.log(Level.INFO, "worker-" + workerID + ": "
							+ attempt.getStrategy().getName()
							+ " chose " + attemptToTry);
					pm.newChild(1);

					// From the second pass on, the group may delay this worker before it retries.
					if (i > 1) {
						// Perform a wait
						pulseWorkersGroup.waitOnRetryIfNeeded(this);
					}

					boolean downloaded = false;
					// Allows three re-prompts for credentials. The fourth authentication failure
					// leaves the inner loop without recording a result for this pass.
					int authenticationFailures = 0;
					boolean reauth = false;
					UIServices.AuthenticationInfo authInfo = null;
					// Repeats the same instance only after an authentication failure or when a
					// pause cuts it short; every other outcome ends it through the trailing break.
					attemptLoop: while (true) {
						try {
							// Keeping the partial file is only valid while the descriptor is
							// unchanged; a different descriptor resets the context.
							if (attemptTried == null
									|| attemptTried
											.getDescriptor()
											.getArtifactDescriptor()
											.equals(
													attemptToTry
															.getDescriptor()
															.getArtifactDescriptor())) {
								// same descriptor as before; keep the file
							} else {
								// reset file for new artifact request
								context.reset();
							}

							URI location = attemptToTry.getLocation();
							if (location != null) {
								// replace an IP address in the request by its
								// host name (if we know one)
								String ip = IPHostnameLookup
										.getHostNameForIP(location.getHost());
								// The IP-to-host lookup returns null when no host name is known,
								// and the location is then kept as is.
								if (ip != null)
									location = PulseURIUtil
											.replaceHost(location, ip);
								// reauth is false on the first try and true after an
								// authentication failure, so credentials are only re-requested
								// after a rejection.
								authInfo = Credentials
										.forLocation(location,
												reauth,
												authInfo);
								context.setExpectedSize(attemptToTry
										.getDescriptor().actualDownloadSize());
								// A pause noticed before the transfer starts requeues the same
								// instance and restarts the outer pass, which waits in the pause
								// block first.
								synchronized (this.pauseLock) {
									if (paused || hasBeenPaused) {
										switchRequested = attemptToTry;
										continue attemptPass;
									}
								}
								// Without authentication info the transfer is made with no connect
								// context.
								IConnectContext connectContext = authInfo == null ? null
										: ConnectContextFactory
												.createUsernamePasswordConnectContext(
														authInfo.getUserName(),
														authInfo.getPassword());

								context.setDescriptor(attemptToTry
										.toArtifactDescriptor());
								// The group's threshold multiplier is passed along with the
								// instance and credentials.
								status = transport
										.download(
												attemptToTry,
												connectContext,
												this.pulseWorkersGroup
														.getThresholdMultiplier());
								// A transfer that ended because of a pause is replayed on the same
								// instance instead of being counted as a failure.
								synchronized (this.pauseLock) {
									if (paused
											|| hasBeenPaused
											|| status == PulseDownloadTransportHandler.PAUSED_STATUS) {
										switchRequested = attemptToTry;
										continue attemptPass;
									}
								}
							} else {
								// An instance without a location still goes through mirror
								// reporting below, with this error status.
								status = new Status(
										IStatus.ERROR,
										"com.privavik.pulse2.client.common",
										"Unable to find location of "
												+ attemptToTry
														.getDescriptor()
														.getArtifactDescriptor()
												+ " from repository "
												+ attemptToTry
														.getDescriptor()
														.getRepository()
														.getArtifactRepository()
														.getLocation());
							}

							// Every transfer outcome with a status is reported to the mirror,
							// including the location-less error, before it is classified.
							attemptToTry
									.getMirror()
									.reportDownloadAttempt(
											URIUtil.toUnencodedString(attemptToTry
													.getLocation()),
											status,
											URIUtil.toUnencodedString(attemptToTry
													.getDescriptor()
													.getRepository()
													.getArtifactRepository()
													.getLocation()));
							// An exception carried in the status is rethrown, once the mirror has
							// heard of it, so the catch ladder below classifies it.
							if (status.getException() instanceof Exception) {
								// Sends the carried exception to the catch ladder below, after the
								// mirror has heard of it.
								throw (Exception) status.getException();
							}
							// Speed and connect time are reported only for transfers whose status
							// carried no exception.
							attemptToTry.getMirror().reportRate(
									transport.getRate(),
									transport.getConnectTime());
							// INFO severity counts as success as well as OK.
							if (status.isOK() || status.getSeverity() == IStatus.INFO) {
								logger.log(Level.INFO, "worker-" + workerID
										+ ": " + attemptToTry
										+ " successfully downloaded");
								// SUCCESS!!!
								downloaded = true;
							} else {
								request.addResult(status);
							}
						} catch (SwitchMirrorException e) {
							// A slow-mirror switch records no request result. It queues the better
							// instance for the next pass and counts toward the final-attempt
							// limit.
							attemptToTry
									.getMirror()
									.reportDownloadAttempt(
											URIUtil.toUnencodedString(attemptToTry
													.getLocation()),
											new Status(
													IStatus.ERROR,
													"com.privavik.pulse2.client.common",
													"Switching mirrors; this mirror too slow",
													e),
											URIUtil.toUnencodedString(attemptToTry
													.getDescriptor()
													.getRepository()
													.getArtifactRepository()
													.getLocation()));
							switchRequested = e.getBetterInstance();
							++nextSwitch;
						} catch (DownloadStalledException e) {
							// A stall is reported to the group and the mirror, and the request
							// gets a result. The next pass then picks another instance.
							this.pulseWorkersGroup.hadFailure(this, e);
							attemptToTry
									.getMirror()
									.reportDownloadAttempt(
											URIUtil.toUnencodedString(attemptToTry
													.getLocation()),
											new Status(
													IStatus.ERROR,
													"com.privavik.pulse2.client.common",
													"Download stalled; transfer couldn't be completed",
													e),
											URIUtil.toUnencodedString(attemptToTry
													.getDescriptor()
													.getRepository()
													.getArtifactRepository()
													.getLocation()));
							request
									.addResult(new Status(IStatus.ERROR,
											"com.privavik.pulse2.client.common",
											"Download stalled; will attempt another mirror if possible"));
						} catch (Exception e) {
							// Any exception during a pause is treated as the pause's doing: the
							// instance is queued again and the inner loop restarts, which reaches
							// the pre-transfer pause check.
							synchronized (this.pauseLock) {
								if (paused || hasBeenPaused) {
									switchRequested = attemptToTry;
									continue attemptLoop;
								}
							}
							try {
								// The helper signals a permission-denied failure by throwing
								// AuthenticationFailedException, and that leads to a retry with
								// fresh credentials.
								P2Accessor.RepositoryStatusHelper_checkPermissionDenied(e);
							} catch (AuthenticationFailedException e1) {
								reauth = true;
								authenticationFailures++;
								if (authenticationFailures > 3) {
									break attemptLoop;
								}
								continue attemptLoop;
							}
							try {
								P2Accessor.RepositoryStatusHelper_checkFileNotFound(
										e, attemptToTry.getLocation());
							} catch (FileNotFoundException fnfe) {
								// A missing file is recorded for the request and the pass restarts
								// at once, so the shared trailing break and download handling are
								// skipped.
								this.pulseWorkersGroup.hadFailure(this, fnfe);
								request
										.addResult(new Status(
												IStatus.ERROR,
												"com.privavik.pulse2.client.common",
												91487,
												"File not found on server at "
														+ attemptToTry
																.getLocation(),
												fnfe));
								continue attemptPass;
							}
							// Unwraps the exception, and any core exception inside it, so the
							// group and the log see the underlying cause.
							Throwable s = P2Accessor.RepositoryStatusHelper_unwind(e);
							if (s instanceof CoreException) {
								s = P2Accessor.RepositoryStatusHelper_unwindCoreException((CoreException) s);
							}
							this.pulseWorkersGroup.hadFailure(this, s);
							logger.log(Level.WARNING,
									"Unexpected error retrieving artifact: "
											+ attemptToTry.getDescriptor(), s);
							request
									.addResult(new Status(
											IStatus.ERROR,
											"com.privavik.pulse2.client.common",
											"Unable to retrieve artifact; see log for more details",
											s));
						}
						// Single exit for every other outcome, so each pass tries a transfer once
						// apart from the retries above.
						break;
					}

					// Only a successful transfer reaches post-processing; otherwise the outer loop
					// starts the next pass.
					if (downloaded) {
						this.pulseWorkersGroup.hadSuccess(this);
						try {
							File file = context.getFile();
							InputStream in = new FileInputStream(file);
							try {
								request
										.addResult(new Status(
												IStatus.OK,
												"com.privavik.pulse2.client.common",
												"Downloaded "
														+ request
																.getArtifactRequest()
																.getArtifactKey()
														+ "\nTemp file ["
														+ file.getAbsolutePath()
														+ "] has size ["
														+ file.length()
														+ "]"));
								// The post-processing step reads the temporary file through the
								// stream. A false result means not all results were processed, and
								// the loop moves on to another mirror.
								boolean complete = PulseDownloadContentProcessor
										.postProcessDownload(request,
												attemptToTry, in,
												failedDescriptors, pm);
								if (!complete) {
									// not all results processed --
									// startover with next mirror
									continue attemptPass;
								}
							} finally {
								// The stream is closed before the loop is left or restarted, on
								// every path.
								in.close();
							}
							break;
						} catch (IOException ioe) {
							// An I/O failure while reading the downloaded file ends the loop with
							// an error result. The request is then either failed or handed to the
							// repository path below.
							request
									.addResult(new Status(
											IStatus.ERROR,
											"com.privavik.pulse2.client.common",
											"Fatal error processing request",
											ioe));
							break;
						}
					}
				}
			} finally {
				// Clears the request status on every exit from the loop, including the early
				// returns.
				request.setStatus(null);
			}

			// Once any descriptor has failed and the request is still unprocessed, it is failed
			// outright instead of falling back to the repository.
			if (!failedDescriptors.isEmpty() && !request.isProcessed()) {
				request.markFailure();
				return;
			}

			if (!request.isProcessed()) {
				// try downloading with p2 strategy
				attempt.clearAttempts();
				// Attempts are cleared first, so the repository path starts from a fresh sequence
				// of instances.
				fetchRequestUsingRepository(pm, strategy, attempt);
				return;
			}
		} finally {
			// The temporary download is cleaned up on every exit, after the fallback has run.
			if (context != null)
				context.cleanUp();
		}
	}

	private int getMaximumRetries() {
		// Truncating scale: 5 retries with a multiplier of 0.5 gives 2, and with 1.5 gives 7.
		// Requires an associated group.
		return (int) (this.numberOfRetries * pulseWorkersGroup
				.getThresholdMultiplier());
	}

	/**
	 * Equinox-style download through the artifact repository.
	 */
	private void fetchRequestUsingRepository(SubMonitor pm,
			IDownloadPhaseStrategy strategy, PulseDownloadAttempt attempt) {
		PulseDownloadRequest request = attempt.getRequest();

		// Set only when one instance succeeds; otherwise the request is failed after every
		// instance has been tried.
		boolean processed = false;
		// Holds an instance to replay after a pause, so it is retried before the attempt is asked
		// for a new one.
		AttemptInstance nextAttempt = null;
		doneFetchingLoop: while (true) {
			AttemptInstance attemptInstance;
			if (nextAttempt == null) {
				attemptInstance = attempt.getNextAttempt();
			} else {
				attemptInstance = nextAttempt;
				nextAttempt = null;
			}
			// Runs until the attempt hands out no more instances, or one succeeds.
			if (attemptInstance == null)
				break doneFetchingLoop;
			// Unlike the mirror path, the stop check here happens inside the same lock as the
			// pause wait.
			boolean canceled;
			synchronized (this.pauseLock) {
				
				// If we were paused, wait here until we should either
				// continue or cancel.
				if (paused || hasBeenPaused) {
					while (paused) {
						if (!(currentStatus instanceof PausedDownloadWorkerStatus)) {
							currentStatus = new PausedDownloadWorkerStatus();
						}
						if (this.forceStop || pm.isCanceled()) {
							return;
						}
						try {
							this.pauseLock.wait(100);
						} catch (InterruptedException e) {
						}
					}
					// Consumes the pause marker once the wait is over.
					hasBeenPaused = false;
				}
				// A stop noticed inside the wait loop returns without marking the request failed;
				// a stop seen here marks it failed.
				canceled = this.forceStop || pm.isCanceled();
			}
			if (canceled) {
				pm.setCanceled(true);
				request.markFailure();
				return;
			}

			synchronized (this.hostsTried) {
				this.hostsTried.add(attemptInstance.getMirror().getHostName());
			}
			IArtifactRepository repositoryToUse = attemptInstance
					.getDescriptor().getRepository().getArtifactRepository();
			IArtifactDescriptor descriptor = attemptInstance
					.toArtifactDescriptor();
			// The request's mirror request is given each instance's descriptor before the
			// repository is asked for it.
			MirrorRequest mirror = (MirrorRequest) attempt.getRequest().request;
			P2Accessor.MirrorRequest_setDescriptor(mirror, descriptor);

			logger.log(Level.INFO, "worker-" + workerID + ": "
					+ attempt.getStrategy().getName() + " chose "
					+ attemptInstance);

			try {
				pm.newChild(1);
				IStatus status;
				// Serves as both the request status and the worker status during the repository
				// transfer.
				ProgressMonitorDownloadWorkerStatus downloadMonitor = new ProgressMonitorDownloadWorkerStatus(
						attempt, attemptInstance, pm);
				request.setStatus(downloadMonitor);
				try {

					// The repository is asked for this one artifact, and the result is read back
					// from the mirror request.
					IArtifactRequest[] multiRequest = new IArtifactRequest[] { mirror };
					currentStatus = downloadMonitor;
					repositoryToUse.getArtifacts(multiRequest, downloadMonitor);
					status = mirror.getResult();
					if (status.isOK()
							|| status.getSeverity() == IStatus.INFO) {
						logger.log(Level.INFO, "worker-" + workerID + ": "
								+ attemptInstance + " successfully downloaded");
						// SUCCESS!!!
						request.markSuccessful(attemptInstance);
						processed = true;
						break doneFetchingLoop;
					} else {
						boolean paused2;
						synchronized (this.pauseLock) {
							paused2 = this.paused || this.hasBeenPaused;
						}
						// A failure during or after a pause replays the same instance without
						// recording the status.
						if (paused2) {
							nextAttempt = attemptInstance;
						} else {
							request.addResult(status);
						}
					}
				} finally {
					request.setStatus(null);
				}
			} catch (Exception e) {
				// An exception records an error and moves on to the next instance.
				request.addResult(new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.common",
						"Fatal error processing request", e));
			}
		}
		// Reached after every instance failed or none was offered; the log line shows the
		// request's status object.
		if (!processed) {
			logger.log(Level.INFO, "worker-" + workerID + ": " + request
					+ " download failed due to " + request.getStatus());
			request.markFailure();
		}
	}

	/**
	 * True only after run has returned through its finally block.
	 */
	public boolean isDone() {
		return done;
	}

	public IDownloadPhaseStrategy getStrategy() {
		return activeStrategy;
	}

	/**
	 * This and the getters below answer from whatever status object is current, so a caller sees
	 * the stage the worker is in at the moment of the call.
	 */
	public IArtifactKey getArtifactKey() {
		return currentStatus.getArtifactKey();
	}

	public long getCurrentDownloaded() {
		return currentStatus.getCurrentDownloaded();
	}

	public double getProgress() {
		return currentStatus.getProgress();
	}

	public double getRate() {
		return currentStatus.getRate();
	}

	public String getServerName() {
		return currentStatus.getServerName();
	}

	public String getStrategyName() {
		return currentStatus.getStrategyName();
	}

	public long getTotalSize() {
		return currentStatus.getTotalSize();
	}

	/**
	 * Delegated to the current status object; what it restarts depends on that object.
	 */
	public void restartDownload() {
		currentStatus.restartDownload();
	}

	public IPulseDownloadWorker.DownloadState getDownloadState() {
		return currentStatus.getDownloadState();
	}

	/**
	 * Sets the flag under the pause lock and wakes every paused wait, then aborts whatever the
	 * current status is doing.
	 */
	public void forceStop() {
		synchronized (this.pauseLock) {
			forceStop = true;
			this.pauseLock.notifyAll();
		}
		// currentStatus is read again without the lock, so the object stopped may already be newer
		// than the one seen when the flag was set.
		if (currentStatus != null)
			currentStatus.forceStop();
	}

	public boolean hasMirrors() {
		return currentStatus.hasMirrors();
	}

	/**
	 * The in-flight transfer is aborted through forceStop on its status. The download loops see
	 * the pause flags and replay the same instance once resumed.
	 */
	public void pause() {
		synchronized (this.pauseLock) {
			this.paused = true;
			this.hasBeenPaused = true;
		}
		IPulseDownloadWorker pauseStatus = currentStatus;
		if (pauseStatus != null) {
			// Tells the transport that the abort comes from a pause, which the download step
			// detects through its paused status.
			if (pauseStatus instanceof PulseDownloadTransportHandler) {
				((PulseDownloadTransportHandler) pauseStatus)
						.setCancellingBecauseOfPause(true);
			}
			pauseStatus.forceStop();
		}
	}

	/**
	 * Clears only paused. hasBeenPaused stays set until a download loop consumes it and replays
	 * the interrupted instance.
	 */
	public void resume() {
		synchronized (this.pauseLock) {
			this.paused = false;
			this.pauseLock.notifyAll();
		}
	}

	/**
	 * Must happen before run, as the retry limit and the failure and success reports use the
	 * group.
	 */
	public void associateToGroup(PulseWorkersGroup pulseWorkersGroup) {
		this.pulseWorkersGroup = pulseWorkersGroup;
	}

	public int getWorkerID() {
		return this.workerID;
	}

}
