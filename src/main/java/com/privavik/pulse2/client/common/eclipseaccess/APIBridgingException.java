/*
 * Unchecked exception for reflective bridging failures. When it is built from an IStatus,
 * getMessage renders the whole status tree in place of the plain message.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;

public class APIBridgingException extends RuntimeException {
	private static final long serialVersionUID = 4583890536153123150L;
	
	private IStatus status;

	public APIBridgingException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public APIBridgingException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}
	
	public IStatus getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		if (status == null)
			return super.getMessage();
		
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		fillMessage(status, printer);
		return writer.toString();
	}

	/**
	 * Walks the status tree depth-first, printing each message, then its exception's stack trace,
	 * then its children recursively.
	 */
	private void fillMessage(IStatus status, PrintWriter writer) {
		writer.println(status.getMessage());
		if (status.getException() != null) {
			status.getException().printStackTrace(writer);
		}
		if (status.getChildren() != null) {
			writer.print("Child status: ");
			for (IStatus statusChild: status.getChildren()) {
				fillMessage(statusChild, writer);
			}
		}
	}
}
