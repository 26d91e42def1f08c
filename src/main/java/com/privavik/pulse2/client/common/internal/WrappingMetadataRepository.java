/*
 * Presents an existing metadata repository under a different location URI. Every repository
 * operation is forwarded to the delegate. The values passed to the superclass constructor are the
 * delegate's values at construction time, together with P2Provider's agent. The forwarding getters
 * read the delegate on every call, so later changes to the delegate show through.
 */
package com.privavik.pulse2.client.common.internal;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IPool;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.IRunnableWithProgress;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.spi.AbstractMetadataRepository;

public class WrappingMetadataRepository extends AbstractMetadataRepository
		implements IMetadataRepository {
	
	/**
	 * Receives every forwarded call; all repository state lives here.
	 */
	private IMetadataRepository delegate;
	/**
	 * The only value this wrapper reports differently from the delegate.
	 */
	private URI location;

	public WrappingMetadataRepository(IMetadataRepository delegate, URI location) {
		// The superclass gets the delegate's name, type, version, description, provider and
		// properties as of now, plus the given location.
		super( P2Provider.getAgent(), delegate.getName(), delegate.getType(), delegate.getVersion(), location, delegate.getDescription(), delegate.getProvider(), delegate.getProperties());
		this.delegate = delegate;
		this.location = location;
	}

    @Override
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        // Adapters come from the delegate, not from this wrapper.
        return delegate.getAdapter(adapter);
    }

    @Override
    public void addInstallableUnits(Collection<IInstallableUnit> units) {
        delegate.addInstallableUnits(units);
    }

    @Override
    public void addReferences(
            Collection<? extends IRepositoryReference> references) {
        delegate.addReferences(references);
    }

    @Override
    public boolean removeReferences(Collection<? extends IRepositoryReference> references) {
        return delegate.removeReferences(references);
    }

    @Override
    public void compress(IPool<IInstallableUnit> iuPool) {
        delegate.compress(iuPool);
    }

    @Override
    public Collection<IRepositoryReference> getReferences() {
        return delegate.getReferences();
    }

    @Override
    public boolean removeInstallableUnits(Collection<IInstallableUnit> units) {
        return delegate.removeInstallableUnits(units);
    }

    @Override
    public void removeAll() {
        delegate.removeAll();
    }

    @Override
    public IQueryResult<IInstallableUnit> query(
            IQuery<IInstallableUnit> query,
            IProgressMonitor monitor) {
        // Queries go straight to the delegate with no filtering, so results equal the delegate's.
        return delegate.query(query, monitor);
    }

    @Override
    public IStatus executeBatch(IRunnableWithProgress runnable,
            IProgressMonitor monitor) {
        return delegate.executeBatch(runnable, monitor);
    }

    @Override
    public URI getLocation() {
        return this.location;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String getType() {
        return delegate.getType();
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public String getProvider() {
        return delegate.getProvider();
    }

    @Override
    public Map<String, String> getProperties() {
        return delegate.getProperties();
    }

    @Override
    public String getProperty(String key) {
        return delegate.getProperty(key);
    }

    @Override
    public IProvisioningAgent getProvisioningAgent() {
        // Returns the delegate's agent, which may differ from the P2Provider agent given to the
        // superclass.
        return delegate.getProvisioningAgent();
    }

    @Override
    public boolean isModifiable() {
        return delegate.isModifiable();
    }

    /**
     * Does nothing; any state passed here is not applied to this wrapper or to the delegate.
     */
    @Override
    public void initialize(RepositoryState state) {
    }

    @Override
    public String setProperty(String key, String value) {
        return delegate.setProperty(key, value);
    }

    /* the delegate's setProperty overload with a progress monitor is
     * looked up and invoked reflectively
     */
    public String setProperty(String key, String value, IProgressMonitor monitor) {
    	try {
    		// getMethod searches the delegate's runtime class for a public method with exactly
    		// these three parameter types.
    		Method m = delegate.getClass().getMethod("setProperty", String.class, String.class, IProgressMonitor.class);
			return (String)m.invoke(delegate, key, value, monitor);
		} catch (Exception e) {
			// Any failure, including a missing method or an exception thrown inside setProperty
			// (wrapped by invoke), is rethrown as IllegalStateException.
			throw new IllegalStateException("Expected wrapping class to be same compatibility as usage (Eclipse 3.8 or higher)", e);
		}
    }
}
