/*
 * Builds a throwaway install folder, points a framework manipulator at it, and registers two
 * bundles: the running simpleconfigurator jar and a freshly written, empty bundle jar. It then
 * saves through the wrapper and reads back the bundles.info file. The test checks that the added
 * bundle's line keeps its location URI exactly as given, together with its start level and started
 * flag. It runs inside the OSGi host through InHost, so the framework admin service and Platform
 * are reachable.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.host.InHost;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.provisional.frameworkadmin.FrameworkAdmin;
import org.osgi.framework.BundleContext;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * InHost makes the test body run on the copy of this class loaded by the bundle under test.
 */
@ExtendWith(InHost.class)
class SimpleConfiguratorManipulatorUsingAbsolutePathsWrapperTest {

	/**
	 * Each test gets a fresh folder, which InHost copies into the twin instance before the call.
	 */
	@TempDir
	File install;

	/**
	 * Converts a running bundle's location into its jar file.
	 */
	private static File jarOf(String symbolicName) {
		// A location can carry a prefix before the file URI, such as "reference:".
		String location = Platform.getBundle(symbolicName).getLocation();
		// Cutting at "file:" drops any such prefix. A location without "file:" makes indexOf
		// return -1, and substring then throws.
		return new File(URI.create(location.substring(location.indexOf("file:"))));
	}

	@Test
	void bundlesInfoKeepsLocationsAsGiven() throws Exception {
		BundleContext context = ClientCommonActivator.getDefault().getBundleContext();
		// The cast relies on a FrameworkAdmin service being registered in the host framework.
		FrameworkAdmin admin = (FrameworkAdmin) context.getService(context.getServiceReference(FrameworkAdmin.class.getName()));
		Manipulator manipulator = admin.getManipulator();
		File configuration = new File(install, "configuration");
		// Home and configuration area both sit in the temp folder, so bundles.info is written
		// under install/configuration.
		manipulator.getLauncherData().setHome(install);
		manipulator.getLauncherData().setFwConfigLocation(configuration);
		// The framework jar is whatever jar or folder holds the Platform class's code.
		manipulator.getLauncherData().setFwJar(new File(Platform.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		File plugin = new File(install, "plugins/com.example.tool_1.0.0.jar");
		plugin.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.example.tool");
		manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
		// A jar holding only a manifest is enough to give a bundle its symbolic name and version.
		new JarOutputStream(new FileOutputStream(plugin), manifest).close();
		// Registered at start level 1 and started; the test only checks that some line for it
		// exists.
		manipulator.getConfigData().addBundle(new BundleInfo("org.eclipse.equinox.simpleconfigurator", "1.5.700",
				jarOf("org.eclipse.equinox.simpleconfigurator").toURI(), 1, true));
		// Registered at start level 4 and not started; these values reappear as ",4,false" in the
		// expected line.
		manipulator.getConfigData().addBundle(new BundleInfo("com.example.tool", "1.0.0", plugin.toURI(), 4, false));

		new SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper().save(manipulator, false);

		List<String> lines = Files.readAllLines(
				new File(configuration, "org.eclipse.equinox.simpleconfigurator/bundles.info").toPath());
		// The "none" fallback turns a missing line into a readable assertEquals failure rather
		// than an exception.
		String line = lines.stream().filter(l -> l.startsWith("com.example.tool,")).findFirst().orElse("none");
		// The expected location is plugin.toURI() unchanged, an absolute file URI, not one
		// rewritten relative to the install folder.
		assertEquals("com.example.tool,1.0.0," + plugin.toURI() + ",4,false", line);
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("org.eclipse.equinox.simpleconfigurator,")));
	}
}
