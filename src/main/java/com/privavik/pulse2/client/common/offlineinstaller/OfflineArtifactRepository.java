/*
 * Artifact repository that declares the simple repository type but holds nothing. Both contains
 * checks return false. Every lookup, query, transfer and output stream method returns null rather
 * than an empty result or status, so callers must handle null.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.AbstractArtifactRepository;

public class OfflineArtifactRepository extends AbstractArtifactRepository {

	/**
	 * Name, description, provider and location are fixed; the URI constructor's checked
	 * URISyntaxException is why this constructor declares Exception.
	 */
	public OfflineArtifactRepository(IProvisioningAgent agent) throws Exception {
		super(agent, "Offline Repository",
				"org.eclipse.equinox.p2.artifact.repository.simpleRepository",
				"1.0.0", new URI("http://from.installer"),
				"Offline Repository", "Example Vendor, Inc.", null);
	}

	@Override
	public boolean contains(IArtifactDescriptor descriptor) {
		return false;
	}

	@Override
	public boolean contains(IArtifactKey key) {
		return false;
	}

	@Override
	public IStatus getArtifact(IArtifactDescriptor descriptor, OutputStream destination,
			IProgressMonitor monitor) {
		// Returns without fetching anything, so no bytes reach destination and the status is null.
		return null;
	}

	@Override
	public IArtifactDescriptor[] getArtifactDescriptors(IArtifactKey key) {
		return null;
	}

	@Override
	public IStatus getArtifacts(IArtifactRequest[] requests,
			IProgressMonitor monitor) {
		return null;
	}

	@Override
	public OutputStream getOutputStream(IArtifactDescriptor descriptor) {
		return null;
	}

	@Override
	public IStatus getRawArtifact(IArtifactDescriptor descriptor,
			OutputStream destination, IProgressMonitor monitor) {
		return null;
	}

	@Override
	public IQueryable<IArtifactDescriptor> descriptorQueryable() {
		return null;
	}

	@Override
	public IQueryResult<IArtifactKey> query(IQuery<IArtifactKey> query,
			IProgressMonitor monitor) {
		return null;
	}

}
