/*
 * Serves download requests from the offline installer's bundled content instead of the network.
 * Worker 0 sorts a copy of the requests and walks it. Each artifact the installer holds is
 * streamed through a one-shot download attempt into the content post-processor, and on success the
 * request is removed from the caller's list, so only unserved requests remain. Workers with a
 * higher index block until worker 0 sets the done flag. The bundled JRE key is handled by zipping
 * the running JVM's java.home, and the latest attempt's status is kept in a field so getStatus can
 * report progress while forceStop sets a flag the loop checks.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorkContributor;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.internal.download.IDownloadPhaseStrategy;
import com.privavik.pulse2.client.common.internal.download.IFailSafeAttemptProvider;
import com.privavik.pulse2.client.common.internal.download.ProgressMonitorDownloadWorkerStatus;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadAttempt;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadAttempt.AttemptInstance;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadContentProcessor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadDescriptor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest;
import com.privavik.pulse2.client.common.internal.download.PulseWorkersGroup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

public class OfflineContentDownloadWorkContributor implements IPulseDownloadWorkContributor {	
	
	/**
	 * Repository property set to "true" on the JRE descriptor, marking the artifact as a folder,
	 * which matches the zipped java.home directory fed in for it.
	 */
	private static final String ARTIFACT_FOLDER = "artifact.folder";
	
	/**
	 * Set in runWork's finally by worker 0, so it turns true even when processing throws; volatile
	 * because the other workers poll it from their own threads.
	 */
	private volatile boolean done = false;
	
	/**
	 * Status of the most recent offline attempt, replaced for each processed request and read by
	 * the view that getStatus(0) returns; null until the first attempt is built.
	 */
	private IPulseDownloadWorker status = null;
	
	@Override
	public void runWork(int workerIndex, List<PulseDownloadRequest> requests, IProgressMonitor monitor) {
		// Only worker 0 does the work; other indices sleep in 100 ms steps until done is set, then
		// return without touching requests. An interrupt during sleep is swallowed and polling
		// continues.
		if (workerIndex > 0) {
			while (!done) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			return;
		}
		
		Logger logger = Logger.getLogger(OfflineContentDownloadWorkContributor.class.getName());
		// JRE handling
		final IArtifactKey jre = OfflineInstallerBundleService.getInstance().getBundledJREArtifactKey();
		try {
			// The loop walks a sorted copy because matched requests are removed from the caller's
			// list inside it; removing from the list being iterated would throw
			// ConcurrentModificationException.
			List<PulseDownloadRequest> _requests = new ArrayList<PulseDownloadRequest>(requests);
			// sort by artifact id, then by request
			Collections.sort(_requests, new Comparator<PulseDownloadRequest>() {
				@Override
				public int compare(PulseDownloadRequest o1, PulseDownloadRequest o2) {
					IArtifactRequest ar1 = o1.getArtifactRequest();
					IArtifactRequest ar2 = o2.getArtifactRequest();
					// Ids compare case-insensitively, so "Org.a" and "org.A" tie and fall back to
					// the requests' toString order, which is case-sensitive.
					int id = ar1.getArtifactKey().getId().compareToIgnoreCase(ar2.getArtifactKey().getId());
					if (id != 0)
						return id;
					return ar1.toString().compareTo(ar2.toString());
				}				
			});
			// Either flag means there is offline content to match against; otherwise only the JRE
			// can be served locally.
			if (OfflineInstallerBundleService.getInstance().isEnabled() || OfflineInstallerBundleService.getInstance().containExtraArtifacts()) {
				logger.log(Level.INFO, "Begining retrieval of artifacts from offline installer; {0} artifacts to check for", _requests.size());
			} else {
				logger.log(Level.INFO, "Begining retrieval of JRE from installer if necessary.");
			}
			OfflineDownloadRepository offlineDownload;
			try {
				// One repository instance serves every request in this run; a construction failure
				// becomes an unchecked exception, and the finally still sets done so waiting
				// workers are released.
				offlineDownload = new OfflineDownloadRepository();
			} catch (Exception e) {
				throw new IllegalStateException("failure creating dynamic repository", e);
			}
			OfflineInstallerBundleService service = OfflineInstallerBundleService.getInstance();
			for (PulseDownloadRequest req : _requests) {
				IArtifactKey key = req.getArtifactRequest().getArtifactKey();
				// The JRE request is removed from requests only when processJRE handled it, so
				// otherwise it is downloaded online.
				if (jre != null && jre.equals(key)) {
					if (processJRE(offlineDownload, jre, req))
						requests.remove(req);
					// Without offline content the JRE was the only thing that could be served
					// here, so the loop ends after it; with content, the remaining requests still
					// need checking.
					if (service.isEnabled() || service.containExtraArtifacts()) {
						continue;
					} else {
						// break as we have nothing else to process
						break;
					}
				} else if (service.isEnabled() || service.containExtraArtifacts()) {
					// we got offline content
					if (service.hasArtifact(key) 
							|| service.getOldStyleArtifact(key) != null) {
						// we can process it
						if (!(req.getArtifactRequest() instanceof MirrorRequest && 
								P2Accessor.MirrorRequest_getTarget((MirrorRequest) req.getArtifactRequest()).contains(key))) {
							// process it with a worker
							if (stopped) {
								// stop processing
								break;
							}
							// Reached only for keys the installer holds that are not already in a
							// mirror request's target; a false result leaves the request in the
							// caller's list, with its results holding the reason.
							if (processRequest(service, offlineDownload, req)) {
								// we are done, remove from request list
								logger.log(Level.INFO, "Successfully processed {0} from offline content", key);
								requests.remove(req);
							} else {
								logger.log(Level.INFO, "Unable to process {0} from offline content; result {1}", new Object[] {key, req.getStatus()});
							}
						} else {
							logger.log(Level.INFO, "Skipping {0} as it is already in the target repository", key);
							// A mirror request whose target already contains the key is marked as
							// existing and dropped without opening any stream.
							req.markAlreadyExists();
							requests.remove(req);
						}
					} else {
						logger.log(Level.INFO, "Offline installer content does not contain {0}", key);
					}
				}
			}
			if (OfflineInstallerBundleService.getInstance().isEnabled() || OfflineInstallerBundleService.getInstance().containExtraArtifacts()) {
				// requests.size() here counts what is left in the caller's list after the removals
				// above.
				logger.log(Level.INFO, "Finished retrieval of artifacts from offline installer; {0} artifacts not included in installer", requests.size());
			}
		} finally {
			done = true;
		}
	}
	
	/**
	 * Use downloadRepository to process the stream.
	 * 
	 * @param in - source input stream
	 * @param artifactDescriptor - used to configure download repository; this is just a temporary one that gets sent into it
	 * @param service
	 * @param offlineDownload - repository that will do the actual content processing and validation
	 * @param req - download request to mark status changes
	 * @return - <code>true</code> if the processing has been successful
	 * @throws IOException
	 */
	private boolean processRequestInternal(InputStream in, IArtifactDescriptor artifactDescriptor, OfflineInstallerBundleService service, OfflineDownloadRepository offlineDownload, PulseDownloadRequest req) throws IOException {
		// The strategy offers no next request and no failsafe provider, and the attempt has no
		// next attempt, so the stream is processed exactly once with no retry.
		try {
			// use stream and repository content handler to process it
			AttemptInstance attemptInstance = new AttemptInstance(new PulseDownloadDescriptor(req, offlineDownload, artifactDescriptor), offlineDownload.getPulseMirror());
			ProgressMonitorDownloadWorkerStatus workerStatus = new ProgressMonitorDownloadWorkerStatus(new PulseDownloadAttempt(new IDownloadPhaseStrategy() {
				/**
				 * Defaults.
				 */

				public String getName() {
					return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.transfer.from.installer", "transfer from installer");
				}

				public PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> requests) {
					return null;
				}

				public IFailSafeAttemptProvider getFailsafeAttemptProvider() {
					return null;
				}

				public void setFailsafeAttemptProvider(IFailSafeAttemptProvider failsafeAttemptProvider) {
					// do nothing here
				}
			}, req) {

				@Override
				public AttemptInstance getNextAttempt() {
					return null;
				}
			}, attemptInstance, new NullProgressMonitor());
			// Published before processing so the status view reports this artifact while
			// postProcessDownload reads the stream.
			status = workerStatus;
			return PulseDownloadContentProcessor.postProcessDownload(req, attemptInstance, in, null, workerStatus);
		} finally {
			// The stream is closed whatever the outcome, so callers hand ownership of it to this
			// method.
			if (in != null)
				in.close();
		}		
	}
	
	private boolean processRequest(OfflineInstallerBundleService service, OfflineDownloadRepository offlineDownload, PulseDownloadRequest req) {
		IArtifactKey key = req.getArtifactRequest().getArtifactKey();
		// A descriptor from the installer takes priority; the old-style entry is looked up only
		// when no descriptor exists for the key.
		IArtifactDescriptor descriptor = service.getArtifactDescriptor(key);
		if (descriptor != null) {
			try {
				return processRequestInternal(service.getInputStreamForDescriptor(descriptor), descriptor, service, offlineDownload, req);
			} catch (IOException e) {
				// I/O failures are recorded on the request's results and reported as false rather
				// than thrown, so runWork moves on to the next request.
				req.addResult(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Failure processing from installer distribution", e));
				return false;
			}
		} else {
			OfflineContentEntry entry = service.getOldStyleArtifact(key);
			if (entry != null) {
				try {
					// openStream throws FileNotFoundException for FILENOTFOUND entries, which is
					// caught below.
					InputStream in = entry.openStream();
					ArtifactDescriptor entryDescriptor = new ArtifactDescriptor(key);
					// TODO find a safer way to get the data
					entryDescriptor.setProperty("download.size", String.valueOf(entry.getLength()));
					return processRequestInternal(in, entryDescriptor, service, offlineDownload, req);
				} catch (FileNotFoundException e) {
					req.addResult(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Failure processing from installer distribution", e));
					return false;
				} catch (IOException e) {
					req.addResult(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Failure processing from installer distribution", e));
					return false;
				}
			}
		}
		// Reached when the key has neither a descriptor nor an old-style entry.
		return false;
	}		

	/**
	 * Zips the running JVM's java.home into a temporary jar and feeds it in as the JRE artifact.
	 * If java.home is not a directory, it only logs, leaves req untouched and returns false; else
	 * it returns the result of the processing. IOException becomes IllegalStateException and
	 * propagates out of runWork.
	 */
	private boolean processJRE(OfflineDownloadRepository offlineDownload, IArtifactKey jre, PulseDownloadRequest req) {
		// The JRE supplied is the one running this client, located through the java.home system
		// property.
		File logicalJRE = new File(System.getProperty("java.home"));
		if (!logicalJRE.isDirectory()) {
			Logger.getLogger(OfflineContentDownloadWorkContributor.class.getName()).log(Level.WARNING, "Expected to find JRE at "+logicalJRE.getAbsolutePath() +" but not available; will be downloaded from online location");
			return false;
		}
		// create fake artifact descriptor
		SimpleArtifactDescriptor descriptor = new SimpleArtifactDescriptor(jre);
		descriptor.setRepositoryProperty(ARTIFACT_FOLDER, Boolean.TRUE.toString());
		InputStream instm = null;
		try {
			File tempFile = null;
			try {
				// prepare the attemptInstance
				AttemptInstance attemptInstance = new AttemptInstance(new PulseDownloadDescriptor(req, offlineDownload, descriptor), offlineDownload.getPulseMirror());
				ProgressMonitorDownloadWorkerStatus workerStatus = new ProgressMonitorDownloadWorkerStatus(new PulseDownloadAttempt(new IDownloadPhaseStrategy() {
					/**
					 * Defaults.
					 */

					public String getName() {
						return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.transfer.from.installer", "transfer from installer");
					}

					public PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> requests) {
						return null;
					}

					public IFailSafeAttemptProvider getFailsafeAttemptProvider() {
						return null;
					}

					public void setFailsafeAttemptProvider(IFailSafeAttemptProvider failsafeAttemptProvider) {
						// do nothing here
					}
				}, req) {

					@Override
					public AttemptInstance getNextAttempt() {
						return null;
					}
				}, attemptInstance, new NullProgressMonitor());
				status = workerStatus;
				// prepare the zip file
				tempFile = File.createTempFile(logicalJRE.getName(), ".jar", null);
				// The root path computer makes entry names relative to java.home, so the zip holds
				// paths such as bin/... rather than absolute ones.
				FileUtils.zip(logicalJRE.listFiles(), null, tempFile, FileUtils.createRootPathComputer(logicalJRE));
				instm = new BufferedInputStream(new FileInputStream(tempFile));
				if (!PulseDownloadContentProcessor.postProcessDownload(req, attemptInstance, instm, null, workerStatus))
					return false;
				Logger.getLogger(OfflineContentDownloadWorkContributor.class.getName()).log(Level.INFO, "Copied JRE from installer for {0}", jre);
				return true;
			} finally {
				if (instm != null)
					instm.close();
				if (tempFile != null) 
					tempFile.delete();
			}
		} catch (IOException e) {
			throw new IllegalStateException("unable to process local stream from offline content storage", e);
		}
	}
	
	/**
	 * Set by forceStop here or on the worker-0 status view; runWork checks it before processing
	 * each offline artifact and stops the loop, leaving unprocessed requests in the caller's list.
	 */
	protected volatile boolean stopped;

	@Override
	public void forceStop() {
		stopped = true;
	}

	@Override
	public IPulseDownloadWorker getStatus(int workerIndex) {
		// Waiting workers get a waiting status; worker 0 gets a live view that reads the status
		// field on each call and returns defaults (zero, INITIALIZING, empty strings) until an
		// attempt exists.
		if (workerIndex > 0) {
			return new WaitingForOfflineContentWorkerStatus();
		} else {
			return new IPulseDownloadWorker() {				
				@Override
				public IArtifactKey getArtifactKey() {
					if (status != null) 
						return status.getArtifactKey();
					return null;
				}

				@Override
				public double getProgress() {
					if (status != null)
						return status.getProgress();
					return 0;
				}

				@Override
				public long getCurrentDownloaded() {
					if (status != null)
						return status.getCurrentDownloaded();
					return 0;
				}

				@Override
				public long getTotalSize() {
					if (status != null)
						return status.getTotalSize();
					return 0;
				}

				@Override
				public DownloadState getDownloadState() {
					if (status != null)
						return status.getDownloadState();
					return DownloadState.INITIALIZING;
				}

				@Override
				public String getServerName() {
					if (status != null)
						return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.from.installer.distribution", "from installer distribution");						
					return "";
				}

				@Override
				public String getStrategyName() {
					return "";
				}

				@Override
				public double getRate() {
					if (status != null)
						return status.getRate();
					return 0;
				}

				@Override
				public boolean hasMirrors() {
					return false;
				}

				@Override
				public void forceStop() {
					// Stopping from this view stops the whole contributor, since the flag is
					// shared by all workers.
					OfflineContentDownloadWorkContributor.this.stopped = true;
				}

				@Override
				public void restartDownload() {
					// we do not need to do anything to restart
				}
			};
		}
	}

	@Override
	public int getWeight() {
		return 10;
	}

	@Override
	public boolean initialize(List<PulseDownloadRequest> requests, IProgressMonitor monitor) {
		// Returns false only when offline installing is disabled, no bundled JRE artifact id is
		// set as a system property, and no extra artifacts are bundled.
		if (!OfflineInstallerBundleService.getInstance().isEnabled() && 
				System.getProperty("com.privavik.pulse.installer.bundle.jre.artifact.id") == null &&
				!OfflineInstallerBundleService.getInstance().containExtraArtifacts())
			return false;
		return true;
	}

	@Override
	public void cleanup(IProgressMonitor monitor) {
		// nothing to do
	}

	@Override
	public void initWorkerGroup(PulseWorkersGroup group) {
		// we do not have any special setup for the group
	}
}
