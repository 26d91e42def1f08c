package com.privavik.pulse2.client.common;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactRepositoryFactory;

/*
 * Overriding the artifact repository manager of the agent to extend it in 3 ways: 
 * 1. we serialize access to each repository location with a per-location lock
 * 2. we perform checking of the actual contents of the repository to detect any problems with missing content on the filesystem
 * 3. we open the repository ourselves through a delegate factory when the manager does not know it yet
 */
public class DelegatingArtifactRepositoryManager extends ArtifactRepositoryManager {
	/**
	 * Replaceable through setDelegatingFactory; the agent is set on it again before every load so
	 * a newly set factory works too.
	 */
	private ArtifactRepositoryFactory delegateFactory;
	/**
	 * One lock object per location. Loading, creating and getting the same location never overlap,
	 * while different locations can proceed in parallel.
	 */
	private Map<URI, Object> locks = new ConcurrentHashMap<URI, Object>();
	/**
	 * Locations already checked. Once added, a location is never checked again for the life of
	 * this manager. Checks run one at a time, under this manager's monitor.
	 */
	private Set<URI> verified = new HashSet<URI>();
	
	public DelegatingArtifactRepositoryManager(IProvisioningAgent agent, ArtifactRepositoryFactory delegateFactory) {
		super(agent);
		this.delegateFactory = delegateFactory;
	}
	
	/**
	 * When the parent knows no repository for the location, it is opened through the delegate
	 * factory. A failed load yields null rather than an exception.
	 */
	protected IRepository<IArtifactKey> basicGetRepository(URI location) {
		synchronized (getLock(location)) {
			Object candidate = super.basicGetRepository(location);
			if(candidate != null)
				return (IRepository<IArtifactKey>)candidate;
			
			try {
				delegateFactory.setAgent(agent);
				candidate = delegateFactory.load(location, 0, new NullProgressMonitor());
			} catch (ProvisionException e) {
				candidate = null;
			}
			if(candidate == null)
				return null;
			// Registering the repository means later lookups of this location are answered by the
			// parent without reaching the factory.
			addRepository((IRepository<IArtifactKey>)candidate, false,  null); 
			return (IRepository<IArtifactKey>)candidate;
		}
	}
	
	/**
	 * Returns the same object for equal URIs. The second lookup under the map's monitor keeps two
	 * threads from creating different locks for one location.
	 */
	private Object getLock(URI location) {
		Object currentLock = locks.get(location);
		if(currentLock != null)
			return currentLock;
		
		synchronized (locks) {
			currentLock = locks.get(location);
			if(currentLock == null)
				currentLock = new Object();
			locks.put(location, currentLock);
			return currentLock;
		}
	}

	/**
	 * @param delegatingFactory the delegatingFactory to set
	 */
	public void setDelegatingFactory(ArtifactRepositoryFactory delegatingFactory) {
		this.delegateFactory = delegatingFactory;
	}
	
	protected void restoreSpecialRepositories() {
		// no special repositories are restored
	}
	
	/**
	 * The lock covers only the load, which gets 90 of 100 progress units. Verification runs after
	 * the lock is released and gets the remaining 10.
	 */
	protected IRepository<IArtifactKey> loadRepository(URI location, IProgressMonitor monitor, String type, int flags) throws ProvisionException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		IRepository<IArtifactKey> result;
		synchronized(getLock(location)) {
			result = super.loadRepository(location, progress.newChild(90), type, flags);
		}
		// Only modifiable, file-based repositories are checked, since only they can have their
		// descriptors removed.
		if(shouldVerify(result))
			verifyLocalRepositoryContents((IFileArtifactRepository)result, progress.newChild(10));
		else
			progress.worked(10);
		return result;
	}
	
	protected IRepository<IArtifactKey> doCreateRepository(URI location, String name, String type, Map<String, String> properties) throws ProvisionException  {
		synchronized(getLock(location)) {
			return super.doCreateRepository(location, name, type, properties);
		}
	}
	
	public IArtifactRepository getRepository(URI location) {
		synchronized(getLock(location)) {
			return super.getRepository(location);
		}
	}
	
	private boolean shouldVerify(IRepository<IArtifactKey> repository) {
		if(!repository.isModifiable())
			return false;
		if(!(repository instanceof IFileArtifactRepository))
			return false;
		return true;
	}
	
	/**
	 * Drops every descriptor whose artifact file is absent from disk, so the repository no longer
	 * lists content it cannot deliver.
	 */
	private synchronized void verifyLocalRepositoryContents(IFileArtifactRepository localRepository, SubMonitor progress) {
		//do not re-verify twice
		if(verified.contains(localRepository.getLocation()))
			return;
		progress.beginTask("Verifying repository", 100);
		// The key query takes 80 of the 100 units.
		Set<IArtifactKey> keys = localRepository.query(ArtifactKeyQuery.ALL_KEYS, progress.newChild(80)).toSet();
		
		Set<IArtifactDescriptor> removed = new HashSet<IArtifactDescriptor>();
		progress.setWorkRemaining(keys.size() * 2);
		for (IArtifactKey key : keys) {
			IArtifactDescriptor[] descriptors = localRepository.getArtifactDescriptors(key);
			for (IArtifactDescriptor descriptor : descriptors) {
				File artifactFile = localRepository.getArtifactFile(descriptor);
				if(!artifactFile.exists()) {
					// Removal happens while looping over the array fetched for this key before the
					// loop started.
					localRepository.removeDescriptor(descriptor);
					removed.add(descriptor);
				}
			}
			progress.worked(1);
		}
		if(!removed.isEmpty()) {
			Logger.getLogger(getClass().getName()).info("Removed the following descriptors from the repository as their artifacts were missing.\n" + removed);
		}
		// Recorded even when nothing was removed or the repository is empty.
		verified.add(localRepository.getLocation());
	}
}
