/*
 * Provides a process-wide property lookup whose implementation is chosen lazily on first use.
 * getInstance tries to load a nested class named DelegatedPropertyServices from the properties
 * bundle by reflection. If the bundle is absent or any step fails, it falls back to a local
 * implementation backed by PulseClientProperties. setInstance replaces the shared service
 * directly. The URL and URI getters are built on the string getter, so every implementation
 * inherits them.
 */
package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.URIUtil;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public abstract class DelegatingPropertyService {
	/**
	 * Shared service; null until the first getInstance call or a setInstance call.
	 */
	private static DelegatingPropertyService instance;

	protected DelegatingPropertyService() {
	}

	/**
	 * A later setInstance(null) makes the next call here build a fresh service.
	 */
	public static DelegatingPropertyService getInstance() {
		if (instance == null) {
			instance = createService();
		}
		return instance;
	}

	public static void setInstance(DelegatingPropertyService service) {
		instance = service;
	}

	public abstract String getStringProperty(String key, String defaultValue);

	public abstract String getStringProperty(String key, Object childContext, String defaultValue);

	public abstract Integer getIntegerProperty(String key, Integer defaultValue);

	public abstract Integer getIntegerProperty(String key, Object childContext, Integer defaultValue);

	public abstract Boolean getBooleanProperty(String key, Boolean defaultValue);

	public abstract Boolean getBooleanProperty(String key, Object childContext, Boolean defaultValue);

	public abstract void setScope(Object propertyScope);

	/**
	 * Reads the raw string with a null default, so a missing key and an unparsable value both
	 * return defaultValue; for example "not a url" yields defaultValue rather than an exception.
	 */
	public URL getURLProperty(String key, Object childContext, URL defaultValue) {
		String x = getStringProperty(key, childContext, null);
		if (x == null) {
			return defaultValue;
		}
		try {
			return new URL(x);
		} catch (MalformedURLException e) {
			return defaultValue;
		}
	}

	/**
	 * Same pattern as getURLProperty, but parsing goes through URIUtil.fromString and a
	 * URISyntaxException falls back to defaultValue.
	 */
	public URI getURIProperty(String key, Object childContext, URI defaultValue) {
		String x = getStringProperty(key, childContext, null);
		if (x == null) {
			return defaultValue;
		}
		try {
			return URIUtil.fromString(x);
		} catch (URISyntaxException e) {
			return defaultValue;
		}
	}

	public abstract byte[] getBinaryProperty(String key, Object childContext, byte[] defaultValue);

	public abstract Date getModifiedOn(String key, Object childContext);

	public abstract Set<String> getPropertyNames(Object childContext);

	public abstract boolean isDefinedInScopeHierarchy(String key, Object childContext);

	public abstract String getLanguage();

	public abstract URL getBinaryCacheURL(String key, Object childContext);

	/**
	 * Any exception while loading the class, finding the nested class or constructing it is logged
	 * as a warning, and the local implementation is returned instead. This includes the case where
	 * no nested class matches.
	 */
	private static DelegatingPropertyService createService() {
		Bundle bundle = Platform.getBundle("com.privavik.pulse2.client.properties");
		if (bundle != null) {
			try {
				Class<?> cls = bundle.loadClass("com.privavik.pulse2.client.properties.PropertyServices");
				Class<?> bestClass = null;
				for (Class<?> c : cls.getDeclaredClasses()) {
					if (c.getSimpleName().equals("DelegatedPropertyServices")) {
						bestClass = c;
					}
				}
				Constructor<?> ctor = bestClass.getDeclaredConstructor();
				// The constructor may be non-public, so access is forced before instantiating.
				ctor.setAccessible(true);
				return (DelegatingPropertyService) ctor.newInstance();
			} catch (Exception e) {
				Logger.getLogger(DelegatingPropertyService.class.getName()).log(Level.WARNING,
						"Unable to access PropertyServices for dynamic property changes", e);
			}
		}

		return new ClientPropertiesImpl();
	}

	/**
	 * Local fallback that ignores childContext and scope: every context-taking overload delegates
	 * to the plain key lookup.
	 */
	private static final class ClientPropertiesImpl extends DelegatingPropertyService {
		public Integer getIntegerProperty(String key, Integer defaultValue) {
			try {
				String value = PulseClientProperties.getProperty(key);
				if (value == null) {
					return defaultValue;
				}
				return Integer.parseInt(value);
			} catch (Throwable e) {
				if (defaultValue != null) {
					return defaultValue;
				}
				// An unparsable value such as "abc" returns defaultValue, or -1 when no default
				// was given; a missing key returns defaultValue even if it is null.
				return Integer.valueOf(-1);
			}
		}

		public String getStringProperty(String key, String defaultValue) {
			return PulseClientProperties.getProperty(key, defaultValue);
		}

		public Boolean getBooleanProperty(String key, Boolean defaultValue) {
			try {
				String value = PulseClientProperties.getProperty(key);
				if (value == null) {
					return defaultValue;
				}
				// Boolean.valueOf is true only for "true" ignoring case, so any other text gives
				// false rather than the default.
				return Boolean.valueOf(value);
			} catch (Throwable e) {
				if (defaultValue != null) {
					return defaultValue;
				}
				return Boolean.valueOf(false);
			}
		}

		public void setScope(Object propertyScope) {
		}

		@Override
		public Boolean getBooleanProperty(String key, Object childContext, Boolean defaultValue) {
			return getBooleanProperty(key, defaultValue);
		}

		@Override
		public Integer getIntegerProperty(String key, Object childContext, Integer defaultValue) {
			return getIntegerProperty(key, defaultValue);
		}

		@Override
		public String getStringProperty(String key, Object childContext, String defaultValue) {
			return getStringProperty(key, defaultValue);
		}

		@Override
		public byte[] getBinaryProperty(String key, Object childContext, byte[] defaultValue) {
			return defaultValue;
		}

		@Override
		public Date getModifiedOn(String key, Object childContext) {
			// No modification times are kept here, so the current time is reported for every key.
			return new Date();
		}

		@Override
		public Set<String> getPropertyNames(Object childContext) {
			// Copies the keys into a new HashSet, so the returned set belongs to the caller.
			Set<String> listing = new HashSet<String>();
			for (Iterator<?> iterator = PulseClientProperties.toReadOnlyProperties().keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				listing.add(key);
			}
			return listing;
		}

		@Override
		public boolean isDefinedInScopeHierarchy(String key, Object childContext) {
			return PulseClientProperties.containsKey(key);
		}

		@Override
		public String getLanguage() {
			return PulseClientProperties.getLanguage();
		}

		@Override
		public URL getBinaryCacheURL(String key, Object childContext) {
			// No binary cache exists in this fallback, matching getBinaryProperty, which always
			// returns the given default.
			return null;
		}
	}
}
