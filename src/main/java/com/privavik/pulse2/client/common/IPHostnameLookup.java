/*
 * Process-wide cache mapping IP address strings to host names, with no eviction; every read and
 * write locks the shared map so threads can use it concurrently.
 */
package com.privavik.pulse2.client.common;

import java.util.HashMap;
import java.util.Map;

public final class IPHostnameLookup {

	private static Map<String, String> hostNameForIP = new HashMap<String, String>(500);

	private IPHostnameLookup() {
		// empty
	}

	public static String getHostNameForIP(String ipString) {
		synchronized (hostNameForIP) {
			return hostNameForIP.get(ipString);
		}
	}

	public static void setHostNameForIP(String ipString, String hostName) {
		synchronized (hostNameForIP) {
			hostNameForIP.put(ipString, hostName);
		}		
	}

}
