package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

/**
 * A phase which checks the validity of the artifacts cached in the profile's
 * bundle pool. It operates by:
 * <ol>
 * <li>collecting the artifacts of all units in the profile
 * <li>computing a checksum for the cached artifact files
 * <li>if they're different from the known checksums, invalidating the cached content
 * </ol>
 */
@SuppressWarnings("restriction")
public class VerifyCommonCachePhase extends Phase implements IInvalidDescriptorNotifier{

	/**
	 * Keys whose files are verified. getActions fills it from units being added, and completePhase
	 * adds every profile unit's keys unless they are pending removal.
	 */
	Set<IArtifactKey> artifactAdditions = new HashSet<IArtifactKey>();
	/**
	 * Keys of units being removed or replaced. Any key also in artifactAdditions is dropped from
	 * this set before it is used.
	 */
	Set<IArtifactKey> artifactRemovals = new HashSet<IArtifactKey>();

	private Set<IInvalidDescriptorListener> listeners = new HashSet<IInvalidDescriptorListener>();
	private boolean fullValidate;
	private String[] artifactIDsToIgnore;

	/**
	 * Constructs a new phase
	 */
	public VerifyCommonCachePhase(String phaseId, int weight, String[] artifactIDsToIgnore, boolean fullValidate) {
		super(phaseId, weight, false);
		this.fullValidate = fullValidate;
		this.artifactIDsToIgnore = artifactIDsToIgnore;
	}

	/**
	 * @see org.eclipse.equinox.internal.p2.engine.Phase#getActions(Operand)
	 */
	protected List<ProvisioningAction> getActions(Operand operand) {
		// Only unit operands carry artifacts. This phase returns no actions and only records keys
		// for completePhase.
		if (!(operand instanceof InstallableUnitOperand))
			return null;

		InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
		if (!(iuOperand.second() == null)) {
			if (iuOperand.second().getArtifacts() != null)
				artifactAdditions.addAll(iuOperand.second().getArtifacts());
		}
		if (!(iuOperand.first() == null)) {
			if (iuOperand.first().getArtifacts() != null)
				artifactRemovals.addAll(iuOperand.first().getArtifacts());
		}

		return null;
	}

