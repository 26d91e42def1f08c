package com.privavik.pulse2.client.common.internal.download;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * One way of fetching a request: an artifact descriptor of one download repository. Ordered by
 * download size (unknown last), then repository location, then descriptor.
 */
@SuppressWarnings("restriction")
public class PulseDownloadDescriptor implements Comparable<PulseDownloadDescriptor> {

	private final PulseDownloadRequest request;
	private final PulseDownloadRepository repository;
	private final IArtifactDescriptor descriptor;

	public PulseDownloadDescriptor(PulseDownloadRequest request, PulseDownloadRepository repository,
			IArtifactDescriptor descriptor) {
		this.request = request;
		this.repository = repository;
		this.descriptor = descriptor;
	}

	public IArtifactDescriptor getArtifactDescriptor() {
		return descriptor;
	}

	public PulseDownloadRepository getRepository() {
		return repository;
	}

	public PulseDownloadRequest getRequest() {
		return request;
	}

	/**
	 * @return 0 for a local repository, else download.size, or -1 when unknown
	 */
	public long downloadSize() {
		if (repository.isLocal())
			return 0;
		return actualDownloadSize();
	}

	/**
	 * @return the download.size property, or -1 when unknown
	 */
	public long actualDownloadSize() {
		String size = descriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
		if (size == null)
			return -1;
		try {
			return Long.parseLong(size);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return where the artifact lies in a simple repository, else null
	 */
	public URI getLocation() {
		IArtifactRepository repo = repository.getArtifactRepository();
		if (repo instanceof SimpleArtifactRepository)
			return ((SimpleArtifactRepository) repo).getLocation(descriptor);
		return null;
	}

	/**
	 * Nothing is kept per descriptor: the attempt's mirror and the request record the outcome.
	 */
	public void reportDownloadAttempt(IStatus status) {
	}

	public void reportPostProcessingFailure(IStatus status) {
	}

	public int compareTo(PulseDownloadDescriptor other) {
		if (this == other)
			return 0;
		long size = downloadSize(), otherSize = other.downloadSize();
		if (size != otherSize) {
			if (size < 0)
				return 1;
			if (otherSize < 0)
				return -1;
			return size < otherSize ? -1 : 1;
		}
		int result = String.valueOf(repository.getArtifactRepository().getLocation()).compareTo(
				String.valueOf(other.repository.getArtifactRepository().getLocation()));
		if (result != 0)
			return result;
		return descriptor.toString().compareTo(other.descriptor.toString());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PulseDownloadDescriptor))
			return false;
		PulseDownloadDescriptor other = (PulseDownloadDescriptor) obj;
		return repository == other.repository && descriptor.equals(other.descriptor);
	}

	@Override
	public int hashCode() {
		return descriptor.hashCode();
	}

	@Override
	public String toString() {
		return descriptor + " in " + repository; //$NON-NLS-1$
	}
}
