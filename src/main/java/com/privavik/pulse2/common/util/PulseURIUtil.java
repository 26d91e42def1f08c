package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class PulseURIUtil {

	/**
	 * @return false for file:, jar:file: and URIs without a scheme, true otherwise
	 */
	public static boolean isRemote(URI uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) //$NON-NLS-1$
			return false;
		if ("jar".equalsIgnoreCase(scheme)) //$NON-NLS-1$
			return !uri.getSchemeSpecificPart().startsWith("file:"); //$NON-NLS-1$
		return true;
	}

	/**
	 * @return the URI with the same scheme, user, host and port and the given path
	 */
	public static URI replacePath(URI uri, String path) throws URISyntaxException {
		if (uri.getHost() != null && !path.startsWith("/")) //$NON-NLS-1$
			path = "/" + path; //$NON-NLS-1$
		return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
	}

	public static URI replaceHost(URI uri, String host) throws URISyntaxException {
		return new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(), uri.getPath(), uri.getQuery(),
				uri.getFragment());
	}

	/**
	 * @return for a file URI, the canonical file URI ending with a slash; other URIs normalized
	 */
	public static URI normalize(URI uri) {
		if (!"file".equalsIgnoreCase(uri.getScheme())) //$NON-NLS-1$
			return uri.normalize();
		File file = new File(uri);
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			file = file.getAbsoluteFile();
		}
		String result = file.toURI().toString();
		return URI.create(result.endsWith("/") ? result : result + "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
