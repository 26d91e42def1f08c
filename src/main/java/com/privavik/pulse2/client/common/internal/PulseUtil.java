/*
 * Tests whether an id has the target-configuration feature-group prefix and suffix.
 */
package com.privavik.pulse2.client.common.internal;

public class PulseUtil {

	public static boolean isTargetCfgName(String candidate) {
		if (candidate.startsWith("com.privavik.pulse2.client.targetcfg.")
				&& candidate.endsWith(".feature.group"))
			return true;
		return false;
	}

}
