/*
 * Callback interface receiving artifact descriptors that a notifier reports as invalid.
 */
package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

public interface IInvalidDescriptorListener {

	public void addInvalidDescriptor(IArtifactDescriptor descriptor);
	
}
