/*
 * Checks four host-side helpers: disk space of a folder, process launch in a working folder,
 * native library loading through overridable hooks, and MAC address parsing from command output.
 * Each case runs against a fresh temporary folder or a literal string.
 */
package com.privavik.pulse.client.common.fileutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.host.InHost;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(InHost.class)
class SystemServicesTest {

	@TempDir
	File folder;

	@Test
	void diskspaceOfFolder() {
		IDiskspace space = DiskServices.calculateDiskspace(folder);
		assertEquals(folder, space.getPath());
		assertEquals(folder.getTotalSpace(), space.getTotalBytes());
		assertTrue(space.getBytesAvailable() > 0 && space.getBytesAvailable() <= space.getTotalBytes());
		// A folder that does not exist is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DiskServices.calculateDiskspace(new File(folder, "missing")));
	}

	@Test
	void execRunsInFolderAndReportsExitCode() throws Exception {
		IProcessSpawn process = ProcessSpawn.exec(folder, "/bin/sh", "-c", "echo ran > out.txt; exit 3");
		// exitValue throws IllegalThreadStateException while the shell still runs, so the loop
		// polls every 20 ms for up to 10 seconds. If the deadline passes, exit stays null and the
		// assertion below fails.
		long deadline = System.currentTimeMillis() + 10000;
		Integer exit = null;
		while (exit == null && System.currentTimeMillis() < deadline) {
			try {
				exit = process.exitValue();
			} catch (IllegalThreadStateException running) {
				Thread.sleep(20);
			}
		}
		assertEquals(Integer.valueOf(3), exit);
		// The shell writes out.txt by a relative name, so the file turns up in the temporary
		// folder only if exec used that folder as the working directory.
		assertEquals("ran\n", new String(Files.readAllBytes(new File(folder, "out.txt").toPath())));
		assertThrows(IllegalArgumentException.class, () -> ProcessSpawn.exec(new File(folder, "missing"), "/bin/true"));
	}

	@Test
	void libraryIsLoadedByItsPlainNameFromTheBundle() {
		List<String> loaded = new ArrayList<String>();
		// The anonymous subclass replaces both load hooks with recorders, so no native code runs.
		// The expected list shows that exactly one hook was called, with the name pulsetest_1.
		new LibraryLoader(ClientCommonActivator.getDefault().getBundle()) {
			protected void systemLoadLibrary(String libName) {
				loaded.add(libName);
			}

			protected void systemLoad(String filePath) {
				loaded.add(filePath);
			}
		}.loadLibrary("pulsetest");
		assertEquals("[pulsetest_1]", loaded.toString());
	}

	@Test
	void macAddressIsReadFromEtherLineOrColonGroups() {
		assertEquals("001a2b3c4d5e", MACAddressParser.parse("ETHER 0x001a2b3c4d5e"));
		assertEquals("001a2b3c4d5e", MACAddressParser.parse("ETHER 0x001a2b3c4d5e\nnext line"));
		// An ETHER line with nothing after 0x yields null. The case above shows that text on the
		// following line is not taken into the address.
		assertNull(MACAddressParser.parse("ETHER 0x next"));
		// Dash-separated groups come back joined by colons, with their case kept.
		assertEquals("00:1A:2B:3C:4D:5E", MACAddressParser.parse("Physical Address 00-1A-2B-3C-4D-5E\n"));
	}
}
