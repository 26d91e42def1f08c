/*
 * Callback notified when a client property key is set to a value or cleared.
 */
package com.privavik.pulse2.client.common;

public interface IPulseClientPropertyListener {

	public void propertySet(String key, String value);
	
	public void propertyCleared(String key);
}
