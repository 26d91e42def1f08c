package com.privavik.pulse2.client.common.internal.download;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reading end of PipedOutputStream: a ring buffer filled by the writer's thread and drained by
 * another. Unlike java.io.PipedInputStream it does not track which threads read and write, so the
 * writer may be any thread, such as a Job.
 */
public class PipedInputStream extends InputStream {

	boolean connected = false;
	/** Next slot to write, or -1 while the buffer is empty. */
	int in = -1;
	/** Next slot to read. */
	int out = 0;

	private final byte[] buffer;
	private boolean closedByWriter = false;
	private volatile boolean closedByReader = false;

	public PipedInputStream(PipedOutputStream src, int pipeSize) throws IOException {
		if (pipeSize <= 0)
			throw new IllegalArgumentException("Pipe size <= 0"); //$NON-NLS-1$
		buffer = new byte[pipeSize];
		src.connect(this);
	}

	synchronized void receive(int b) throws IOException {
		awaitSpace();
		buffer[in++] = (byte) b;
		if (in >= buffer.length)
			in = 0;
		notifyAll();
	}

	synchronized void receive(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			awaitSpace();
			int free = out > in ? out - in : buffer.length - in;
			int chunk = Math.min(free, len);
			System.arraycopy(b, off, buffer, in, chunk);
			in += chunk;
			off += chunk;
			len -= chunk;
			if (in >= buffer.length)
				in = 0;
			notifyAll();
		}
	}

	/**
	 * Marks the end of the data; readers get -1 once the buffer is drained.
	 */
	synchronized void receivedLast() {
		closedByWriter = true;
		notifyAll();
	}

	private void awaitSpace() throws IOException {
		if (closedByWriter || closedByReader)
			throw new IOException("Pipe closed"); //$NON-NLS-1$
		while (in == out) {
			notifyAll();
			try {
				wait(1000);
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
			if (closedByReader)
				throw new IOException("Pipe closed"); //$NON-NLS-1$
		}
		if (in < 0) {
			in = 0;
			out = 0;
		}
	}

	public synchronized int read() throws IOException {
		if (!connected)
			throw new IOException("Pipe not connected"); //$NON-NLS-1$
		if (closedByReader)
			throw new IOException("Pipe closed"); //$NON-NLS-1$
		while (in < 0) {
			if (closedByWriter)
				return -1;
			try {
				wait(1000);
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
		}
		int result = buffer[out++] & 0xFF;
		if (out >= buffer.length)
			out = 0;
		if (in == out)
			in = -1;
		notifyAll();
		return result;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;
		int c = read();
		if (c < 0)
			return -1;
		b[off] = (byte) c;
		int count = 1;
		while (in >= 0 && count < len) {
			int available = in > out ? in - out : buffer.length - out;
			int chunk = Math.min(available, len - count);
			System.arraycopy(buffer, out, b, off + count, chunk);
			out += chunk;
			count += chunk;
			if (out >= buffer.length)
				out = 0;
			if (in == out)
				in = -1;
		}
		notifyAll();
		return count;
	}

	public synchronized int available() {
		if (in < 0)
			return 0;
		if (in == out)
			return buffer.length;
		return in > out ? in - out : in + buffer.length - out;
	}

	public void close() {
		closedByReader = true;
		synchronized (this) {
			in = -1;
			notifyAll();
		}
	}
}
