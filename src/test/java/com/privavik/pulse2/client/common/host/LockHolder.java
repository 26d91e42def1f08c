package com.privavik.pulse2.client.common.host;

import com.privavik.pulse.compatibility.ProfileLock;

import java.io.File;

/**
 * Run in a second JVM: holds the lock of the install folder given as first argument, with the
 * type given second, until its standard input closes.
 */
public class LockHolder {

	public static void main(String[] args) throws Exception {
		ProfileLock lock = ProfileLock.getProfileLock(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("locked");
		System.out.flush();
		while (System.in.read() != -1) {
			// wait for the test to close the pipe
		}
		lock.release();
	}

	/**
	 * Starts a JVM holding the lock; returns once the lock is taken.
	 */
	public static Process hold(File installFolder, int type) throws Exception {
		String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ new File("target/test-classes").getAbsolutePath();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				classPath, LockHolder.class.getName(), installFolder.getAbsolutePath(), String.valueOf(type))
						.redirectErrorStream(true).start();
		if (process.getInputStream().read() != 'l')
			throw new IllegalStateException("lock holder did not start");
		return process;
	}
}
