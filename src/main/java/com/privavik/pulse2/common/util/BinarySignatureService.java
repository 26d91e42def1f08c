package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signature of an artifact file, as compared with its pulse.artifact.checksum property: the
 * SHA-256 digest of its bytes in lower-case hex.
 */
public class BinarySignatureService {

	public static String calculateSignatureForFile(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
		} finally {
			in.close();
		}
		StringBuilder result = new StringBuilder();
		for (byte b : digest.digest())
			result.append(String.format("%02x", b)); //$NON-NLS-1$
		return result.toString();
	}
}
