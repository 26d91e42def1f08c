/*
 * Carries a native error code with a message; getMessage appends the code, so "Open failed" with
 * code 5 reads "Open failed [error code: 5]".
 */
package com.privavik.pulse.client.common.fileutil;

public class WindowsNativeException extends Exception {

	private static final long serialVersionUID = -3368035692730173570L;
	private final String message;
	private final int errorCode;
	
	public WindowsNativeException(String message, int errorCode) {
		this.message = message;
		this.errorCode = errorCode;
	}
	
	@Override
	public String getMessage() {
		return message + " [error code: " + getErrorCode() + "]";
	}

	public int getErrorCode() {
		return errorCode;
	}

}
