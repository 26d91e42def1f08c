/*
 * Computes disk space for a directory by trying sources in turn: the native fileutil library on
 * Windows, then the File usable, free and total space methods called reflectively, then the
 * /bin/df output on other systems, and finally a result with every figure -1. The static flags
 * initialized and jniAvailable are set by the synchronized initialize(). calculateDiskspace,
 * getFixedVolumeSerialNumbers and getSystemInfo call initialize() lazily before any native work.
 * Volume serial lookups work only on Windows and return null or -1 elsewhere.
 */
package com.privavik.pulse.client.common.fileutil;

import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

/** Determines disk space using the native fileutil library on Windows when it is available,
 * otherwise using Java's usable, free, and total space system services or the
 * Unix /bin/df command.
 */
public class DiskServices {
	static boolean initialized = false;
	static boolean jniAvailable = false;
	
	public static IDiskspace calculateDiskspace(File path) {
		if (!initialized) {
			initialize();
		}
		
		// Non-directories are rejected before any source is tried, and the message tells a missing
		// path apart from a regular file.
		if (!path.isDirectory()) {
			if (!path.exists())
				throw new IllegalArgumentException("Cannot calculate diskpace of " + path.getAbsolutePath() + " since the directory does not exist.");
			else
				throw new IllegalArgumentException("Cannot calculate diskpace of " + path.getAbsolutePath() + " since it is a file.");
		}
		
		try {
			// If the native constructor throws, for example on a nonzero error code, the failure
			// is logged and the reflective route below is tried.
			if (jniAvailable)
				return new Diskspace(path);
		} catch (Exception e) {
			Logger.getLogger(DiskServices.class.getName()).log(Level.SEVERE, "Unable to determine diskspace either from fileutil.dll", e);
		}
		
		try {
			long usableSpace = -1;
			Method getDiskspace = path.getClass().getMethod("getUsableSpace");
			if (getDiskspace != null) usableSpace = ((Long)getDiskspace.invoke(path)).longValue();

			long freeSpace = -1;
			getDiskspace = path.getClass().getMethod("getFreeSpace");
			if (getDiskspace != null) freeSpace = ((Long)getDiskspace.invoke(path)).longValue();

			long totalSpace = -1;
			getDiskspace = path.getClass().getMethod("getTotalSpace");
			if (getDiskspace != null) totalSpace = ((Long)getDiskspace.invoke(path)).longValue();
			
			return new Diskspace(path, usableSpace, totalSpace, freeSpace);
		} catch (Exception e) {
			// calling this on a pre-version 1.6 JRE will cause a NoSuchMethod exception; fall through to the fallbacks below
		}

		// On Windows a failed reflective call skips df and goes straight to the all -1 result.
		if (!"win32".equals(Platform.getOS())) {
			try {
				long unsuableSpace = getFreeSpaceInUnix(path);
				// df yields only the available column, so that value fills both the usable and the
				// free figures, and total stays -1.
				return new Diskspace(path, unsuableSpace, -1, unsuableSpace);
			} catch (Exception e) {
				Logger.getLogger(DiskServices.class.getName()).log(Level.SEVERE, "Unable to determine diskspace either from Java 1.6 VM or from /bin/df", e);
			}
		}
			
		// A value of -1 marks a figure as unknown, so callers must check for it.
		return new Diskspace(path, -1, -1, -1);
	}

	/** On Windows, loads the fileutil native library found in the resources of the
	 * client common bundle.
	 */
	public synchronized static void initialize() {
		if (initialized)
			return;
		// The flag is set before loading, so a failed load is not retried and jniAvailable stays
		// false for the rest of the run.
		initialized = true;
		if ("win32".equals(Platform.getOS()) ){
			LibraryLoader loader = new LibraryLoader(ClientCommonActivator.getDefault().getBundle()) {
				@Override
				protected void systemLoadLibrary(String libName)
						throws UnsatisfiedLinkError {
					System.loadLibrary(libName);
				}
				
				@Override
				protected void systemLoad(String libName) throws UnsatisfiedLinkError {
					System.load(libName);
				}
			};
			try {
				// Only "x86" selects the 32-bit library, and every other architecture loads
				// fileutil64.
				if ("x86".equals(Platform.getOSArch())) {
					loader.loadLibrary("fileutil32");
				} else {
					loader.loadLibrary("fileutil64");
				}
				jniAvailable = true;
			} catch (UnsatisfiedLinkError e) {
				Logger.getLogger(DiskServices.class.getName()).log(Level.SEVERE, "Unable to load the fileutil library for external process invocation; will use compatibility mode", e);
			}
		}
	}
	
	/**
	 * Runs df -k with stderr merged, takes the first column whose header starts with "avail", and
	 * then reads that column from the next line that has enough columns, scaling KiB to bytes. For
	 * example, with the header "Filesystem 1K-blocks Used Available" the index is 3, and the row
	 * "/dev/sda1 100 40 60" gives 60 * 1024 = 61440. If output ends before such a row, an
	 * IllegalStateException is thrown.
	 */
	private static final long getFreeSpaceInUnix(final File path) throws IllegalStateException, IOException {
		final ProcessBuilder pb = new ProcessBuilder();
		pb.command("/bin/df", "-k", path.getAbsolutePath());
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int colIndex = -1;
			while (true) {
				final String line = br.readLine();
				if (line == null)
					throw new IllegalStateException("Failed to encounter the expected output (a line defining available) while parsing the output of the df command");
				final String[] cols = line.split("[\\s]+", -1);
				if (colIndex < 0) {
					for (int para = 0; para < cols.length; para++) {
						final String col = cols[para].trim().toLowerCase();
						if (col.startsWith("avail")) {
							colIndex = para;
							break;
						}
					}
				} else {
					if (cols.length > colIndex)
						return (long) (Double.parseDouble(cols[colIndex].replaceAll(",", "")) * 1024L);
				}
			}
		} finally {
			// The df process is destroyed on every exit, including parse exceptions.
			p.destroy();
		}
	}
	
	public static Map<File, Long> getFixedVolumeSerialNumbers() {
		if (!"win32".equals(Platform.getOS()))
			return null;
		
		if (!initialized) {
			initialize();
		}
		
		Map<File, Long> serialNumbers = new VolumeInfo().getVolumeSerialNumbers();
		for (Iterator<File> iter = serialNumbers.keySet().iterator(); iter.hasNext();) 
		{
			long serialNumber = serialNumbers.get(iter.next()).longValue();
			// Negative serial numbers are dropped through the iterator so the key-set walk can
			// continue.
			if (serialNumber < 0)
				iter.remove();
		}
		return serialNumbers;
	}
	
	public static SystemInfo getSystemInfo() {
		if (!"win32".equals(Platform.getOS()))
			return null;
		if (!initialized) {
			initialize();
		}
		return new SystemInfo();
	}
	
	public static long getVolumeSerialNumber(File path) {
		if (!"win32".equals(Platform.getOS()))
			return -1;

		File next;
		// Climbs to the topmost ancestor, e.g. C:\data\x becomes C:\data and then C:\, because the
		// serial map is keyed by volume root.
		while (true) { 
			next = path.getParentFile();
			if (next == null)
				break;
			path = next;
		}
		Long result = getFixedVolumeSerialNumbers().get(path);
		// A root that is absent from the map, or was filtered out as negative, gives -1.
		return result != null ? result.longValue() : -1;
	}
}
