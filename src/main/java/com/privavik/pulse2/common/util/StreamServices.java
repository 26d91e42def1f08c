package com.privavik.pulse2.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Copies streams until the input ends; neither stream is closed.
 */
public class StreamServices {

	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, new byte[8192]);
	}

	public static long copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		return copy(in, out, buffer, null);
	}

	/**
	 * Reports each chunk copied as one unit of work; a cancelled monitor stops the copy.
	 */
	public static long copy(InputStream in, OutputStream out, IProgressMonitor monitor) throws IOException {
		return copy(in, out, new byte[8192], monitor);
	}

	private static long copy(InputStream in, OutputStream out, byte[] buffer, IProgressMonitor monitor)
			throws IOException {
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			if (monitor != null && monitor.isCanceled())
				throw new OperationCanceledException();
			out.write(buffer, 0, read);
			total += read;
			if (monitor != null)
				monitor.worked(1);
		}
		return total;
	}
}
