package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.common.internal.WrappingMetadataRepository;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.spi.MetadataRepositoryFactory;

/*
 * Our customization of the metadata RepositoryManager. Unknown repositories are opened through a delegate factory,
 * and when a loaded repository reports a location different from the requested one and the load was requested
 * from outside Pulse, the repository is wrapped so that it carries the requested location.
 */
public class DelegatingMetadataRepositoryManager extends MetadataRepositoryManager {
	/**
	 * Replaceable through setDelegatingFactory; the agent is set on it again before every load.
	 */
	private MetadataRepositoryFactory delegateFactory;
	/**
	 * One lock object per location, shared by every lookup of that location.
	 */
	private Map<URI, Object> locks = new HashMap<URI, Object>();
	
	public DelegatingMetadataRepositoryManager(IProvisioningAgent agent, MetadataRepositoryFactory delegateFactory) {
		super(agent);
		this.delegateFactory = delegateFactory;
	}
	
	/**
	 * When the parent knows no repository for the location, it is opened through the delegate
	 * factory. A failed load yields null rather than an exception.
	 */
	protected IRepository<IInstallableUnit> basicGetRepository(URI location) {
		synchronized (getLock(location)) {
			Object candidate = super.basicGetRepository(location);
			if(candidate != null) {
				return (IRepository<IInstallableUnit>)candidate;
			}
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
			addRepository((IRepository<IInstallableUnit>)candidate, false,  null);
			return (IRepository<IInstallableUnit>)candidate;
		}
	}

	/**
	 * Once a lock is stored, the same object is returned for equal URIs.
	 */
	private Object getLock(URI location) {
		synchronized (locks) {
			Object currentLock = locks.get(location);
			if(currentLock == null) {
				currentLock = new Object();
				locks.put(location, currentLock);
			}
			
			return currentLock;
		}
	}

	/**
	 * @param delegatingFactory the delegatingFactory to set
	 */
	public void setDelegatingFactory(MetadataRepositoryFactory delegatingFactory) {
		this.delegateFactory = delegatingFactory;
	}
	
	protected void restoreSpecialRepositories() {
		// no special repositories are restored
	}
	
	/**
	 * Unlike the artifact manager, this load is not serialized per location.
	 */
	protected IRepository<IInstallableUnit> loadRepository(URI location, IProgressMonitor monitor, String name, int flags) throws ProvisionException {
		IRepository<IInstallableUnit> result = super.loadRepository(location, monitor, name, flags);
		// The null checks keep equals from being called on a missing result or location.
		if((result != null) && (result instanceof IMetadataRepository) && (result.getLocation() != null)) {
			if(!result.getLocation().equals(location)) {
				//we have a case when we are loading a different location. If this request was triggered by the embedding code we pass the load as is. Otherwise, we just wrap it
				if(isCalledFromOutsidePulse(Thread.currentThread().getStackTrace())) {
					// The wrapper carries the requested location, so outside callers see the URI
					// they asked for.
					result = new WrappingMetadataRepository((IMetadataRepository)result, location);
				}
			}
		}
		return result;
	}
	
	private boolean isCalledFromOutsidePulse(StackTraceElement[] stackTrace) {
		//skip this method
		for (int i = 1; i < stackTrace.length; i++) {
			String className = stackTrace[i].getClassName();
			// This also skips this manager's own frames and those of the parent p2 managers.
			if(className.endsWith("RepositoryManager"))
				continue;
			if(className.startsWith("org.eclipse.equinox.p2."))
				continue;
			if(className.startsWith("org.eclipse.equinox.internal.p2."))
				continue;
			
			//the first non-p2 caller decides whether it is some other code hitting the repomanager
			return !className.startsWith("com.privavik.");
		}
		
		//no caller outside p2 was found
		return false;
	}
}
