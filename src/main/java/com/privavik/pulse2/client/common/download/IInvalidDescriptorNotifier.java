package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * Fans out invalid artifact descriptors to listeners. Every added listener must be removed again
 * with the same instance.
 */
public interface IInvalidDescriptorNotifier {

	/**
	 * Remember to remove, with the same interface instance removeListener(IInvalidDescriptorListener), when this listener is no longer
	 * interested, to avoid memory leaks
	 * 
	 * @param listener
	 */
	public void addListener(IInvalidDescriptorListener listener);

	/**
	 * Remove listener once no longer interested. Important to avoid memory leaks.
	 * 
	 * @param listener
	 */
	public void removeListener(IInvalidDescriptorListener listener);

	/**
	 * To be used for internal purposes by known Pulse classes only.
	 * 
	 * @param descriptor
	 */
	public void notifyListeners(IArtifactDescriptor descriptor);

}
