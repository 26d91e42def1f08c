/*
 * Runs inside the host and checks the bundle's activator. The bundle is active under the plugin
 * id. The activator's view of an IPlannerWithSolverStop service follows that service's
 * registration and unregistration. Marking a URL for the client can be undone.
 */
package com.privavik.pulse2.client.common.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.eclipseaccess.IPlannerWithSolverStop;
import com.privavik.pulse2.client.common.host.InHost;

import java.lang.reflect.Proxy;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

/**
 * Through InHost the body sees the framework-side activator instance.
 */
@ExtendWith(InHost.class)
class ClientCommonActivatorTest {

	@Test
	void frameworkStartsBundleAndTracksPlannerWithSolverStop() {
		// getDefault() returns the started activator only because the host framework has already
		// started the bundle.
		ClientCommonActivator activator = ClientCommonActivator.getDefault();
		Bundle bundle = activator.getBundleContext().getBundle();
		assertEquals(ClientCommonActivator.PLUGIN_ID, bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());

		// A proxy returning null for every call is enough, since only the identity of the service
		// object is checked.
		IPlannerWithSolverStop planner = (IPlannerWithSolverStop) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IPlannerWithSolverStop.class },
				(proxy, method, args) -> null);
		ServiceRegistration<?> registration = activator.getBundleContext()
				.registerService(IPlannerWithSolverStop.class.getName(), planner, null);
		// The activator must return the exact registered object, not a wrapper.
		assertSame(planner, activator.getPlannerWithSolverStop());
		registration.unregister();
		// After unregistering, the activator reports none; this relies on no other such service
		// being registered.
		assertNull(activator.getPlannerWithSolverStop());
	}

	@Test
	void marksAndUnmarksUrlsForPulse() throws Exception {
		// Nothing needs to listen at this URL; it is only marked, never opened.
		URL url = new URL("http://127.0.0.1/repo/content.jar");
		assertFalse(ClientCommonActivator.isForPulse(url));
		ClientCommonActivator.targetForPulse(url);
		assertTrue(ClientCommonActivator.isForPulse(url));
		// Marking takes a URL but clearing takes its external string form.
		ClientCommonActivator.clearForPulse(url.toExternalForm());
		assertFalse(ClientCommonActivator.isForPulse(url));
	}
}
