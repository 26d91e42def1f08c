package com.privavik.pulse2.client.common;

/**
 * Property keys that Pulse defines for installable units.
 */
public interface IPulseInstallableUnitProperties {

	/** Property key marking an interesting update to the user */
	public static final String INTERESTING_UPDATE = "com.privavik.pulse.common.pulse.interesting.update";
	
}
