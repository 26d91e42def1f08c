package com.privavik.pulse2.common.util;

public class StringUtil {

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
