package com.privavik.pulse2.common.util;

/**
 * Facts about the operating system the client runs on.
 */
public class OSServices {

	/**
	 * @return true on Windows 6.0 (Vista) and later
	 */
	public static boolean isWindowsVistaOrLater() {
		String name = System.getProperty("os.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (!name.startsWith("Windows")) //$NON-NLS-1$
			return false;
		try {
			String version = System.getProperty("os.version", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			return Integer.parseInt(version.split("\\.")[0]) >= 6; //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return true;
		}
	}
}
