package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.UUID;

/**
 * A lock on an install folder that other processes see: each holder keeps an operating-system
 * lock on its own file in the folder's .pulselocks directory, which records the lock type and
 * when it was taken. A file whose lock nobody holds is left over from a process that ended.
 */
public class ProfileLock {

	private static final String LOCKS_DIRECTORY = ".pulselocks"; //$NON-NLS-1$
	private static final String SUFFIX = ".lock"; //$NON-NLS-1$

	private final File file;
	private final RandomAccessFile raf;
	private final FileLock lock;

	private ProfileLock(File file, RandomAccessFile raf, FileLock lock) {
		this.file = file;
		this.raf = raf;
		this.lock = lock;
	}

	public static ProfileLock getProfileLock(File installFolder, int lockType) throws LockFailedException {
		File directory = new File(installFolder, LOCKS_DIRECTORY);
		File file = new File(directory, UUID.randomUUID() + SUFFIX);
		RandomAccessFile raf = null;
		try {
			directory.mkdirs();
			raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			FileLock lock = raf.getChannel().lock(1024, 1, false);
			raf.writeInt(lockType);
			raf.writeLong(System.currentTimeMillis());
			raf.getFD().sync();
			return new ProfileLock(file, raf, lock);
		} catch (IOException e) {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException ignored) {
			}
			file.delete();
			throw new LockFailedException("Unable to lock " + installFolder, e); //$NON-NLS-1$
		}
	}

	/**
	 * @return OK when no other live lock is held on the folder, else the first other lock found
	 */
	public OnlyLockResult verifyOnlyLock() {
		File[] others = file.getParentFile().listFiles();
		if (others != null) {
			for (File other : others) {
				if (other.equals(file) || !other.getName().endsWith(SUFFIX))
					continue;
				OnlyLockResult result = checkOther(other);
				if (result != null)
					return result;
			}
		}
		return new OnlyLockResult(true, 0, 0);
	}

	/**
	 * @return the other lock's state while its holder keeps it, or null for a left-over file
	 *         (which is removed)
	 */
	private static OnlyLockResult checkOther(File other) {
		try {
			RandomAccessFile raf = new RandomAccessFile(other, "rw"); //$NON-NLS-1$
			try {
				FileLock lock;
				try {
					lock = raf.getChannel().tryLock(1024, 1, false);
				} catch (OverlappingFileLockException e) {
					lock = null; // held in this process
				}
				if (lock == null) {
					int type = 0;
					long when = 0;
					if (raf.length() >= 12) {
						type = raf.readInt();
						when = raf.readLong();
					}
					return new OnlyLockResult(false, when, type);
				}
				lock.release();
			} finally {
				raf.close();
			}
			other.delete();
		} catch (IOException e) {
			// gone or unreadable: not a live lock
		}
		return null;
	}

	public void release() {
		try {
			lock.release();
			raf.close();
		} catch (IOException e) {
			// closing releases what is left
		}
		file.delete();
	}
}
