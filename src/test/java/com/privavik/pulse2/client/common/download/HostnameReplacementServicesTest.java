/*
 * Checks that a configured host name is swapped in string, URL and URI forms, while port, path,
 * query, user info and percent escapes stay as they were. After each test the mapping is reset to
 * null, so the static table does not carry over.
 */
package com.privavik.pulse2.client.common.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privavik.pulse2.client.common.host.InHost;

import java.net.URI;
import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InHost.class)
class HostnameReplacementServicesTest {

	@AfterEach
	void clear() {
		HostnameReplacementServices.setHostnamesToReplace(null);
	}

	@Test
	void replacesConfiguredHostsOnly() throws Exception {
		HostnameReplacementServices.setHostnamesToReplace(Collections.singletonMap("updates.example", "127.0.0.1"));
		assertEquals("http://127.0.0.1:8080/site/a.jar?x=1",
				HostnameReplacementServices.replaceHostnameIfNeeded("http://updates.example:8080/site/a.jar?x=1"));
		assertEquals(new URL("http://127.0.0.1/site/"),
				HostnameReplacementServices.replaceHostnameIfNeeded(new URL("http://updates.example/site/")));
		// The escaped %20 and the user part survive the swap, so the URI is rebuilt without
		// decoding its path.
		assertEquals(URI.create("https://user@127.0.0.1:8443/p%20q/"),
				HostnameReplacementServices.replaceHostnameIfNeeded(URI.create("https://user@updates.example:8443/p%20q/")));
		assertEquals("127.0.0.1", HostnameReplacementServices.getReplacedHostname(new URL("http://updates.example/")));
		// A host absent from the map has no replacement, so the call returns null.
		assertNull(HostnameReplacementServices.getReplacedHostname(new URL("http://other.example/")));
		assertEquals("http://other.example/", HostnameReplacementServices.replaceHostnameIfNeeded("http://other.example/"));
		// A string that does not parse as a URL is returned as it was, without an error.
		assertEquals("not a url", HostnameReplacementServices.replaceHostnameIfNeeded("not a url"));
	}
}