	@Override
	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, Map<String, Object> parameters) {
		
		Logger logger = Logger.getLogger(VerifyCommonCachePhase.class.getName());
		
		Set ignoreSet = null;
		if (artifactIDsToIgnore != null) {
			ignoreSet = new HashSet(Arrays.asList(artifactIDsToIgnore));
		}
		
		// A key that the old and the new unit share is not treated as a removal, so it is still
		// verified.
		artifactRemovals.removeAll(artifactAdditions);

		// Every unit in the profile is checked, not only those the plan touches, unless its key is
		// scheduled for removal.
		for (IInstallableUnit needsInstall : profile.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet()) {
			if (needsInstall.getArtifacts() != null) {
				for (IArtifactKey key : needsInstall.getArtifacts()) {
					if(!artifactRemovals.contains(key))
						artifactAdditions.add(key);
				}	
			}
		}

		IFileArtifactRepository bundleCache = Util.getBundlePoolRepository(profile.getProvisioningAgent(), profile);
		// With any other pool type nothing is verified and the phase reports OK.
		if (! (bundleCache instanceof SimpleArtifactRepository)) {
			Logger.getLogger(VerifyCommonCachePhase.class.getName()).log(Level.WARNING, "Bundle pool is not a valid repository; received " + (bundleCache == null ? null : bundleCache.getClass().getName()));
			return Status.OK_STATUS;
		}
		
		ProvisioningContext context = (ProvisioningContext) parameters.get("context");
		URI[] artifactRepositories = P2Accessor.ProvisioningContext_getArtifactRepositories(context);

		//load all artifact repositories of the provisioning context.
		SubMonitor sub = SubMonitor.convert(monitor, artifactAdditions.size());
		sub.beginTask("", artifactAdditions.size());
		IArtifactRepositoryManager mgr = P2Provider.service(IArtifactRepositoryManager.class);
		Set<IArtifactRepository> localRepositories = new HashSet<IArtifactRepository>();
		for (int i = 0; i < artifactRepositories.length; i++) {
			try {
				// A repository that fails to load is logged and left out. Its checksums are then
				// not consulted.
				localRepositories.add(mgr.loadRepository(artifactRepositories[i], new NullProgressMonitor()));
			} catch (ProvisionException e) {
				logger.log(Level.WARNING, MessageFormat.format("Unable to load repository {0}", artifactRepositories[i].toString()), e);
			}
		}

		//for each download artifact (that we care about)...
		for (IArtifactKey key : artifactAdditions) {
			try {
				if (null != ignoreSet) {
					if (ignoreSet.contains(key.getId())) {
						//ignored when computing checksums, skip
						continue;
					}
				}
				
				//ask the local cache for metadata
				IArtifactDescriptor[] localDescriptors = bundleCache.getArtifactDescriptors(key);
				IArtifactDescriptor localDescriptor = null;
				// Keys with no cached descriptor are not checked, and only the first descriptor of
				// a key is examined.
				if (localDescriptors.length > 0) {
					localDescriptor = localDescriptors[0];
					
					//we have a cache entry.  See if it's validated.
					
					if (! fullValidate) {
						//if not entirely validating, check that the cache item has been validated.
						String hasValidated = localDescriptor.getProperty("pulse.artifact.cache.validated");
						// In quick mode a descriptor that an earlier run marked as validated is
						// trusted without rehashing.
						if ("true".equals(hasValidated)) {
							//this artifact has already been validated, no need to recheck.
							continue;
						}
					}
					
					//check checksums to see if we need to reinstall.
					File file = bundleCache.getArtifactFile(localDescriptor);
					Set<String> validChecksums = new HashSet<String>();

					//if there is a checksum with this cache, then use that.
					String pulseChecksumProperty = localDescriptor.getProperty("pulse.artifact.checksum");
					// An empty checksum property counts as absent.
					if(pulseChecksumProperty != null && pulseChecksumProperty.length() > 0)
						validChecksums.add(pulseChecksumProperty);


					// The context repositories are consulted only in full mode, and only when the
					// cached descriptor has no checksum of its own.
					if (fullValidate) {
						//if no checksum, look at all other descriptors and extract the checksum
						if (validChecksums.isEmpty()) {
							for (IArtifactRepository repo : localRepositories) {
								IArtifactDescriptor[] queriedDescriptors = repo.getArtifactDescriptors(key);
								for (IArtifactDescriptor descriptor : queriedDescriptors) {
									pulseChecksumProperty = descriptor.getProperty("pulse.artifact.checksum");
									if(pulseChecksumProperty != null && pulseChecksumProperty.length() > 0)
										validChecksums.add(pulseChecksumProperty);
								}
							}
						}
					}

					//if we can't find a checksum, continue.
					if (validChecksums.isEmpty())
						continue;
					
					//make sure we actually have a file to check against.
					if (file != null && file.exists()) {
						try {
							String checksum = BinarySignatureService.calculateSignatureForFile(file);
							
							// Any checksum from any repository is accepted. A mismatch falls
							// through to removal of the entry below.
							if (validChecksums.contains(checksum) == false) {
								//checksum is wrong, remove cache entry.
								logger.log(Level.WARNING, MessageFormat.format("Invalid checksum found for descriptor {0}; on-disk checksum {1}, acceptaptable checksums {2}",localDescriptor.toString(), checksum, validChecksums));
							} else {

								//maintain 'valid' property on descriptor so that we don't repeatedly check
								//cache as it's the largest bunch of processing involved.
								if (localDescriptor instanceof ArtifactDescriptor) {
									// Storing the flag and the checksum lets later quick runs skip
									// hashing. The save() after the loop persists them.
									if (bundleCache instanceof SimpleArtifactRepository) {
										((ArtifactDescriptor)localDescriptor).setProperty("pulse.artifact.cache.validated", "true");
										//store the computed checksum on the descriptor
										((ArtifactDescriptor)localDescriptor).setProperty("pulse.artifact.checksum", checksum);
									}
								}
								
								//if here, we've been validated.
								continue;
								
							}
						} catch (IOException e) {
							// The entry falls through to removal, the same as a checksum mismatch.
							logger.log(Level.WARNING, "Bundle cache for {0} appears invalid", e);
						}
					} else {
						//no file for this descriptor; log and invalidate the entry below.
						logger.log(Level.WARNING, MessageFormat.format("Unable to find file for descriptor {0}", localDescriptor.toString()));
					}
						
					//requires download of the new content
					if (file != null && file.exists() && "win32".equals(Platform.getOS())) {
						//won't be able to delete on Windows if file in use.
						boolean isInUse = true;
						// A rename succeeds on Windows only when the file is not locked. The file
						// is renamed straight back, so the probe leaves it in place.
						File testFile = new File(file.getParentFile(), file.getName() + ".delete");
						if (file.renameTo(testFile)) {
							//file is not in use, moving is allowed.  Move it back.
							testFile.renameTo(file);
							isInUse = false; 
						}
						
						if (isInUse) {
							//not going to be able to remove the cache entry.  Log and ignore
							logger.log(Level.INFO, "Checksum is out of date for {0} but file is in use; will not invalidate.", file.getName());
							// A locked file keeps its cache entry even though its checksum is
							// wrong.
							continue;
						}
					}

					//have entry, now remove it to trigger a re-download
					notifyListeners(localDescriptor);
					bundleCache.removeDescriptor(localDescriptor);	
				}
			} finally {
				sub.worked(1);
			}
		}

		// Persists both the removed descriptors and the validated properties set during the loop.
		if (bundleCache instanceof SimpleArtifactRepository) {
			((SimpleArtifactRepository)bundleCache).save();
		}
		sub.done();
		
		// Listeners are dropped after every run and must be added again before the phase is
		// reused.
		listeners.clear();
		return Status.OK_STATUS;
	}

	@Override
	public void addListener(IInvalidDescriptorListener listener) {
		listeners.add(listener);
	}

	@Override
	public void notifyListeners(IArtifactDescriptor descriptor) {
		for (IInvalidDescriptorListener listener : listeners) {
			listener.addInvalidDescriptor(descriptor);
		}
	}

	@Override
	public void removeListener(IInvalidDescriptorListener listener) {
		listeners.remove(listener);
	}
	
	
}
