/*
 * Process-wide flag recording whether the client was recently online; it reads true until
 * setWasRecentlyOnline stores another value.
 */
package com.privavik.pulse2.client.common;

public class OnlineStatusService {

	private static boolean wasRecentlyOnline = true;

	public static boolean wasRecentlyOnline() {
		return wasRecentlyOnline;
	}

	public static void setWasRecentlyOnline(boolean value) {
		wasRecentlyOnline = value;
	}

}
