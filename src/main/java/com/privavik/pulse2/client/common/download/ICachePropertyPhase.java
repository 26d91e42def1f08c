/*
 * Holds one shared string key used for a cache-folder property.
 */
package com.privavik.pulse2.client.common.download;

public interface ICachePropertyPhase {

	public final static String CACHE_FOLDER = "cacheFolder"; //$NON-NLS-1$
	
}
