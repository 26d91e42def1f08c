/*
 * Bytes written here go into a pipe whose reading end is consumed by a background Eclipse job,
 * which gunzips and Pack200-unpacks them into a temporary jar and then copies each entry through
 * an InlineUnpackingJarOutputStream into rawOut, passing along the shared recursion flag. Any
 * failure in the job is stored in pipeException, and the next write or close rethrows it wrapped
 * in an IOException. close waits on parentMutex until the job signals completion, or for five
 * minutes at most. After signalling, the job keeps draining the pipe until the writer has entered
 * close.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.common.util.NoCloseInputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.glavo.pack200.Pack200;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UnpackingOutputStream extends PipedOutputStream {

	/**
	 * Reading end of the pipe, created with a 0x10000 (65536) byte buffer.
	 */
	private final PipedInputStream pipeIn;
	private final UnpackJob unpackJob;
	private final OutputStream rawOut;
	/**
	 * One-element array serving as both the lock and the done flag, which the job sets to true in
	 * its finally block.
	 */
	private final boolean [] parentMutex = new boolean[1];
	private volatile Throwable pipeException;
	/**
	 * Set at the start of close, and ends the job's drain loop.
	 */
	private volatile boolean parentThreadDone = false;
	private UnpackRecursionFlag recursionFlag;
	
	public UnpackingOutputStream(OutputStream rawOut, UnpackRecursionFlag recursionFlag) throws IOException {
		this.recursionFlag = recursionFlag;
		this.pipeIn = new PipedInputStream(this, 0x10000);
		this.rawOut = rawOut;
		this.unpackJob = new UnpackJob();
		// Scheduled at once, so the job may be waiting to read before the first write.
		this.unpackJob.schedule();
	}
	
	public void write(int b) throws IOException {
		// The job's failure surfaces on the next write: the pipe is closed first, then the cause
		// is wrapped and thrown.
		if (this.pipeException != null) {
			try {
				super.close();	
			} catch (Exception e) {}
			
			if (this.pipeException != null) {
				IOException e = new IOException("Exception occurred unpacking content");
				e.initCause(this.pipeException);
				throw e;
			}
		}

		super.write(b);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		if (this.pipeException != null) {
			try {
				super.close();	
			} catch (Exception e) {}
			
			if (this.pipeException != null) {
				IOException e = new IOException("Exception occurred unpacking content");
				e.initCause(this.pipeException);
				throw e;
			}
		}

		super.write(b, off, len);
	}
	
	public void close() throws IOException {
		IOException e = null;
		this.parentThreadDone = true;
		// 5*60*1000 = 300000 ms.
		long deadline = System.currentTimeMillis() + 5*60*1000; // permit up to 5 minutes worst case
		synchronized(this.parentMutex) {
			// Waiting at most 1000 ms at a time means the deadline is checked about once a second
			// even if no notification arrives; passing the deadline sets pipeException, which ends
			// the loop.
			while (! this.parentMutex[0] && this.pipeException == null) {
				if (System.currentTimeMillis() > deadline) {
					this.pipeException = new IllegalStateException("Missed notification for finalization of unpacking process; giving up after 5 minutes");
					this.pipeException.fillInStackTrace();
				}
				
				try {
					this.parentMutex.wait(1000);
				} catch (InterruptedException e1) {}
			}
		}
		try {
			super.close();
		} catch (IOException pipeEx) {
			e = pipeEx;
		}
		
		// An unpacking failure is reported in preference to an error from closing the pipe.
		if (this.pipeException != null) {
			IOException wrapper = new IOException("Exception occurred unpacking content");
			wrapper.initCause(this.pipeException);
			throw wrapper;
		}
		
		if (e != null)
			throw e;
	}
	
	private final class UnpackJob extends Job {

		public UnpackJob() {
			super("unpack");
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				File file = File.createTempFile("unpackwork", ".jar");
				try {
					JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(file), 65536));
					try {
						Pack200.Unpacker unpacker = Pack200.newUnpacker();
						InputStream packedData = new GZIPInputStream(new NoCloseInputStream(pipeIn), 8192);
						unpacker.unpack(packedData, jos);
					} finally {
						// Closing finishes the temporary jar before it is reopened as a JarFile.
						jos.close();
					}
					
					byte[] buf = new byte[65536];	
					JarFile jf = new JarFile(file);
					try {
						JarOutputStream outstr = new InlineUnpackingJarOutputStream(rawOut, recursionFlag);
						try {
							Enumeration entries = jf.entries();	
							// The first entry is taken without checking hasMoreElements, so a jar
							// with no entries throws here, and the outer catch records that.
							JarEntry entry = (JarEntry)entries.nextElement();
							while (entry != null) {
								InputStream is = new BufferedInputStream(jf.getInputStream(entry));
								// The copy keeps only the name and modification time of each
								// entry.
								JarEntry newEntry = new JarEntry(entry.getName());
								newEntry.setTime(entry.getTime());
								
								outstr.putNextEntry(newEntry);
								StreamServices.copy(is, outstr, buf);
								outstr.closeEntry();
								
								is.close();
								
								entry = entries.hasMoreElements() ? (JarEntry)entries.nextElement() : null;
							}
						} finally {
							outstr.close();
						}
					} finally {
						jf.close();
					}
				} finally {
					file.delete();
				}

			} catch (Throwable e) {
				// Any Throwable is kept so the writing thread can rethrow it.
				pipeException = e;
			} finally {
				// Signalling in finally wakes close on both success and failure.
				synchronized (parentMutex) {
					parentMutex[0] = true;
					parentMutex.notifyAll();
				}
			}
			
			// The loop repeats only when reading throws; reaching end of stream returns at once.
			while (! parentThreadDone ) {
				try {
					byte [] buf = new byte[1024];
					// drain any bytes the parent still writes into the pipe
					while (pipeIn.read(buf) >= 0);
					return Status.OK_STATUS;
				} catch (Exception e) {}
			}

			return Status.OK_STATUS;
		}

	}
}
