/*
 * Agent service factory that hands the same shared CompatibilityProfileRegistry to each agent that
 * asks for it.
 */
package com.privavik.pulse2.client.common.profileregistry;

import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.spi.IAgentServiceFactory;

public class CompatibilityProfileRegistryComponent implements IAgentServiceFactory {

	private final CompatibilityProfileRegistry registry;
	
	public CompatibilityProfileRegistryComponent(CompatibilityProfileRegistry registry) {
		this.registry = registry;
	}
	
	/**
	 * Each call replaces the event bus on both inner registries with the calling agent's bus, so
	 * the last caller's bus is the one in effect.
	 */
	public Object createService(IProvisioningAgent agent) {
		registry.setEventBus((IProvisioningEventBus) agent.getService(IProvisioningEventBus.SERVICE_NAME));
		return registry;
	}

}
