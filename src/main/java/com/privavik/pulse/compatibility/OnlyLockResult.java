package com.privavik.pulse.compatibility;

/**
 * Whether a lock is the only one on its install folder and, if not, what the other holds.
 */
public class OnlyLockResult {

	private final boolean ok;
	private final long when;
	private final int lockType;

	OnlyLockResult(boolean ok, long when, int lockType) {
		this.ok = ok;
		this.when = when;
		this.lockType = lockType;
	}

	public boolean isOK() {
		return ok;
	}

	/**
	 * @return when the other lock was taken, in ms; 0 or less when unknown
	 */
	public long getWhen() {
		return when;
	}

	/**
	 * @return the other lock's type: 2 updating, 3 uninstalling, others running
	 */
	public int getLockType() {
		return lockType;
	}
}
