package com.privavik.pulse.client.common.fileutil;

import java.io.File;

/** Disk space information, either loaded through the native library or supplied directly
 */
public class Diskspace implements IDiskspace {
	/**
	 * Not final: with the one-argument constructor only loadDiskspace can set them. DiskServices
	 * passes -1 for values it cannot determine.
	 */
	private long bytesAvailable;
	private long totalBytes;
	private long totalFreeBytes;
	
	private final String path;
	private final File file;

	/**
	 * Requires the native library to be loaded already; a nonzero code from loadDiskspace throws
	 * IllegalArgumentException.
	 */
	Diskspace(File file) {
		this.path = file.getAbsolutePath();
		this.file = file;
		int errorCode = loadDiskspace();
		if (errorCode != 0) {
			throw new IllegalArgumentException("Could not read available diskspace of " + path + " error code " + errorCode);
		}
	}
	
	Diskspace(File file, long bytesAvailable, long totalBytes, long totalFreeBytes) {
		this.path = file.getAbsolutePath();
		this.file = file;
		this.bytesAvailable = bytesAvailable;
		this.totalBytes = totalBytes;
		this.totalFreeBytes = totalFreeBytes;
	}
	
	/** loads disk space information via native library call 
	 */
	private native int loadDiskspace();
	
	/**
	 * @see com.privavik.pulse.client.common.fileutil.IDiskspace#getBytesAvailable()
	 */
	public long getBytesAvailable() {
		return bytesAvailable;
	}
	
	/**
	 * @see com.privavik.pulse.client.common.fileutil.IDiskspace#getTotalBytes()
	 */
	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * @see com.privavik.pulse.client.common.fileutil.IDiskspace#getTotalFreeBytes()
	 */
	public long getTotalFreeBytes() {
		return totalFreeBytes;
	}
	
	/**
	 * @see com.privavik.pulse.client.common.fileutil.IDiskspace#getPath()
	 */
	public File getPath() {
		return file;
	}
	
	/** Access shared presentation of disk space information
	 * @return textual representation of disk space information
	 */
	@Override
	public String toString() {
		return path + " has " + bytesAvailable + " bytes available, " + totalFreeBytes + " total free bytes, " + totalBytes + " total bytes";
	}
}
