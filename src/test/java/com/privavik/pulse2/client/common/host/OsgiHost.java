/*
 * Lazily starts one Equinox framework per JVM on the first bundle() call and reuses it afterwards.
 * Startup configures fresh storage and exports the JUnit API packages from the system bundle. It
 * then installs the class path's bundle jars, the bundle under test from target/classes by
 * reference, and target/test-classes beside it. After starting the framework, it starts each
 * installed non-fragment bundle. A shutdown hook stops the framework when the JVM exits.
 */
package com.privavik.pulse2.client.common.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * One Equinox per test JVM with the p2 and ECF bundles of the class path, the bundle under test
 * (target/classes) and the tests as its fragment (target/test-classes). Stopped at JVM exit.
 */
public final class OsgiHost {

	public static final String BUNDLE = "com.privavik.pulse2.client.common";

	/**
	 * Both fields are written only inside start(), under the class lock taken by bundle().
	 */
	private static Framework framework;
	private static Bundle bundle;

	private OsgiHost() {
	}

	/**
	 * Synchronized so concurrent first calls start the framework only once; a failed start leaves
	 * framework set, and later calls then return a null bundle.
	 */
	public static synchronized Bundle bundle() throws Exception {
		if (framework == null)
			start();
		return bundle;
	}

	private static void start() throws IOException, BundleException {
		Map<String, String> config = new HashMap<String, String>();
		// A new temp storage folder per JVM, cleaned on first init, so no bundle state carries
		// over from an earlier run.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("osgi.compatibility.bootdelegation", "true");
		// as in the client's launcher, the framework's settings (osgi.configuration.area) are
		// system properties
		config.put("osgi.framework.useSystemProperties", "true");
		// Exporting JUnit packages from the system bundle at the class path's versions means code
		// inside the framework throws the same assertion error classes JUnit catches.
		config.put("org.osgi.framework.system.packages.extra", junitPackages());
		// The first FrameworkFactory on the class path is used; with none, next() throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		// init() gives a bundle context for installing while nothing is started yet.
		framework.init();
		List<Bundle> installed = new ArrayList<Bundle>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Only .jar entries are considered; folders on the class path, such as target/classes,
			// are installed separately below.
			if (entry.endsWith(".jar") && isHostBundle(entry))
				installed.add(framework.getBundleContext().installBundle(new File(entry).toURI().toString()));
		}
		// "reference:" installs the folder in place, so the compiled classes are used without
		// copying.
		bundle = framework.getBundleContext().installBundle("reference:" + new File("target/classes").toURI());
		installed.add(bundle);
		// Not added to the list to start; the test classes join the bundle under test rather than
		// running as a bundle of their own.
		framework.getBundleContext().installBundle("reference:" + new File("target/test-classes").toURI());
		framework.start();
		for (Bundle b : installed) {
			// Fragments cannot be started, so any bundle with a Fragment-Host header is skipped.
			if (b.getHeaders().get("Fragment-Host") == null)
				b.start();
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				// Waits up to ten seconds for the framework to stop.
				framework.waitForStop(10000);
			} catch (Exception e) {
				// exiting anyway
			}
		}));
	}

	/**
	 * Builds the export list for the five JUnit and opentest4j packages, each with the version
	 * from its jar's manifest.
	 */
	private static String junitPackages() {
		String api = Test.class.getPackage().getImplementationVersion();
		String ot4j = AssertionFailedError.class.getPackage().getImplementationVersion();
		return "org.junit.jupiter.api;version=" + api + ",org.junit.jupiter.api.extension;version=" + api
				+ ",org.junit.jupiter.api.function;version=" + api + ",org.junit.jupiter.api.io;version=" + api
				+ ",org.opentest4j;version=" + ot4j;
	}

	/**
	 * Jars with a Bundle-SymbolicName, except the framework itself and the test runner's.
	 */
	private static boolean isHostBundle(String path) throws IOException {
		// Backslashes become slashes so the checks below also match Windows paths.
		String p = path.replace('\\', '/');
		// Excludes jars of the test runner and Maven, and the framework jar itself, which already
		// runs as the system bundle.
		if (p.contains("/org/junit/") || p.contains("/org/opentest4j/") || p.contains("/org/apiguardian/")
				|| p.contains("/org/apache/maven/") || p.contains("/org.eclipse.osgi/"))
			return false;
		try (JarFile jar = new JarFile(path)) {
			// A jar without a manifest or without Bundle-SymbolicName is not a bundle and is left
			// out.
			return jar.getManifest() != null
					&& jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null;
		}
	}
}
