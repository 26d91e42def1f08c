/*
 * Keeps Pulse client properties in layers: the file contents, pending changes, transient values
 * held only in memory, and a set of cleared keys. A lookup consults a read-only overrides file
 * first, then removals, transients, localized variants, changes, the file and system properties,
 * and finally the caller's default. Reads call checkUpToDate, which reloads the file whenever its
 * modification time changes. persist merges the changes into the file and clears them. Listeners
 * hear about every set and clear.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.common.AllConstantInterfaces;
import com.privavik.pulse2.common.IPulseClientPropertyConstants;
import com.privavik.pulse2.common.annotations.PropertyMeta;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.Platform;

/**
 * Manages Pulse client properties using pulse2.properties.
 */
public class PulseClientProperties implements IPulseClientPropertyConstants {
	private static final String DEFAULT_PROPERTIES_FILENAME = "pulse2.properties"; //$NON-NLS-1$
	/**
	 * Mirrors the file on disk with transient keys stripped; checkUpToDate replaces it wholesale.
	 */
	private static final Properties properties = new SortedProperties();
	/**
	 * Non-transient values set since the last persist; these take priority over the file.
	 */
	private static final Properties changes = new SortedProperties();
	private static final Properties transients = new SortedProperties();
	/**
	 * Keys cleared since the last persist; they hide the file value and even system properties
	 * until persist deletes them.
	 */
	private static final Set<String> removals = new HashSet<String>();
	/**
	 * File modification times are never negative, so -1 makes the first check read any existing
	 * file.
	 */
	private static long lastTimestamp = -1;
	private static final Set<IPulseClientPropertyListener> listeners = new HashSet<IPulseClientPropertyListener>();

	/**
	 * These three sets are built once by reflection when the class loads.
	 */
	private static final Set<String> transientKeys = findTransientKeys();
	private static final Set<String> localizableKeys = findLocalizableKeys();
	private static final Set<String> localizablePrefixes = findLocalizablePrefixes();

	/**
	 * Stored lowercase, for example "en_us", and matched against key suffixes such as "x.en_us".
	 */
	private static String language = Platform.getNL().toLowerCase();

	public static String getLanguage() {
		return language;
	}

	/**
	 * A null language disables the language-specific lookups in getLocalizedProperty.
	 */
	public static void setLanguage(String language) {
		if (language != null)
			language = language.toLowerCase();
		PulseClientProperties.language = language;
	}

	/**
	 * Get the value of a property
	 */
	public static synchronized String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * Get the value of a property from the configuration file and pending
	 * changes, ignoring system properties and overrides
	 */
	public static synchronized String getPersistedProperty(String key) {
		// While paths are still initializing, no file is available, so nothing is persisted yet.
		if (PulseClientPaths.isInitializing()) {
			return null;
		}

		checkUpToDate();
		if (removals.contains(key))
			return null;
		if (transients.containsKey(key))
			return transients.getProperty(key, null);
		// Changes shadow the file; unlike getProperty there is no system-property or default
		// fallback.
		return changes.getProperty(key, properties.getProperty(key, null));
	}

	/**
	 * Get the value of a property
	 */
	public static synchronized String getProperty(String key,
			String defaultValue) {
		// handles very early stage launching before paths are initialized.
		// init happens later in launching
		if (PulseClientPaths.isInitializing()) {
			// Even this early, localizable keys still resolve language variants from system
			// properties.
			if (localizableKeys.contains(key))
				return getLocalizedProperty(key, defaultValue);
			for (String prefix : localizablePrefixes) {
				if (key.startsWith(prefix))
					return getLocalizedProperty(key, defaultValue);
			}

			return System.getProperty(key, defaultValue);
		}

		// Overrides win over everything, including removals and transients.
		if (PropertyOverrides.getInstance().containsKey(key)) {
			return PropertyOverrides.getInstance().getProperty(key);
		}

		checkUpToDate();

		if (removals.contains(key))
			return defaultValue;

		// A transient key falls back to a system property and then the default, never to the file.
		if (transients.containsKey(key))
			return transients.getProperty(key, System.getProperty(key,
					defaultValue));

		if (localizableKeys.contains(key))
			return getLocalizedProperty(key, defaultValue);

		for (String prefix : localizablePrefixes) {
			if (key.startsWith(prefix))
				return getLocalizedProperty(key, defaultValue);
		}

		// Precedence is changes, then file, then system property, then default.
		return changes.getProperty(key, properties.getProperty(key, System
				.getProperty(key, defaultValue)));
	}

