/*
 * Tests the client property store. Stored values take precedence over system properties, overrides
 * take precedence over stored values, and a caller's default fills gaps. persist writes the stored
 * values to pulse2.properties in the configuration folder. Listeners hear sets and clears. Keys
 * can carry language suffixes, and DelegatingPropertyService offers typed getters over the same
 * values. ClientHome.base() runs before each test. Most tests undo their keys, language and
 * listener in a finally block, because the store is static.
 */
package com.privavik.pulse2.client.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InHost.class)
class PulseClientPropertiesTest {

	/**
	 * The typed-getter test derives its keys from this one by adding suffixes.
	 */
	private static final String KEY = "com.privavik.pulse.test.key";

	@BeforeEach
	void initializePaths() throws Exception {
		ClientHome.base();
	}

	@Test
	void setPersistClearAndListen() throws Exception {
		List<String> heard = new ArrayList<String>();
		IPulseClientPropertyListener listener = new IPulseClientPropertyListener() {
			public void propertySet(String key, String value) {
				heard.add("set " + key + "=" + value);
			}

			public void propertyCleared(String key) {
				heard.add("cleared " + key);
			}
		};
		PulseClientProperties.addListener(listener);
		try {
			// A system property is visible through getProperty until a stored value for the same
			// key takes its place.
			System.setProperty(KEY, "from system");
			assertEquals("from system", PulseClientProperties.getProperty(KEY));
			PulseClientProperties.setProperty(KEY, "stored");
			assertEquals("stored", PulseClientProperties.getProperty(KEY));
			// persist writes the stored value to the file that load() reads; getPersistedProperty
			// returns the persisted value.
			PulseClientProperties.persist();
			assertEquals("stored", load().getProperty(KEY));
			assertEquals("stored", PulseClientProperties.getPersistedProperty(KEY));

			// After clearing, getProperty returns null even though the system property is still
			// set until the finally block. Clearing therefore hides the system value as well.
			PulseClientProperties.clearProperty(KEY);
			assertNull(PulseClientProperties.getProperty(KEY));
			assertFalse(PulseClientProperties.containsKey(KEY));
			PulseClientProperties.persist();
			assertFalse(load().containsKey(KEY));
			// The listener heard one set and one clear, and nothing for the system property or the
			// two persist calls.
			assertEquals("[set " + KEY + "=stored, cleared " + KEY + "]", heard.toString());
		} finally {
			PulseClientProperties.removeListener(listener);
			System.clearProperty(KEY);
		}
	}

	@Test
	void overridesWinAndDefaultsFillGaps() {
		// The value "from overrides" comes back although "set by user" was stored. The
		// two-argument getProperty returns its fallback for an unset key, and containsKey also
		// sees JVM properties such as java.version.
		PulseClientProperties.setProperty(ClientHome.OVERRIDDEN_KEY, "set by user");
		assertEquals("from overrides", PulseClientProperties.getProperty(ClientHome.OVERRIDDEN_KEY));
		assertEquals("fallback", PulseClientProperties.getProperty("com.privavik.pulse.test.unset", "fallback"));
		assertTrue(PulseClientProperties.containsKey("java.version"));
	}

	@Test
	void localizableKeysFollowLanguage() {
		String key = "com.privavik.pulse.launcher.fetching.software.label";
		String language = PulseClientProperties.getLanguage();
		try {
			// With language de_AT, a plain value serves until a .de variant exists, and a .de_at
			// variant beats .de. The suffixes are written in lower case.
			PulseClientProperties.setLanguage("de_AT");
			PulseClientProperties.setProperty(key, "Fetching");
			assertEquals("Fetching", PulseClientProperties.getProperty(key));
			PulseClientProperties.setProperty(key + ".de", "Hole");
			assertEquals("Hole", PulseClientProperties.getProperty(key));
			PulseClientProperties.setProperty(key + ".de_at", "Hol ma");
			// The de_at check goes through DelegatingPropertyService, so that service uses the
			// same localized lookup.
			assertEquals("Hol ma", DelegatingPropertyService.getInstance().getStringProperty(key, null));
			// Only some keys are localizable: the launcher label is, the test key is not.
			assertTrue(PulseClientProperties.isLocalizableProperty(key));
			assertFalse(PulseClientProperties.isLocalizableProperty(KEY));
		} finally {
			PulseClientProperties.setLanguage(language);
			PulseClientProperties.clearProperty(key);
			PulseClientProperties.clearProperty(key + ".de");
			PulseClientProperties.clearProperty(key + ".de_at");
		}
	}

	@Test
	void delegatingServiceConvertsTypesAndFallsBackToDefaults() throws Exception {
		DelegatingPropertyService service = DelegatingPropertyService.getInstance();
		try {
			PulseClientProperties.setProperty(KEY + ".int", "42");
			PulseClientProperties.setProperty(KEY + ".bad", "forty-two");
			PulseClientProperties.setProperty(KEY + ".bool", "TRUE");
			PulseClientProperties.setProperty(KEY + ".url", "http://127.0.0.1:8080/site/");
			// An unparseable or unset integer yields the default of 7. "TRUE" parses as true, and
			// an unset boolean yields its default.
			assertEquals(Integer.valueOf(42), service.getIntegerProperty(KEY + ".int", 7));
			assertEquals(Integer.valueOf(7), service.getIntegerProperty(KEY + ".bad", 7));
			assertEquals(Integer.valueOf(7), service.getIntegerProperty(KEY + ".unset", 7));
			assertTrue(service.getBooleanProperty(KEY + ".bool", false));
			assertTrue(service.getBooleanProperty(KEY + ".unset", true));
			assertEquals(new URL("http://127.0.0.1:8080/site/"), service.getURLProperty(KEY + ".url", null, null));
			assertEquals(URI.create("http://127.0.0.1:8080/site/"), service.getURIProperty(KEY + ".url", null, null));
			URL fallback = new URL("http://127.0.0.1/");
			// "forty-two" is no URL, so the supplied fallback is returned.
			assertEquals(fallback, service.getURLProperty(KEY + ".bad", null, fallback));
			assertTrue(service.isDefinedInScopeHierarchy(KEY + ".int", null));
		} finally {
			for (String suffix : new String[] { ".int", ".bad", ".bool", ".url" })
				PulseClientProperties.clearProperty(KEY + suffix);
		}
	}

	private static Properties load() throws Exception {
		Properties properties = new Properties();
		// Reads pulse2.properties directly from the configuration folder, so the assertions see
		// what persist wrote and not the in-memory store.
		File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "pulse2.properties");
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
