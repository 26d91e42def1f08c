/*
 * Checks for and removes a saved email and password pair held in the Eclipse platform
 * authorization store for a server URI under the Basic scheme. forgetCredentials acts only when
 * hasStoredCredentials finds both entries. It writes back the same map without those two entries,
 * keeping any others. Converting the URI to a URL can throw, which both methods pass on.
 */
package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.URIUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

public class SavedCredentialsServices {

	private static final String KEYRING_SECURE_PASSWD = "user.password"; //$NON-NLS-1$
	private static final String KEYRING_SECURE_EMAIL = "user.emailAddress"; //$NON-NLS-1$
	private static final String KEYRING_DEFAULT_SCHEME = "Basic"; //$NON-NLS-1$

	public static void forgetCredentials(URI server)
			throws MalformedURLException, CoreException, URISyntaxException {
		// Access associated security information of the given key
		if(hasStoredCredentials(server)) {
			// The map is read again here because hasStoredCredentials does not return it.
			Map<String, String> secureMap = Platform.getAuthorizationInfo(URIUtil.toURL(server), "", KEYRING_DEFAULT_SCHEME); //$NON-NLS-1$

			// Clear previous data
			secureMap.remove(KEYRING_SECURE_PASSWD);
			secureMap.remove(KEYRING_SECURE_EMAIL);

			// Save updated content
			Platform.addAuthorizationInfo(URIUtil.toURL(server), "", KEYRING_DEFAULT_SCHEME, secureMap); //$NON-NLS-1$
		}
	}

	public static boolean hasStoredCredentials(URI server)
			throws URISyntaxException, MalformedURLException {
		// Retrieve cached content associated with the given URI
		Map<String, String> secureMap = Platform.getAuthorizationInfo(URIUtil.toURL(server), "", KEYRING_DEFAULT_SCHEME); //$NON-NLS-1$

		if (secureMap == null) {
			return false;
		}

		// Both entries must be present; a map holding only one counts as no stored credentials.
		return (secureMap.get(KEYRING_SECURE_PASSWD) != null) && (secureMap.get(KEYRING_SECURE_EMAIL) != null);
	}
}