	/**
	 * For language "de_ch" and key "x", it tries "x.de_ch", then "x.de", then "x". Each candidate
	 * is searched across changes, the file and system properties.
	 */
	private static synchronized String getLocalizedProperty(String key,
			String defaultValue) {
		// handles very early stage launching before paths are initialized.
		// init happens later in launching
		if (PulseClientPaths.isInitializing()) {
			String result = null;
			if (PulseClientProperties.getLanguage() != null) {
				result = System.getProperty(key + "."
						+ PulseClientProperties.getLanguage());
				if (result != null)
					return result;
			}
			if (PulseClientProperties.getLanguage() != null
					&& PulseClientProperties.getLanguage().contains("_")) {
				// The fallback here is already the plain key or the default, so a non-null default
				// always returns at this step.
				result = System.getProperty(key
						+ "."
						+ PulseClientProperties.getLanguage().substring(0,
								PulseClientProperties.getLanguage().indexOf(
										"_")), System.getProperty(key,
						defaultValue));
				if (result != null)
					return result;

			}

			return System.getProperty(key, defaultValue);
		}

		boolean ok = false;

		for (String prefix : localizablePrefixes) {
			if (key.startsWith(prefix)) {
				ok = true;
				break;
			}
		}
		// Rejects keys that are neither listed as localizable nor start with a localizable prefix.
		if (!ok && !localizableKeys.contains(key))
			throw new IllegalArgumentException(key
					+ " is not localizable; use getProperty instead"); //$NON-NLS-1$

		if (PropertyOverrides.getInstance().containsKey(key)) {
			return PropertyOverrides.getInstance().getProperty(key);
		}

		checkUpToDate();

		if (PulseClientProperties.getLanguage() != null) {
			String languageKey = key + "."
					+ PulseClientProperties.getLanguage();
			String result = changes.getProperty(languageKey, properties
					.getProperty(languageKey, System.getProperty(languageKey,
							null)));
			if (result != null)
				return result;
			if (PulseClientProperties.getLanguage().contains("_")) {
				languageKey = key
						+ "."
						+ PulseClientProperties.getLanguage().substring(0,
								PulseClientProperties.getLanguage().indexOf(
										"_"));
				result = changes.getProperty(languageKey, properties
						.getProperty(languageKey, System.getProperty(
								languageKey, null)));
				if (result != null)
					return result;
			}
		}

		// Removals are checked only after the language variants, so clearing the base key does not
		// hide a stored variant.
		if (removals.contains(key))
			return defaultValue;

		return changes.getProperty(key, properties.getProperty(key, System
				.getProperty(key, defaultValue)));
	}

	/**
	 * Set the value of a property
	 */
	public static synchronized void setProperty(String key, String value) {
		// A null value is treated as a clear request.
		if (value == null) {
			clearProperty(key);
		} else {
			removals.remove(key);
			// Transient keys go to the in-memory layer and are never written by persist.
			if (transientKeys.contains(key))
				transients.setProperty(key, value);
			else
				changes.setProperty(key, value);

			// Listeners run synchronously while the class lock is held.
			for (IPulseClientPropertyListener listener : listeners) {
				listener.propertySet(key, value);
			}
		}
	}

	/**
	 * Clear the value of a property
	 */
	public static synchronized void clearProperty(String key) {
		removals.add(key);
		changes.remove(key);
		transients.remove(key);
		for (IPulseClientPropertyListener listener : listeners) {
			listener.propertyCleared(key);
		}
	}

	/**
	 * Not synchronized itself, but the lookup it delegates to is.
	 */
	public static boolean containsKey(String key) {
		// takes care of very early launch before paths are initialized
		if (PulseClientPaths.isInitializing()) {
			if (System.getProperty(key) != null)
				return true;
			else
				return false;
		}
		// Overrides, system properties and every stored layer all count; a cleared key counts as
		// absent.
		if (getProperty(key) != null)
			return true;
		return false;
	}

	/**
	 * Return a read-only copy of the current properties.
	 */
	public static synchronized Properties toReadOnlyProperties() {
		// Later putAll calls win, so precedence is transients over changes over file over system
		// properties. Removals are then stripped from the merged copy.
		Properties result = new SortedProperties();
		checkUpToDate();
		result.putAll(System.getProperties());
		result.putAll(properties);
		result.putAll(changes);
		// include transients as well
		result.putAll(transients);
		result.keySet().removeAll(removals);
		return result;
	}

