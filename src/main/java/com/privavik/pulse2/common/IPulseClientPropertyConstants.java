/*
 * Declares the string keys of the client's properties. Each key is tagged with PropertyMeta, so
 * code reading the annotations at runtime can tell which keys are localizable and which are
 * prefixes. The three prefix keys end with a dot and stand for every key that starts with them.
 * The other keys name single labels. AllConstantInterfaces lists this interface for that
 * reflection.
 */
package com.privavik.pulse2.common;

import com.privavik.pulse2.common.annotations.PropertyMeta;

/**
 * Property keys of the client. The user-visible labels read by this bundle are localizable.
 */
public interface IPulseClientPropertyConstants {

	/**
	 * Not a full key itself: with prefix set, the flags apply to every key that begins with this
	 * string.
	 */
	@PropertyMeta(localizable = true, prefix = true)
	public static final String LAUNCHER_LABEL_PREFIX = "com.privavik.pulse.launcher."; //$NON-NLS-1$

	@PropertyMeta(localizable = true, prefix = true)
	public static final String PROFILE_LOCK_LABEL_PREFIX = "com.privavik.pulse.client.profile.lock."; //$NON-NLS-1$

	@PropertyMeta(localizable = true, prefix = true)
	public static final String DOWNLOAD_DETAILS_LABEL_PREFIX = "com.privavik.pulse.client.download.details."; //$NON-NLS-1$

	/**
	 * Without prefix the annotation applies only to this exact key string.
	 */
	@PropertyMeta(localizable = true)
	public static final String LARGE_DOWNLOAD_STRATEGY_LABEL = "com.privavik.pulse.client.large.download.strategy"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String MID_SIZED_DOWNLOADS_STRATEGY_LABEL = "com.privavik.pulse.client.mid.sized.downloads.strategy"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String SMALL_DOWNLOADS_STRATEGY_LABEL = "com.privavik.pulse.client.small.downloads.strategy"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String SAMPLE_MIRRORS_STRATEGY_LABEL = "com.privavik.pulse.client.sample.mirrors.strategy"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String SCAN_ALL_MIRRORS_STRATEGY_LABEL = "com.privavik.pulse.client.scan.all.mirrors.strategy"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String WAITING_DUE_TO_FAILURES_LABEL = "com.privavik.pulse.client.waiting.due.to.failures"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String FINISHED_TRANSFERS_LABEL = "com.privavik.pulse.client.finished.transfers"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String INITIALIZING_TRANSFERS_LABEL = "com.privavik.pulse.client.initializing.transfers"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String TRANSFER_FROM_INSTALLER_LABEL = "com.privavik.pulse.client.transfer.from.installer"; //$NON-NLS-1$

	@PropertyMeta(localizable = true)
	public static final String FROM_INSTALLER_DISTRIBUTION_LABEL = "com.privavik.pulse.client.from.installer.distribution"; //$NON-NLS-1$

	/**
	 * The string, not the constant's name, is the key that is looked up, and its wording differs
	 * from the name.
	 */
	@PropertyMeta(localizable = true)
	public static final String WAITING_FOR_INSTALLER_TRANSFERS_LABEL = "com.privavik.pulse.client.wating.file.transfers.from.installers"; //$NON-NLS-1$
}
