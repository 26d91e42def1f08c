/*
 * Turns a profile lock result into a user message by looking up a localized format by key through
 * the shared property service, falling back to built-in English text.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse.compatibility.OnlyLockResult;

import java.text.MessageFormat;
import java.util.Date;

public class OnlyLockResultLocalizer {

	public static String localize(OnlyLockResult result) {
		// A positive timestamp picks a format by lock type: 2 for updating, 3 for uninstalling,
		// anything else for running. Zero or a negative value gives a generic in-use message with
		// no time.
		if (result.getWhen() > 0) {
			String keyName;
			String defaultValue;
			switch (result.getLockType()) {
			case 2:
				keyName = "com.privavik.pulse.client.profile.lock.upgrading";
				defaultValue = "Profile is currently being updated; started at {0}.";
				break;
			case 3:
				keyName = "com.privavik.pulse.client.profile.lock.uninstalling";
				defaultValue = "Profile is currently being uninstalled; started at {0}.";
				break;
			default:
				keyName = "com.privavik.pulse.client.profile.lock.running";
				defaultValue = "Profile is currently running; started at {0}.";
				break;

			}
			String format = DelegatingPropertyService.getInstance().getStringProperty(keyName, defaultValue);
			// The {0} slot is filled with the timestamp as a Date, formatted by MessageFormat's
			// default date and time style.
			return MessageFormat.format(format, new Date(result.getWhen()));
		} else {
			return DelegatingPropertyService.getInstance().getStringProperty(
					"com.privavik.pulse.client.profile.lock.in.use", "An instance of this profile is currently running.");
		}
	}

}
