package com.privavik.pulse2.client.common.download;

import java.text.DecimalFormat;

/**
 * Units of data size, for showing sizes to the user.
 */
public enum StorageUnit {
	BYTE("B", 1L), //$NON-NLS-1$
	KILOBYTE("KB", 1L << 10), //$NON-NLS-1$
	MEGABYTE("MB", 1L << 20), //$NON-NLS-1$
	GIGABYTE("GB", 1L << 30), //$NON-NLS-1$
	TERABYTE("TB", 1L << 40); //$NON-NLS-1$

	private final String symbol;
	private final long divider;

	StorageUnit(String symbol, long divider) {
		this.symbol = symbol;
		this.divider = divider;
	}

	/**
	 * @return the largest unit of which the size holds at least one
	 */
	public static StorageUnit of(long size) {
		StorageUnit result = BYTE;
		for (StorageUnit unit : values()) {
			if (Math.abs(size) >= unit.divider)
				result = unit;
		}
		return result;
	}

	/**
	 * @return the size in this unit with at most one decimal, such as "1.5 MB"
	 */
	public String format(long size) {
		return new DecimalFormat("#,##0.#").format((double) size / divider) + " " + symbol; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
