/*
 * Holds one entry of the offline content model read from an XML element: its URI, whether it is
 * available, and for available entries its length, last-modified time and location, which
 * openStream resolves through the offline installer bundle service.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.core.runtime.URIUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Element;

// part of the model xml
public class OfflineContentEntry {
	public static enum State {
		AVAILABLE,
		FILENOTFOUND
	}
	
	private URI uri;
	private State state;

	// for available
	private long length;
	private long lastModified;
	private String location;

	/**
	 * Reads "uri", falling back to "url"; state is upper-cased so "available" maps to AVAILABLE,
	 * while an unknown state throws IllegalArgumentException and a non-numeric length or
	 * lastModified throws NumberFormatException.
	 */
	OfflineContentEntry(Element entry) {
		try {
			this.uri = URIUtil.fromString(entry.hasAttribute("uri") ? entry.getAttribute("uri") : entry.getAttribute("url"));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Could not create an offline entry: " + entry.getAttribute("url"), e);
		}
		this.state = State.valueOf(entry.getAttribute("state").toUpperCase());
		if (State.AVAILABLE.equals(state)) {
			this.length = Long.parseLong(entry.getAttribute("length"));
			this.lastModified = Long.parseLong(entry.getAttribute("lastModified"));
			this.location = entry.getAttribute("location");
		}
	}
	
	public OfflineContentEntry() {
	}
	
	/**
	 * Entries built from a URI alone start as FILENOTFOUND, so openStream throws until state and
	 * location are set.
	 */
	public OfflineContentEntry(URI uri) {
		this.uri = uri;
		this.state = State.FILENOTFOUND;
	}
		
	public State getState() {
		return state;
	}

	/**
	 * @return location of the entry; <code>null</code> if the state is not AVAILABLE
	 */
	public String getLocation() {
		return location;
	}
	
	public InputStream openStream() throws FileNotFoundException, IOException {
		if (state == State.FILENOTFOUND)
			throw new FileNotFoundException(URIUtil.toUnencodedString(uri));
		return OfflineInstallerBundleService.getInstance().openEntry(location);
	}

	public URI getUri() {
		return uri;
	}
	
	public void setUri(URI uri) {
		this.uri = uri;
	}

	public long getLength() {
		return length;
	}
	
	public void setLength(long length) {
		this.length = length;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public void setState(State state) {
		this.state = state;
	}
}
