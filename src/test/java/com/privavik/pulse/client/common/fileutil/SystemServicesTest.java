package com.privavik.pulse.client.common.fileutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.host.InHost;

import java.io.File;
import java.nio.file.Files;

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
		assertThrows(IllegalArgumentException.class, () -> DiskServices.calculateDiskspace(new File(folder, "missing")));
	}

	@Test
	void execRunsInFolderAndReportsExitCode() throws Exception {
		IProcessSpawn process = ProcessSpawn.exec(folder, "/bin/sh", "-c", "echo ran > out.txt; exit 3");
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
		assertEquals("ran\n", new String(Files.readAllBytes(new File(folder, "out.txt").toPath())));
		assertThrows(IllegalArgumentException.class, () -> ProcessSpawn.exec(new File(folder, "missing"), "/bin/true"));
	}
}
