/*
 * Runs real provisioning operations through the client's p2 services against a repository site
 * served from a temporary folder. Setup writes metadata and artifacts for three plain units, two
 * native-touchpoint units and two bundle units, serves them, and registers a fresh profile with
 * its own install and cache folders. The perform helper plans a change request and hands the plan
 * to the engine. Tests then inspect the profile, the bundle pool cache, files under the install
 * folder and the calls recorded by RecordingProfileUpdateHandler. Other tests cover a profile lock
 * held by another process, launcher settings read from a profile, and how PulseBuild picks a
 * version.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import static com.privavik.pulse2.client.common.host.TestRepositories.artifacts;
import static com.privavik.pulse2.client.common.host.TestRepositories.bytes;
import static com.privavik.pulse2.client.common.host.TestRepositories.iu;
import static com.privavik.pulse2.client.common.host.TestRepositories.key;
import static com.privavik.pulse2.client.common.host.TestRepositories.metadata;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;
import com.privavik.pulse2.client.common.host.LockHolder;
import com.privavik.pulse2.client.common.host.RecordingProfileUpdateHandler;
import com.privavik.pulse2.client.common.host.RepositoryServer;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.provisional.configuratormanipulator.ConfiguratorManipulator;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

@ExtendWith(InHost.class)
class ProvisioningTest {

	/**
	 * Touchpoint type id of the units whose instructions act on files in the install folder.
	 */
	private static final String NATIVE = "org.eclipse.equinox.p2.native";

	@TempDir
	File folder;

	private RepositoryServer server;
	private URI site;
	/**
	 * Set to folder/install in setup and stored as the profile's install folder.
	 */
	private File install;
	private String profileId;
	/**
	 * Units by short name, the keys that perform and the tests pass; filled during setup before
	 * the metadata is written.
	 */
	private final Map<String, IInstallableUnit> units = new HashMap<String, IInstallableUnit>();
	/**
	 * Artifact bytes by key, later compared with what the cache holds; the LinkedHashMap keeps
	 * keys in the order they are added.
	 */
	private final Map<IArtifactKey, byte[]> contents = new LinkedHashMap<IArtifactKey, byte[]>();

	@BeforeEach
	void siteAndProfile() throws Exception {
		ClientHome.base();
		P2Provider.initialize();
		File root = new File(folder, "site");
		for (String id : new String[] { "a", "b", "c" }) {
			// Contents differ per id: for "a", whose first char is 97, the call is bytes(4097,
			// 97).
			contents.put(key("artifact." + id), bytes(4000 + id.charAt(0), id.charAt(0)));
			units.put(id, iu("unit." + id, key("artifact." + id)));
		}
		// When installed, this unit removes keep.txt from the install folder.
		units.put("remove", iu("native.remove", NATIVE, "remove(path:${installFolder}/keep.txt);"));
		// Copies a file that setup never creates, so installing this unit fails and lets tests
		// check rollback.
		units.put("broken", iu("native.broken", NATIVE,
				"copy(source:${installFolder}/missing.txt,target:${installFolder}/copy.txt);"));
		// An empty jar whose manifest carries only the headers that name it as bundle
		// com.example.tool 1.0.0.
		File tool = new File(folder, "tool.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.example.tool");
		manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
		new JarOutputStream(new FileOutputStream(tool), manifest).close();
		// Uses the simpleconfigurator jar of the running platform, marked started; the wrapper
		// test installs it together with tool and then reads its bundles.info.
		bundle("configurator", "org.eclipse.equinox.simpleconfigurator", jarOf("org.eclipse.equinox.simpleconfigurator"),
				"installBundle(bundle:${artifact});markStarted(started:true);");
		bundle("tool", "com.example.tool", tool, "installBundle(bundle:${artifact});");
		// Both repositories are written into the same root, which the server then exposes as a
		// single site URI.
		metadata(root, units.values().toArray(new IInstallableUnit[0]));
		artifacts(root, contents);
		// Drops any manager entry for the local folder, so the only repository plans and fetches
		// can use is the served site.
		P2Provider.service(IMetadataRepositoryManager.class).removeRepository(root.toURI());
		P2Provider.service(IArtifactRepositoryManager.class).removeRepository(root.toURI());
		server = new RepositoryServer(root);
		site = server.uri();

		install = new File(folder, "install");
		install.mkdirs();
		// Unique per temporary folder; the native removal test also looks for backups named with
		// it.
		profileId = "profile-" + folder.getName();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(IProfile.PROP_INSTALL_FOLDER, install.getAbsolutePath());
		// The cache property places this profile's bundle pool under folder/cache, apart from
		// other tests.
		properties.put(IProfile.PROP_CACHE, new File(folder, "cache").getAbsolutePath());
		P2Provider.service(IProfileRegistry.class).addProfile(profileId, properties);
		// calls is static and survives across tests, so it is cleared after setup; earlier entries
		// would break the exact-list checks.
		RecordingProfileUpdateHandler.calls.clear();
	}

	/**
	 * A bundle unit of the eclipse touchpoint whose artifact is the given jar.
	 */
	private void bundle(String name, String id, File jar, String install) throws Exception {
		// Namespace osgi.bundle and version 1.0.0; the wrapper test rebuilds the same key to find
		// the cached tool jar.
		IArtifactKey key = new ArtifactKey("osgi.bundle", id, Version.create("1.0.0"));
		contents.put(key, Files.readAllBytes(jar.toPath()));
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create("1.0.0"));
		description.setArtifacts(new IArtifactKey[] { key });
		// The install instruction is handled by the org.eclipse.equinox.p2.osgi touchpoint.
		description.setTouchpointType(MetadataFactory.createTouchpointType("org.eclipse.equinox.p2.osgi", Version.create("1.0.0")));
		description.addTouchpointData(MetadataFactory.createTouchpointData(
				Collections.singletonMap("install", MetadataFactory.createTouchpointInstruction(install, null))));
		// Provides both its IU id and an osgi.bundle capability of the same name and version.
		description.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create("1.0.0")),
				MetadataFactory.createProvidedCapability("osgi.bundle", id, Version.create("1.0.0")) });
		units.put(name, MetadataFactory.createInstallableUnit(description));
	}

	private static File jarOf(String symbolicName) {
		String location = Platform.getBundle(symbolicName).getLocation();
		// Cuts anything before "file:" in the bundle location so the rest parses as a file URI; a
		// location without "file:" makes substring(-1) throw, and a missing bundle makes getBundle
		// return null.
		return new File(URI.create(location.substring(location.indexOf("file:"))));
	}

	@AfterEach
	void stopServer() {
		// The server is started in setup, so every test closes it here.
		server.close();
	}

	private IProfile profile() {
		return P2Provider.service(IProfileRegistry.class).getProfile(profileId);
	}

	private ProvisioningContext context() {
		// Both repository lists are limited to the served site, for metadata and artifacts alike.
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setMetadataRepositories(new URI[] { site });
		context.setArtifactRepositories(new URI[] { site });
		return context;
	}

	/**
	 * Plans as a caller outside the client would (through reflection, so the planner's caller is
	 * a JDK frame and the request is recorded), then performs with the default phases.
	 */
	private IStatus perform(String[] add, String[] remove) throws Exception {
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProfileChangeRequest request = planner.createChangeRequest(profile());
		for (String id : add)
			request.add(units.get(id));
		for (String id : remove)
			request.remove(units.get(id));
		// A failure inside the reflective call comes out of perform as an
		// InvocationTargetException.
		IProvisioningPlan plan = (IProvisioningPlan) IPlanner.class.getMethod("getProvisioningPlan",
				IProfileChangeRequest.class, ProvisioningContext.class, IProgressMonitor.class)
				.invoke(planner, request, context(), new NullProgressMonitor());
		// A plan that is not OK fails here with its status text, before the engine runs.
		assertTrue(plan.getStatus().isOK(), plan.getStatus().toString());
		return P2Provider.service(IEngine.class).perform(plan, new NullProgressMonitor());
	}

	private IFileArtifactRepository cache() {
		// Looked up anew from the profile on each call rather than kept in a field, so it is
		// current after every perform.
		return Util.getBundlePoolRepository(P2Provider.getAgent(), profile());
	}

	@Test
	void installsUnitsFetchingArtifactsIntoCache() throws Exception {
		// Written before the install so the engine can find a -vm entry; the value checked at the
		// end is the line after -vm.
		Files.write(new File(install, "eclipse.ini").toPath(), "-vm\n/opt/jdk/bin/java\n-vmargs\n".getBytes());

		IStatus status = perform(new String[] { "a", "b" }, new String[0]);

		assertTrue(status.isOK(), status.toString());
		// Only the two requested units end up in the profile.
		assertEquals(2, profile().query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet().size());
		for (String id : new String[] { "a", "b" }) {
			IArtifactKey key = key("artifact." + id);
			// Each fetched artifact in the bundle pool must equal the bytes that were served.
			assertArrayEquals(contents.get(key), Files.readAllBytes(cache().getArtifactFile(key).toPath()));
		}
		assertNotNull(profile().getProperty("pulse.provisioned.timestamp"));
		// The recording handler saw one before call and one after call with true, in that order.
		assertEquals(Arrays.asList("before " + profileId, "after " + profileId + " true"),
				RecordingProfileUpdateHandler.calls);
		assertEquals(new File("/opt/jdk/bin/java"), InterceptingEngine.workwaroundGetVMForProfileID(profileId));
	}

	@Test
	void planAskedForByClientJobIsNotRecorded() throws Exception {
		// Planning runs inside a Job started from this code rather than through reflection; join
		// waits for it, so plan[0] is set before it is used.
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProfileChangeRequest request = planner.createChangeRequest(profile());
		request.add(units.get("a"));
		IProvisioningPlan[] plan = new IProvisioningPlan[1];
		Job job = new Job("client plan") {
			protected IStatus run(IProgressMonitor monitor) {
				plan[0] = planner.getProvisioningPlan(request, context(), monitor);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		job.join();

		assertTrue(P2Provider.service(IEngine.class).perform(plan[0], new NullProgressMonitor()).isOK());
		// A plan asked for from a client job leaves nothing in the handler's calls.
		assertEquals("[]", RecordingProfileUpdateHandler.calls.toString());
	}

	@Test
	void bundleInstallWritesAbsoluteLocationsThroughTheWrapper() throws Exception {
		BundleContext context = ClientCommonActivator.getDefault().getBundleContext();
		// The filter selects the manipulators for simpleconfigurator; exactly one is registered,
		// and it is the wrapper.
		ServiceReference<?>[] manipulators = context.getServiceReferences(ConfiguratorManipulator.class.getName(),
				"(org.eclipse.equinox.configurator.BundleSymbolicName=org.eclipse.equinox.simpleconfigurator)");
		assertEquals(1, manipulators.length);
		assertInstanceOf(SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper.class, context.getService(manipulators[0]));

		assertTrue(perform(new String[] { "configurator", "tool" }, new String[0]).isOK());

		File tool = cache().getArtifactFile(new ArtifactKey("osgi.bundle", "com.example.tool", Version.create("1.0.0")));
		List<String> lines = Files.readAllLines(
				new File(install, "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info").toPath());
		// The tool line starts with name, version and the absolute file URI of its jar in the
		// bundle pool, not a path relative to the install.
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("com.example.tool,1.0.0," + tool.toURI() + ",")), lines.toString());
	}

	@Test
	void lockHeldByAnotherProcessRefusesUpdateUntilReleased() throws Exception {
		// Another process holds the profile lock for install while the first perform runs.
		Process holder = LockHolder.hold(install, 2);
		try {
			IStatus status = perform(new String[] { "a" }, new String[0]);
			// The engine reports an error naming the running update, and the profile stays without
			// units.
			assertEquals(IStatus.ERROR, status.getSeverity());
			assertTrue(status.getMessage().contains("Profile is currently being updated; started at"),
					status.getMessage());
			assertTrue(profile().query(QueryUtil.createIUAnyQuery(), null).isEmpty());
		} finally {
			// The holder is ended by closing its input and waiting for it to exit; only after that
			// does the same install succeed.
			holder.getOutputStream().close();
			holder.waitFor();
		}
		assertTrue(perform(new String[] { "a" }, new String[0]).isOK());
	}

	@Test
	void corruptCachedArtifactIsDroppedAndFetchedAgain() throws Exception {
		assertTrue(perform(new String[] { "a", "b" }, new String[0]).isOK());
		IArtifactKey a = key("artifact.a"), b = key("artifact.b");
		// Overwrites a's cached file with different bytes: the same first argument 4097 as in
		// setup, but 9 instead of 97.
		Files.write(cache().getArtifactFile(a).toPath(), bytes(4097, 9));

		// Another install checks the cache: a's damaged entry is removed, and b's descriptor is
		// marked validated.
		assertTrue(perform(new String[] { "c" }, new String[0]).isOK());
		assertFalse(cache().contains(a));
		IArtifactDescriptor kept = cache().getArtifactDescriptors(b)[0];
		assertEquals("true", kept.getProperty("pulse.artifact.cache.validated"));

		// Removing and reinstalling a fetches it again, and the file then matches the served
		// bytes.
		assertTrue(perform(new String[0], new String[] { "a" }).isOK());
		assertTrue(perform(new String[] { "a" }, new String[0]).isOK());
		assertArrayEquals(contents.get(a), Files.readAllBytes(cache().getArtifactFile(a).toPath()));
	}

	@Test
	void nativeRemovalIsUndoneOnFailureAndItsBackupDiscardedOnSuccess() throws Exception {
		File keep = new File(install, "keep.txt");
		Files.write(keep.toPath(), "keep".getBytes());

		// The broken unit fails in the same plan, so the removal is undone and keep.txt keeps its
		// content.
		assertFalse(perform(new String[] { "remove", "broken" }, new String[0]).isOK());
		assertEquals("keep", new String(Files.readAllBytes(keep.toPath())));

		// On its own the removal succeeds and deletes the file.
		assertTrue(perform(new String[] { "remove" }, new String[0]).isOK());
		assertFalse(keep.exists());
		// No backup named after profileId followed by an underscore is left in the temp directory.
		String[] backups = new File(System.getProperty("java.io.tmpdir"))
				.list((dir, name) -> name.startsWith(profileId + "_"));
		assertEquals("[]", Arrays.toString(backups));
	}

	@Test
	void launcherDataOfProfile() throws Exception {
		// A profile built in memory with only an install folder, never added to the registry.
		Profile profile = new Profile(P2Provider.getAgent(), "launcher", null,
				Collections.singletonMap(IProfile.PROP_INSTALL_FOLDER, install.getAbsolutePath()));
		// With no launcher unit, the default executable name is eclipse.
		assertEquals("eclipse", P2LauncherServices.getDefault().getExecutableFilename(profile, null));
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId("launcher.config");
		description.setVersion(Version.create("1.0.0"));
		description.addTouchpointData(MetadataFactory.createTouchpointData(Collections.singletonMap("configure",
				MetadataFactory.createTouchpointInstruction("setLauncherName(name:myide);", null))));
		profile.addInstallableUnit(MetadataFactory.createInstallableUnit(description));
		// After a unit whose configure instruction sets the launcher name, both the name and the
		// ini file beside it follow that name.
		assertEquals("myide", P2LauncherServices.getDefault().getExecutableFilename(profile, null));
		assertEquals(new File(install, "myide.ini"), P2LauncherServices.getDefault().getLauncherConfigurationFile(profile));
		// An explicit launcherConfiguration property wins over the derived ini path.
		profile.setProperty("org.eclipse.equinox.p2.launcherConfiguration", "/opt/other.ini");
		assertEquals(new File("/opt/other.ini"), P2LauncherServices.getDefault().getLauncherConfigurationFile(profile));
	}

	@Test
	void buildVersionFromQualifierRunningProfileOrBundle() throws Exception {
		SimpleProfileRegistry registry = (SimpleProfileRegistry) P2Provider.service(IProfileRegistry.class);
		// An id found nowhere yields 0.0.0.unknown.
		assertEquals(Version.create("0.0.0.unknown"), PulseBuild.getVersion("no.such.unit"));
		// Before unit.a is installed, the version comes from the bundle named in the second
		// argument.
		assertEquals(Version.parseVersion(ClientCommonActivator.getDefault().getBundle().getVersion().toString()),
				PulseBuild.getVersion("unit.a", ClientCommonActivator.PLUGIN_ID));
		assertTrue(perform(new String[] { "a" }, new String[0]).isOK());
		// Pointing the registry's self profile at the test profile makes the installed unit.a
		// supply the version; the old value is restored in finally.
		String self = P2Accessor.SimpleProfileRegistry_getSelf(registry);
		P2Accessor.SimpleProfileRegistry_setSelf(registry, profileId);
		try {
			assertEquals(Version.create("1.0.0"), PulseBuild.getVersion("unit.a", ClientCommonActivator.PLUGIN_ID));
			// A pulse.build.qualifier system property takes precedence over the profile; it is
			// cleared in finally so other tests do not see it.
			System.setProperty("pulse.build.qualifier", "7.1.0.v2026");
			assertEquals(Version.create("7.1.0.v2026"), PulseBuild.getVersion("unit.a"));
		} finally {
			System.clearProperty("pulse.build.qualifier");
			P2Accessor.SimpleProfileRegistry_setSelf(registry, self);
		}
	}
}
