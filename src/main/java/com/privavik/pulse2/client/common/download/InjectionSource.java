package com.privavik.pulse2.client.common.download;

import java.io.InputStream;
import java.net.URI;

/*
 *  Represents data that is being injected instead of a normal download.
 *  If source is null, injection is for file not found. Otherwise, the
 *  inputstream carries the replacement data, length gives the size and
 *  every injection needs a valid lastModified as well, even if the
 *  response does not use it.
 */
public class InjectionSource {

	public static InjectionSource newFileNotFound(URI url) {
		// Not-found is marked by the null stream alone. The -1 length and 0 lastModified only fill
		// the fields.
		return new InjectionSource(url, null, -1, 0);
	}

	/*
	 * Creates a new replacement instance.
	 * @param u the URI that gets replaced
	 * @param src the stream with replacement data
	 * @param length the length of the file
	 * @param lastModified the appropriate lastModified value
	 * @return a new InjectionSource
	 */
	public static InjectionSource newReplacementFile(URI u, InputStream src, long length, long lastModified) {
		// The stream is held as given; this class never reads or closes it.
		return new InjectionSource(u, src, length, lastModified);
	}

	private final InputStream src;

	private final long length;

	private final URI uri;

	private final long lastModified;

	public URI getURI() {
		return uri;
	}

	public InputStream getInputStream() {
		return src;
	}

	public long length() {
		return length;
	}

	public long lastModified() {
		return lastModified;
	}

	/**
	 * A lastModified at or below zero is stored as 0; for example, -5 becomes 0.
	 */
	private InjectionSource(URI uri, InputStream src, long length, long lastModified) {
		this.uri = uri;
		this.src = src;
		this.length = length;
		// fix and store value
		this.lastModified = lastModified > 0 ? lastModified : 0;
	}

	/**
	 * Depends only on the stream, so a replacement of length 0 still counts as found.
	 */
	public boolean isFileNotFound() {
		if (this.src == null) {
			return true;
		} else {
			return false;
		}
	}
}
