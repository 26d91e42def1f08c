/*
 * Checks how P2Provider sets up and tears down the p2 agent the client works through. Each test
 * starts from an uninitialize followed by initialize, and the same pair runs after it. A test may
 * therefore leave the provider stopped or pointed at an external folder without affecting the next
 * one. The tests look at the agent's OSGi registration and location, the wrapping service types it
 * answers with, how its repository managers treat artifacts whose files are gone, and what a
 * failed or undone initialize leaves behind.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import static com.privavik.pulse2.client.common.host.TestRepositories.artifacts;
import static com.privavik.pulse2.client.common.host.TestRepositories.bytes;
import static com.privavik.pulse2.client.common.host.TestRepositories.iu;
import static com.privavik.pulse2.client.common.host.TestRepositories.key;
import static com.privavik.pulse2.client.common.host.TestRepositories.metadata;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.DelegatingArtifactRepositoryManager;
import com.privavik.pulse2.client.common.DelegatingMetadataRepositoryManager;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;
import com.privavik.pulse2.client.common.internal.PulseNativeTouchpoint;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.ActionManager;
import org.eclipse.equinox.internal.provisional.configuratormanipulator.ConfiguratorManipulator;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

@ExtendWith(InHost.class)
class P2ProviderTest {

	/**
	 * Fresh for each test; holds the test repositories and serves as the root of an external
	 * agent.
	 */
	@TempDir
	File folder;

	@BeforeEach
	void initialize() throws Exception {
		// ClientHome.base() runs before the provider is cycled, so the reinitialized agent is
		// built over that home's paths.
		ClientHome.base();
		P2Provider.uninitialize();
		P2Provider.initialize();
	}

	@AfterEach
	void backToClientAgent() {
		// Restores the normal client agent even when a test ended with it uninitialized or
		// external; without this, that state would carry into the next test.
		P2Provider.uninitialize();
		P2Provider.initialize();
	}

	@Test
	void initializeInstallsPulseServicesIntoOwnAgent() throws Exception {
		IProvisioningAgent agent = P2Provider.getAgent();
		BundleContext context = ClientCommonActivator.getDefault().getBundleContext();
		ServiceReference<?> reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		assertSame(agent, context.getService(reference));
		// With the highest possible ranking, getServiceReference for IProvisioningAgent picks this
		// agent over any other registered agent.
		assertEquals(Integer.MAX_VALUE, reference.getProperty(Constants.SERVICE_RANKING));
		assertEquals("true", reference.getProperty("agent.current"));
		// The agent's root is the canonical v2 folder under the client configuration directory;
		// the canonical form matters because URIs are compared.
		File v2 = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "v2");
		assertEquals(v2.getCanonicalFile().toURI(),
				((IAgentLocation) agent.getService(IAgentLocation.SERVICE_NAME)).getRootLocation());

		// Each p2 service the provider returns is the client's wrapping type rather than the plain
		// p2 one, whether it is asked for by class or by name.
		assertInstanceOf(DelegatingMetadataRepositoryManager.class, P2Provider.service(IMetadataRepositoryManager.class));
		assertInstanceOf(DelegatingArtifactRepositoryManager.class, P2Provider.service(IArtifactRepositoryManager.class));
		assertInstanceOf(InterceptingEngine.class, P2Provider.service(IEngine.class));
		assertInstanceOf(InterceptingPlanner.class, P2Provider.service(IPlanner.class.getName()));
		// The native touchpoint is reached through the agent's ActionManager, so native unit
		// instructions run through PulseNativeTouchpoint.
		assertInstanceOf(PulseNativeTouchpoint.class, P2Accessor.ActionManager_getTouchpointManager(
				P2Provider.service(ActionManager.class)).getTouchpoint("org.eclipse.equinox.p2.native", "1.0.0"));
		// The configurator manipulator is replaced at the OSGi registry level, not only inside the
		// agent.
		assertInstanceOf(SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper.class,
				context.getService(context.getServiceReference(ConfiguratorManipulator.class.getName())));
		// OSGi-level names come from the registry, not from the agent
		assertSame(context.getService(context.getServiceReference(EnvironmentInfo.class.getName())),
				P2Provider.service(EnvironmentInfo.class));
	}

	@Test
	void managersLoadLocalRepositoriesAndDropDescriptorsWithoutFiles() throws Exception {
		// Each unit references one key; kept keeps its file on disk, while lost has its file
		// deleted below.
		IArtifactKey kept = key("kept"), lost = key("lost");
		metadata(new File(folder, "meta"), iu("a.unit", kept), iu("b.unit", lost));
		Map<IArtifactKey, byte[]> contents = new LinkedHashMap<IArtifactKey, byte[]>();
		contents.put(kept, bytes(100, 1));
		contents.put(lost, bytes(200, 2));
		IFileArtifactRepository created = (IFileArtifactRepository) artifacts(new File(folder, "art"), contents);
		File lostFile = created.getArtifactFile(lost);

		IMetadataRepositoryManager metadataManager = P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifactManager = P2Provider.service(IArtifactRepositoryManager.class);
		// Removing the folders from the managers makes the later loads read the repositories from
		// disk instead of returning instances already held.
		metadataManager.removeRepository(new File(folder, "meta").toURI());
		artifactManager.removeRepository(new File(folder, "art").toURI());
		// Only lost's artifact file goes; its descriptor stays in the repository index.
		assertTrue(lostFile.delete());

		// Metadata is untouched by the missing file, so both units are still listed.
		assertEquals(2, metadataManager.loadRepository(new File(folder, "meta").toURI(), new NullProgressMonitor())
				.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet().size());
		IArtifactRepository loaded = artifactManager.loadRepository(new File(folder, "art").toURI(),
				new NullProgressMonitor());
		// The loaded artifact repository keeps the descriptor that has a file and has dropped the
		// one without.
		assertTrue(loaded.contains(kept));
		assertFalse(loaded.contains(lost));
	}

	@Test
	void initializeThatFailedEarlyIsUndoneByUninitialize() throws Exception {
		// Without PulseClientPaths, initialize fails with IllegalStateException partway through.
		P2Provider.uninitialize();
		PulseClientPaths.uninitialize();
		try {
			assertThrows(IllegalStateException.class, P2Provider::initialize);
		} finally {
			// Restoring in finally brings the paths back even when the expected exception is not
			// thrown.
			ClientHome.restore();
		}
		// A plain uninitialize after the failed attempt must clear what that attempt left, so the
		// next initialize yields the usual v2 agent.
		P2Provider.uninitialize();
		P2Provider.initialize();
		assertEquals(new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "v2").getCanonicalFile().toURI(),
				((IAgentLocation) P2Provider.getAgent().getService(IAgentLocation.SERVICE_NAME)).getRootLocation());
	}

	@Test
	void externalAgentSitsAtInstallFolderAndUninitializeRemovesRegistrations() throws Exception {
		BundleContext context = ClientCommonActivator.getDefault().getBundleContext();
		IProvisioningAgent pulseAgent = P2Provider.getAgent();
		// After uninitialize the provider reports not initialized, yet getAgent still returns an
		// agent, and a different one; the old agent no longer serves, so asking it for a service
		// throws.
		P2Provider.uninitialize();
		assertFalse(P2Provider.isInitialized());
		assertNotSame(pulseAgent, P2Provider.getAgent());
		assertThrows(IllegalStateException.class, () -> pulseAgent.getService(IEngine.SERVICE_NAME));
		// The Pulse services leave with the old agent, and the configurator manipulator
		// registration no longer resolves to the wrapper.
		assertNull(P2Provider.service(IEngine.class));
		assertFalse(context.getService(context.getServiceReference(ConfiguratorManipulator.class.getName())) instanceof SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper);

		// An external agent is rooted at the given folder and gets the intercepting engine as
		// well.
		P2Provider.initializeExternalP2(folder, "external");
		assertEquals(folder.getCanonicalFile().toURI(),
				((IAgentLocation) P2Provider.getAgent().getService(IAgentLocation.SERVICE_NAME)).getRootLocation());
		assertInstanceOf(InterceptingEngine.class, P2Provider.service(IEngine.class));
	}
}