	/**
	 * Save changes back into the properties file.
	 */
	public static synchronized void persist() {
		// Transient-only edits never trigger a write, because they are not held in changes.
		if (changes.isEmpty() && removals.isEmpty()) {
			return;
		}

		// Reloading first merges pending changes into the latest file contents instead of
		// overwriting edits made outside.
		checkUpToDate();
		File file = getPropertiesFile();
		// ensure exists
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					file));
			try {
				properties.putAll(changes);
				properties.keySet().removeAll(removals);
				// Transient keys are stripped so they never reach disk.
				properties.keySet().removeAll(transientKeys);
				properties.store(os, null);
				// These are cleared only after store succeeds; if writing throws, they remain
				// pending.
				changes.clear();
				removals.clear();
			} finally {
				os.close();
			}
			// Recording the new time stops the next check from re-reading this write.
			lastTimestamp = file.lastModified();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write "
					+ file.getAbsolutePath()
					+ "; this file is required for correct functioning", e);
		}

	}

	/**
	 * In legacy mode the file lives in the user home directory. Otherwise it sits in the
	 * configuration directory, and a system property can override its name.
	 */
	private static File getPropertiesFile() {
		PulseClientPaths clientPaths = PulseClientPaths.getInstance();
		// Legacy mode keeps its properties in the user's home directory.
		if (clientPaths.isLegacyMode())
			return new File(System.getProperty("user.home"),
					".pulse.launcher.properties");
		else

			return new File(clientPaths.getConfigurationDirectory(),
					System
							.getProperty(
									"com.privavik.pulse.client.properties.filename.override",
									DEFAULT_PROPERTIES_FILENAME));
	}

	/**
	 * The file is reloaded only when its modification time differs from the last one seen. A
	 * missing file leaves the in-memory copy unchanged.
	 */
	private static synchronized void checkUpToDate() {
		final File file = getPropertiesFile();
		if (!file.exists())
			return;
		long timestamp = file.lastModified();
		if (timestamp == lastTimestamp)
			return;

		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				Properties props = new Properties();
				props.load(is);
				// strip off transient keys
				props.keySet().removeAll(transientKeys);
				// Full replacement means keys deleted outside this class disappear here too.
				properties.clear();
				properties.putAll(props);
			} finally {
				is.close();
			}
			lastTimestamp = file.lastModified();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read "
					+ file.getAbsolutePath()
					+ "; this file is required for correct functioning", e);
		}
	}

	/**
	 * Scans public static final String constants in the constant interfaces; each constant's value
	 * is a key, kept when its PropertyMeta marks it transient. Fields that fail to read are
	 * skipped.
	 */
	private static Set<String> findTransientKeys() {
		Set<String> result = new HashSet<String>();
		for (Class<?> clazz : AllConstantInterfaces.CONSTANTIFS) {
			for (Field field : clazz.getFields()) {
				if (field.getType().equals(String.class)) {
					int modifiers = field.getModifiers();
					if ((modifiers & Modifier.FINAL) == 0
							|| (modifiers & Modifier.STATIC) == 0
							|| (modifiers & Modifier.PUBLIC) == 0)
						continue;
					PropertyMeta meta = field
							.getAnnotation(PropertyMeta.class);
					if (meta != null) {
						try {
							if (meta.transient_value())
								result.add((String) field.get(null));
						} catch (Throwable t) {
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same scan as findTransientKeys, keeping constants marked localizable.
	 */
	public static Set<String> findLocalizableKeys() {
		Set<String> result = new HashSet<String>();
		for (Class<?> clazz : AllConstantInterfaces.CONSTANTIFS) {
			for (Field field : clazz.getFields()) {
				if (field.getType().equals(String.class)) {
					int modifiers = field.getModifiers();
					if ((modifiers & Modifier.FINAL) == 0
							|| (modifiers & Modifier.STATIC) == 0
							|| (modifiers & Modifier.PUBLIC) == 0)
						continue;
					PropertyMeta meta = field
							.getAnnotation(PropertyMeta.class);
					if (meta != null) {
						try {
							if (meta.localizable())
								result.add((String) field.get(null));
						} catch (Throwable t) {
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps constants marked both prefix and localizable; any key starting with one of them is
	 * treated as localizable.
	 */
	public static Set<String> findLocalizablePrefixes() {
		Set<String> result = new HashSet<String>();
		for (Class<?> clazz : AllConstantInterfaces.CONSTANTIFS) {
			for (Field field : clazz.getFields()) {
				if (field.getType().equals(String.class)) {
					int modifiers = field.getModifiers();
					if ((modifiers & Modifier.FINAL) == 0
							|| (modifiers & Modifier.STATIC) == 0
							|| (modifiers & Modifier.PUBLIC) == 0)
						continue;
					PropertyMeta meta = field
							.getAnnotation(PropertyMeta.class);
					if (meta != null) {
						try {
							if (meta.prefix() && meta.localizable())
								result.add((String) field.get(null));
						} catch (Throwable t) {
						}
					}
				}
			}
		}
		return result;
	}

	public static synchronized void addListener(IPulseClientPropertyListener listener) {
		listeners.add(listener);
	}

	public static synchronized void removeListener(IPulseClientPropertyListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Applies the same test getProperty uses to route localizable keys; null gives false.
	 */
	public static boolean isLocalizableProperty(String key) {
		if (key == null)
			return false;
		if (localizableKeys.contains(key))
			return true;
		for (String prefix : localizablePrefixes) {
			if (key.startsWith(prefix))
				return true;
		}
		return false;
	}
}
