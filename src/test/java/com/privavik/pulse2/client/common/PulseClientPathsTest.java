/*
 * Exercises how the client settles its base directory and the folders under it. Every property
 * that steers this is pointed at a temporary home or cleared before each test. The six properties
 * are saved first, user.home and the locator home are redirected, and the paths singleton is
 * reset. After each test they are put back and ClientHome.restore runs. The tests walk the sources
 * a base can come from: locator file, legacy launcher properties, the OS-level conf file and a
 * system property. They also cover the callback consulted when a location is refused, and the
 * static location checks.
 */
package com.privavik.pulse2.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(InHost.class)
class PulseClientPathsTest {

	/**
	 * These are all the properties the tests set, saved and restored as a group so that one test's
	 * overrides cannot reach the next.
	 */
	private static final String[] PROPERTIES = { "user.home", "com.privavik.pulse.client.basedir.location.override",
			"com.privavik.pulse.client.oslevel.overrides.filename.override",
			"com.privavik.pulse.client.locator.home.override", "com.privavik.pulse.client.explorer.dirname.override",
			"com.privavik.pulse.client.profiles.dirname.override" };

	@TempDir
	File home;

	/**
	 * saved[i] holds the value PROPERTIES[i] had before the test, or null when it was unset;
	 * restore turns a null into clearProperty.
	 */
	private String[] saved = new String[PROPERTIES.length];

	@BeforeEach
	void pointAtTemporaryHome() {
		for (int i = 0; i < PROPERTIES.length; i++)
			saved[i] = System.getProperty(PROPERTIES[i]);
		System.setProperty("user.home", home.getAbsolutePath());
		System.setProperty("com.privavik.pulse.client.locator.home.override", home.getAbsolutePath());
		// the OS-level file lives under /etc; its name can climb out of there
		System.setProperty("com.privavik.pulse.client.oslevel.overrides.filename.override",
				"../" + home.getAbsolutePath() + "/pulse2.conf");
		// initialize throws IllegalStateException while an instance exists, so any instance left
		// by another test is dropped first.
		PulseClientPaths.uninitialize();
	}

