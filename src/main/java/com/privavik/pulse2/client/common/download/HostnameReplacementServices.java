package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class supports the use of a replacement host names for specific hosts, to be used client-side only.
 * 
 * This ability is useful when the default name used due to redirection is unreachable / unresolvable on a particular client. For
 * instance, if the destination name is "localhost" and inlocalhost mode, it's trivial to resolve name. If the client does not
 * operate in localhost mode, the same redirect (to localhost) will prove useless.
 */
public class HostnameReplacementServices {

	/**
	 * Exact host-string lookup from original host to replacement host. Null means no replacement
	 * is configured, so every host is kept.
	 */
	private static Map<String, String> hostnamesToReplace = null;

	/**
	 * Replacement hosts already logged, so each replacement is logged only once. The set is reset
	 * whenever a new map is set.
	 */
	private static Set<String> hostnamesReplaced = new HashSet<String>();

	/**
	 * Returns the replacement for a host name if one is set.
	 * 
	 * @param url
	 *            URL to investigate
	 * @return replaced hostname or null if original should be used
	 */
	public static String getReplacedHostname(URL url) {
		String replacedHostname = null;
		if (hostnamesToReplace != null) {
			replacedHostname = hostnamesToReplace.get(url.getHost());
		}
		if (replacedHostname != null) {
			// Looking up a replacement counts as using it, so the first lookup logs the
			// substitution.
			addToReplacedHostnames(url, replacedHostname);
		}
		return replacedHostname;
	}

	private static void addToReplacedHostnames(URL url, String replacedHostname) {
		synchronized (hostnamesReplaced) {
			// The set is keyed by the replacement host, not the original. If two hosts map to the
			// same replacement, only the first one seen is logged.
			if (!hostnamesReplaced.contains(replacedHostname)) {
				Logger.getLogger("com.privavik.pulse2.client.common.download") //$NON-NLS-1$
						.log(Level.INFO,
								"Substituting connections to host {0} with alternate host {1}", new Object[] { url.getHost(), replacedHostname }); //$NON-NLS-1$
				hostnamesReplaced.add(replacedHostname);
			}
		}
	}

	/**
	 * Sets the hostnames to replace
	 * 
	 * @param hostnamesToReplace
	 *            the map of URL host substitutions that should be performed in the general case by this class
	 */
	public static void setHostnamesToReplace(Map<String, String> hostnamesToReplace) {
		HostnameReplacementServices.hostnamesToReplace = hostnamesToReplace;
		// Clearing the set makes every replacement in the new map log again on its first use.
		synchronized (hostnamesReplaced) {
			hostnamesReplaced.clear();
		}
	}

	/**
	 * Gets the hostnames that the class is currently configured to replace.
	 * 
	 * @return the map of URL host substitutions that are performed in the general case by this class
	 */
	public static Map<String, String> getHostnamesToReplace() {
		return hostnamesToReplace;
	}

	/**
	 * If the input URL has a hostname that we should replace with a different one, do so and return the new URL. Otherwise return the
	 * original.
	 * 
	 * @param originalUrlString
	 *            the URL, as a string, to investigate
	 * @return a string URL that may have had the Host portion replaced
	 */
	public static String replaceHostnameIfNeeded(String originalUrlString) {
		String externalForm = originalUrlString;
		try {
			// A string that does not parse as a URL is returned unchanged after logging.
			URL originalUrl = new URL(originalUrlString);
			URL newURL = replaceHostnameIfNeeded(originalUrl);
			externalForm = newURL.toExternalForm();
		} catch (MalformedURLException e) {
			// log and ignore the exception so we don't muffle the original, whatever it is
			Logger.getLogger("com.privavik.pulse2.common.http").log( //$NON-NLS-1$
					Level.INFO, "Could not check for hostname replacement on " + originalUrlString, e); //$NON-NLS-1$
		}
		return externalForm;
	}

	/**
	 * If the input URL has a hostname that we should replace with a different one, do so and return the new URL. Otherwise return the
	 * original.
	 * 
	 * @param originalUrl
	 *            the URL to investigate
	 * @return a (possibly) replaced URL
	 */
	public static URL replaceHostnameIfNeeded(URL originalUrl) {
		URL newUrl = originalUrl;
		// Any failure, including a replacement host the URL constructor rejects, leaves the
		// original URL as the result.
		try {
			String replacedHostname = null;
			if (hostnamesToReplace != null) {
				replacedHostname = hostnamesToReplace.get(originalUrl.getHost());
			}
			if (replacedHostname != null) {
				addToReplacedHostnames(originalUrl, replacedHostname);
				// Keeps the protocol, the port (-1 stays the protocol default) and getFile(),
				// which is the path plus query. The fragment and user info are not carried into
				// the new URL.
				newUrl = new URL(originalUrl.getProtocol(), replacedHostname, originalUrl.getPort(), originalUrl.getFile());
			}
		} catch (Throwable t) {
			// log and ignore the exception so we don't muffle the original, whatever it is
			Logger.getLogger("com.privavik.pulse2.common.http").log( //$NON-NLS-1$
					Level.INFO, "Could not check for hostname replacement on " + originalUrl.toExternalForm(), t); //$NON-NLS-1$
		}
		return newUrl;

	}

	/**
	 * Returns the replacement for a host name if one is set.
	 * 
	 * @param url
	 *            URI to investigate
	 * @return replaced hostname or null if original should be used
	 */
	public static String getReplacedHostname(URI url) {
		String replacedHostname = null;
		if (hostnamesToReplace != null) {
			replacedHostname = hostnamesToReplace.get(url.getHost());
		}
		if (replacedHostname != null) {
			addToReplacedHostnames(url, replacedHostname);
		}
		return replacedHostname;
	}

	private static void addToReplacedHostnames(URI url, String replacedHostname) {
		synchronized (hostnamesReplaced) {
			if (!hostnamesReplaced.contains(replacedHostname)) {
				Logger.getLogger("com.privavik.pulse2.client.common.download") //$NON-NLS-1$
						.log(Level.INFO,
								"Substituting connections to host {0} with alternate host {1}", new Object[] { url.getHost(), replacedHostname }); //$NON-NLS-1$
				hostnamesReplaced.add(replacedHostname);
			}
		}
	}

	/**
	 * If the input URI has a hostname that we should replace with a different one, do so and return the new URI. Otherwise return the
	 * original.
	 * 
	 * @param originalUri
	 *            the URI to investigate
	 * @return a (possibly) replaced URI
	 */
	public static URI replaceHostnameIfNeeded(URI originalUri) {
		URI newUri = originalUri;
		// Same fallback as the URL variant: on any failure the original URI is returned.
		try {
			String replacedHostname = null;
			if (hostnamesToReplace != null) {
				// getHost() is null for a URI without a host, and the lookup then uses a null key.
				replacedHostname = hostnamesToReplace.get(originalUri.getHost());
			}
			if (replacedHostname != null) {
				addToReplacedHostnames(originalUri, replacedHostname);
				newUri = PulseURIUtil.replaceHost(originalUri, replacedHostname);
			}
		} catch (Throwable t) {
			// log and ignore the exception so we don't muffle the original, whatever it is
			Logger.getLogger("com.privavik.pulse2.common.http").log( //$NON-NLS-1$
					Level.INFO, "Could not check for hostname replacement on " + originalUri, t); //$NON-NLS-1$
		}
		return newUri;
	}

}
