/*
 * Processing step that spools every written byte to a temporary file and, on close, checks that
 * file's signature against the expected checksum. The file is created on the first write, so a
 * step that receives no bytes writes nothing to the destination. Closing sets the status from the
 * check and copies the file onward only when that status is OK; the temporary file is deleted
 * either way.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStep;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

public class ZippedContentVerifier extends ProcessingStep {

	private File inputFile;
	private IArtifactDescriptor descriptor;
    private String checksum;
	private OutputStream tempStream;
	
	public ZippedContentVerifier(IArtifactDescriptor descriptor, String checksum) {
		this.descriptor = descriptor;
		this.checksum = checksum;
	}

	public boolean areRequirementsSatisfied() {
		return true;
	}
	
	public void write(int b) throws IOException {
		getOutputStream().write(b);
	}

	public void write(byte[] bytes, int start, int len) throws IOException {
		getOutputStream().write(bytes, start, len);
	}

	private OutputStream getOutputStream() throws IOException {
		if (tempStream != null)
			return tempStream;
		// The artifact id is the temp file prefix; File.createTempFile rejects prefixes shorter
		// than three characters.
		this.inputFile = File.createTempFile(descriptor.getArtifactKey().getId(), ".zip");
		tempStream = new BufferedOutputStream(new FileOutputStream(this.inputFile));
		return tempStream;
	}

	private void verify() throws IOException {	
		try {
			if (tempStream == null)
				return;
			// The spool must be flushed and closed before its signature is computed.
			tempStream.close();
			IStatus status = verifyContent();
			
			setStatus(status);
			
			if (status.isOK()) {
				InputStream is = new BufferedInputStream(new FileInputStream(this.inputFile));
				try {
					FileUtils.copyStream(is, true, getDestination(), false);
				} finally {
					is.close();
				}
			}
		} finally {		
			// Runs whether the check fails or the copy throws, so no spool file is left behind.
			if (this.inputFile != null)
				this.inputFile.delete();
		}
	}

	/**
	 * Checks the signature of the buffered content against the expected checksum.
	 * 
	 * @return an error status if the signature does not match or cannot be computed
	 * @throws IOException
	 */
	private IStatus verifyContent() throws IOException {
		try {
			String sign = BinarySignatureService.calculateSignatureForFile(inputFile);
			// A null checksum skips the comparison, so any content whose signature can be computed
			// passes.
			if (checksum != null && !sign.equals(checksum)) {
				return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", MessageFormat.format("Signature is invalid for {0}", this.descriptor.toString()));
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common", "Could not validate zip structure of " + this.descriptor, e);
		}
		return Status.OK_STATUS;
	}
	
	@Override
	public void close() throws IOException {
		// Verification and copying run before the superclass closes, so the destination still
		// receives the verified bytes.
		verify();
		super.close();
	}

}
