package com.privavik.pulse2.client.common.internal;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.internal.p2.touchpoint.natives.SimpleBackupStore;

/**
 * A backup store that creates its SimpleBackupStore on first use and starts a new one after
 * discard() or restore(), so it stays usable for the next operation on the same profile.
 */
@SuppressWarnings("restriction")
public class AlternateLazyBackupStore implements IBackupStore {

	private final String prefix;
	private SimpleBackupStore delegate;

	public AlternateLazyBackupStore(String prefix) {
		this.prefix = prefix;
	}

	private synchronized SimpleBackupStore delegate() {
		if (delegate == null)
			delegate = new SimpleBackupStore(null, prefix);
		return delegate;
	}

	public boolean backup(File file) throws IOException {
		return delegate().backup(file);
	}

	public boolean backupCopy(File file) throws IOException {
		return delegate().backupCopy(file);
	}

	public boolean backupDirectory(File file) throws IOException {
		return delegate().backupDirectory(file);
	}

	public void backupAll(File file) throws IOException {
		delegate().backupAll(file);
	}

	public void backupCopyAll(File file) throws IOException {
		delegate().backupCopyAll(file);
	}

	public synchronized void discard() {
		if (delegate != null)
			delegate.discard();
		delegate = null;
	}

	public synchronized void restore() throws IOException {
		if (delegate == null)
			return;
		try {
			delegate.restore();
		} finally {
			delegate = null;
		}
	}

	public String getBackupName() {
		return delegate().getBackupName();
	}
}
