package com.privavik.pulse2.client.common.host;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

/**
 * One client base directory per test JVM, with an overrides.properties written before anything
 * reads it. Tests that re-initialize the paths call restore() when done.
 */
public final class ClientHome {

	public static final String OVERRIDDEN_KEY = "com.privavik.pulse.test.overridden";

	private static File base;

	private ClientHome() {
	}

	public static synchronized File base() throws IOException {
		if (base == null) {
			base = Files.createTempDirectory("pulse-home").toFile();
			File configuration = new File(base, "Common/configuration");
			configuration.mkdirs();
			try (Writer out = new FileWriter(new File(configuration, "overrides.properties"))) {
				out.write(OVERRIDDEN_KEY + "=from overrides\n");
			}
		}
		if (!PulseClientPaths.isInitialized())
			PulseClientPaths.initializeDirect(base);
		return base;
	}

	public static synchronized void restore() throws IOException {
		PulseClientPaths.uninitialize();
		base();
	}
}