	@AfterEach
	void restore() throws IOException {
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (saved[i] == null)
				System.clearProperty(PROPERTIES[i]);
			else
				System.setProperty(PROPERTIES[i], saved[i]);
		}
		ClientHome.restore();
	}

	@Test
	void headlessInitializeUsesDefaultAndRecordsItInLocator() throws IOException {
		// With no callback and no source naming a base, the default is home/Privavik with the
		// fixed subfolders checked below. The locator file receives the base's absolute path in
		// UTF-8.
		PulseClientPaths.initialize(null);
		PulseClientPaths paths = PulseClientPaths.getInstance();
		File base = new File(home, "Privavik");
		assertEquals(base, paths.getBaseDirectory());
		assertEquals(new File(base, "Common/configuration"), paths.getConfigurationDirectory());
		assertEquals(new File(base, "Common/logs"), paths.getLogsDirectory());
		assertEquals(new File(base, "Common"), paths.getCacheBaseDirectory());
		assertEquals(new File(base, "Pulse Explorer"), paths.getLauncherBaseDirectory());
		assertEquals(new File(base, "Profiles"), paths.getProfilesBaseDirectory());
		assertFalse(paths.isLegacyMode());
		assertNull(paths.getSharedCacheDirectory());
		assertEquals(new File(home, ".pulse2.locator"), paths.getLocatorFile());
		assertEquals(base.getAbsolutePath(),
				new String(Files.readAllBytes(paths.getLocatorFile().toPath()), StandardCharsets.UTF_8));
		assertTrue(paths.isDefaultLocatorFilePointingToThisInstall());
		// A second initialize without an uninitialize in between is refused.
		assertThrows(IllegalStateException.class, () -> PulseClientPaths.initialize(null));

		PulseClientPaths.uninitialize();
		assertFalse(PulseClientPaths.isInitialized());
		assertThrows(IllegalStateException.class, PulseClientPaths::getInstance);

		// An empty locator file names nothing, so initialize falls back to the same default base.
		write(paths.getLocatorFile(), "");
		PulseClientPaths.initialize(null);
		assertEquals(base, PulseClientPaths.getInstance().getBaseDirectory());
	}

	@Test
	void baseComesFromFirstSourceThatNamesOne() throws IOException {
		File fromLocator = new File(home, "fromLocator");
		fromLocator.mkdirs();
		write(new File(home, ".pulse2.locator"), fromLocator.getAbsolutePath());
		PulseClientPaths.initialize(null);
		assertEquals(fromLocator, PulseClientPaths.getInstance().getBaseDirectory());
		PulseClientPaths.uninitialize();

		File agent = new File(home, "legacy/Common/configuration");
		File install = new File(home, "legacy/Explorer");
		agent.mkdirs();
		install.mkdirs();
		// The legacy file names the agent and install folders separately. The base is then
		// reported as home/legacy, the folder holding both, and the two getters return the named
		// folders unchanged.
		write(new File(home, ".pulse.launcher.properties"), "agent.dir=" + agent.getAbsolutePath()
				+ "\ninstall.dir=" + install.getAbsolutePath() + "\n");
		PulseClientPaths.initialize(null);
		PulseClientPaths paths = PulseClientPaths.getInstance();
		assertTrue(paths.isLegacyMode());
		assertEquals(new File(home, "legacy"), paths.getBaseDirectory());
		assertEquals(agent, paths.getConfigurationDirectory());
		assertEquals(install, paths.getLauncherBaseDirectory());
		// In legacy mode the locator file does not count as pointing at this install.
		assertFalse(paths.isDefaultLocatorFilePointingToThisInstall());
		PulseClientPaths.uninitialize();

		File fromConf = new File(home, "fromConf");
		write(new File(home, "pulse2.conf"), "com.privavik.pulse.client.basedir.location.override="
				+ fromConf.getAbsolutePath() + "\ncom.privavik.pulse.client.explorer.dirname.override=MyExplorer\n");
		PulseClientPaths.initialize(null);
		assertEquals(fromConf, PulseClientPaths.getInstance().getBaseDirectory());
		// A base named by the conf file leaves no locator file in use.
		assertNull(PulseClientPaths.getInstance().getLocatorFile());
		PulseClientPaths.uninitialize();

		File fromProperty = new File(home, "fromProperty");
		System.setProperty("com.privavik.pulse.client.basedir.location.override", fromProperty.getPath());
		PulseClientPaths.initialize(null);
		// The expected value is canonical, so a base from the system property is resolved through
		// any symbolic links in the temporary path.
		assertEquals(fromProperty.getCanonicalFile(), PulseClientPaths.getInstance().getBaseDirectory());
	}

	@Test
	void dirnameOverridesWinOverLegacyDirectories() {
		File base = new File(home, "base");
		new File(base, "Explorer").mkdirs();
		new File(base, "Software").mkdirs();
		System.setProperty("com.privavik.pulse.client.basedir.location.override", base.getAbsolutePath());
		PulseClientPaths.initialize(null);
		assertEquals(new File(base, "Explorer"), PulseClientPaths.getInstance().getLauncherBaseDirectory());
		assertEquals(new File(base, "Software"), PulseClientPaths.getInstance().getProfilesBaseDirectory());
		PulseClientPaths.uninitialize();

		System.setProperty("com.privavik.pulse.client.explorer.dirname.override", "MyExplorer");
		System.setProperty("com.privavik.pulse.client.profiles.dirname.override", "MyProfiles");
		PulseClientPaths.initialize(null);
		assertEquals(new File(base, "MyExplorer"), PulseClientPaths.getInstance().getLauncherBaseDirectory());
		assertEquals(new File(base, "MyProfiles"), PulseClientPaths.getInstance().getProfilesBaseDirectory());
	}

	@Test
	void callbackIsAskedAgainAfterRestrictedAnswerAndLocatorPointingAtMissingFolderIsDropped()
			throws IOException {
		File chosen = new File(home, "chosen");
		// The locator names a folder that was never created, so it cannot supply the base.
		write(new File(home, ".pulse2.locator"), new File(home, "gone").getAbsolutePath());
		int[] prompts = new int[1];
		// The callback always asks for another path, answers every prompt with chosen and refuses
		// restricted locations. The assertions show that only one prompt was made, and that the
		// locator was rewritten to point at chosen.
		PulseClientPaths.initialize(new IBaseDirectoryCallbackUI() {
			public boolean shouldChooseAlternatePath(File location) {
				return true;
			}

			public File promptForBaseDirectoryForPulse(File defaultDirectory) {
				prompts[0]++;
				return chosen;
			}

			public boolean shouldContinueUsingRestrictedLocation(File location) {
				return false;
			}
		});
		assertEquals(chosen, PulseClientPaths.getInstance().getBaseDirectory());
		assertEquals(1, prompts[0]);
		assertTrue(PulseClientPaths.getInstance().isDefaultLocatorFilePointingToThisInstall());
	}

	@Test
	void locationChecks() throws IOException {
		// A null location, /etc and the home folder itself count as known bad, while a subfolder
		// of home does not. The JVM's bin folder counts as unavailable.
		assertTrue(PulseClientPaths.isKnownBadLocation(new File("/etc")));
		assertTrue(PulseClientPaths.isKnownBadLocation(null));
		assertTrue(PulseClientPaths.isKnownBadLocation(home));
		assertFalse(PulseClientPaths.isKnownBadLocation(new File(home, "Privavik")));
		assertTrue(PulseClientPaths.isUnavailableLocation(new File(System.getProperty("java.home"), "bin")));
		assertFalse(PulseClientPaths.isUnavailableLocation(new File(home, "Privavik")));
		assertFalse(PulseClientPaths.isRestrictedLocation(new File("/usr")));

		// initializeDirect sets the base without a locator file. getDefaultLocatorFile reflects a
		// locator-home change made after initializing, so it reads the property on each call.
		PulseClientPaths.initializeDirect(new File(home, "direct"));
		System.setProperty("com.privavik.pulse.client.locator.home.override", "/somewhere");
		assertEquals(new File("/somewhere/.pulse2.locator"), PulseClientPaths.getInstance().getDefaultLocatorFile());
		assertNull(PulseClientPaths.getInstance().getLocatorFile());
		assertFalse(PulseClientPaths.getInstance().isDefaultLocatorFilePointingToThisInstall());
	}

	/**
	 * Writes the content in UTF-8, replacing any earlier content of the file.
	 */
	private static void write(File file, String content) throws IOException {
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			out.write(content);
		}
	}
}
