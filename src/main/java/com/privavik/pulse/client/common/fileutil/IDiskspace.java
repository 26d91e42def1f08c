package com.privavik.pulse.client.common.fileutil;

import java.io.File;

/**
 * All values are bytes; an implementation may report -1 for a value it could not determine.
 */
public interface IDiskspace {

	/** Obtains the number of bytes available to a particular class
	 * 
	 * @return the actual bytes available. This may be restricted by quotas applied to the class
	 * reading this method.
	 */
	public abstract long getBytesAvailable();

	/** Maximum number of bytes which could be stored on the volume. This
	 * value is neither affected by bytes currently in use by files nor by bytes available in
	 * the volume to different classes.
	 * 
	 * @return number of total bytes on the volume
	 */
	public abstract long getTotalBytes();

	/** Number of bytes currently available on the volume. This value corresponds to the true underlying
	 * number of bytes free on the volume and is not affected by quotas affecting the class viewing
	 * the value.
	 * 
	 * @return number of free bytes on the volume
	 */
	public abstract long getTotalFreeBytes();
	
    /**
     * Getter for the path this disk space object refers to.
     *
     * The returned path is the one provided during construction of this instance.
     *
     * @return the path for the file
     */
    public abstract File getPath();

}
