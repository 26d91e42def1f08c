/*
 * Lazily loads an optional overrides.properties file from the client configuration directory and
 * answers key lookups from it. The file is read only once PulseClientPaths reports it is
 * initialized. Until then, every lookup finds nothing and the load is retried on the next call.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SortedProperties file which contains a few restricted settings that can be
 * overriden
 */
public class PropertyOverrides {
	private static final PropertyOverrides instance = new PropertyOverrides();
	private SortedProperties properties;
	/**
	 * Set after the first attempt made once paths are ready, even when the file is missing or
	 * unreadable, so the file is never read again.
	 */
	private boolean initialized = false;

	public static PropertyOverrides getInstance() {
		return instance;
	}

	public boolean containsKey(String key) {
		initialize();
		if (properties != null && properties.containsKey(key))
			return true;
		return false;
	}

	private void initialize() {
		// Returning here without marking the object initialized lets a later call retry once the
		// paths are set up.
		if (initialized || !PulseClientPaths.isInitialized())
			return;
		File file = new File(
				PulseClientPaths.getInstance().getConfigurationDirectory(),
				"overrides.properties"); //$NON-NLS-1$
		// An absent file leaves properties null, so both lookups report the key as missing.
		if (file.exists()) {
			try {
				properties = new SortedProperties();
				properties.load(file);
			} catch (Exception e) {
				Logger.getLogger(PropertyOverrides.class.getName()).log(
						Level.WARNING,
						"Unable to read overrides.properties from Common/configuration", e); //$NON-NLS-1$
			}
		}
		initialized = true;
	}

	/**
	 * Returns null both for a missing key and when no overrides are loaded; callers cannot tell
	 * these apart.
	 */
	public String getProperty(String key) {
		initialize();
		if (properties != null && properties.containsKey(key))
			return properties.getProperty(key);
		return null;
	}
}
