/*
 * Runs PulseDownloadStrategy against artifact repositories served over HTTP by RepositoryServer,
 * mirroring into a simple file repository created in a temporary folder for each test. A test
 * writes a site with TestRepositories.artifacts and starts one or more servers, which are kept in
 * servers so that stopServers closes them. It builds mirror requests for the keys and starts the
 * strategy with a NullProgressMonitor. The assertions read the returned status, the target
 * repository and each server's request list, whose entries look like host:port/path. The cases
 * cover missing descriptors, pausing, checksum and length mismatches, host-name substitution,
 * mirror choice by recorded performance, and persisting mirror figures.
 */
package com.privavik.pulse2.client.common.download;

import static com.privavik.pulse2.client.common.host.TestRepositories.artifacts;
import static com.privavik.pulse2.client.common.host.TestRepositories.bytes;
import static com.privavik.pulse2.client.common.host.TestRepositories.key;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;
import com.privavik.pulse2.client.common.host.RepositoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(InHost.class)
class PulseDownloadStrategyTest {

	@TempDir
	File folder;

	/**
	 * Each test relies on this list order: servers.get(0) is the first server that test started.
	 */
	private final List<RepositoryServer> servers = new ArrayList<RepositoryServer>();
	private IArtifactRepositoryManager manager;
	/**
	 * Every mirror request writes into this repository; tests check contains and read its artifact
	 * files.
	 */
	private IFileArtifactRepository target;

	@BeforeEach
	void agent() throws Exception {
		// P2Provider is initialized after ClientHome.base() and before the repository manager
		// service is looked up from it.
		ClientHome.base();
		P2Provider.initialize();
		manager = P2Provider.service(IArtifactRepositoryManager.class);
		target = (IFileArtifactRepository) manager.createRepository(new File(folder, "target").toURI(), "target",
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
	}

	@AfterEach
	void stopServers() {
		for (RepositoryServer server : servers)
			server.close();
	}

	private URI serve(File site) throws Exception {
		RepositoryServer server = new RepositoryServer(site);
		servers.add(server);
		return server.uri();
	}

	/**
	 * One mirror request per key, all into target. The context lists only the given site, so
	 * artifacts come from that site or from the mirrors it advertises.
	 */
	private PulseDownloadStrategy strategy(URI site, IArtifactKey... keys) {
		IArtifactRequest[] requests = new IArtifactRequest[keys.length];
		for (int i = 0; i < keys.length; i++)
			requests[i] = manager.createMirrorRequest(keys[i], target, null, null);
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setArtifactRepositories(new URI[] { site });
		PulseDownloadStrategy strategy = new PulseDownloadStrategy(context);
		strategy.add(requests);
		return strategy;
	}

	private IStatus download(URI site, IArtifactKey... keys) {
		return strategy(site, keys).start(new NullProgressMonitor());
	}

	/**
	 * The server is started on the folder before artifacts writes the repository into it, so the
	 * same folder is both served and filled.
	 */
	private URI serveOne(IArtifactKey key, byte[] content) throws Exception {
		File site = new File(folder, "site");
		URI uri = serve(site);
		artifacts(site, Collections.singletonMap(key, content));
		return uri;
	}

	@Test
	void missingArtifactFailsNamingItOrIsDropped() throws Exception {
		IArtifactKey present = key("present"), absent = key("absent");
		URI uri = serveOne(present, bytes(1000, 1));

		// By default a key with no descriptor fails the whole run with ERROR, and the message
		// names the absent key.
		IStatus status = download(uri, present, absent);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains(absent.toString()), status.getMessage());

		PulseDownloadStrategy strategy = strategy(uri, present, absent);
		// With the failure turned off, the absent key is skipped and the present one is still
		// copied.
		strategy.setFailOnMissingDescriptors(false);
		assertTrue(strategy.start(new NullProgressMonitor()).isOK());
		assertTrue(target.contains(present));
		assertFalse(target.contains(absent));
	}

	@Test
	void pausedStrategyHoldsUntilResumedAndWatchersHear() throws Exception {
		IArtifactKey key = key("paused");
		URI uri = serveOne(key, bytes(5000, 3));
		List<String> events = new CopyOnWriteArrayList<String>();
		// remaining[0] starts at -1, so a final 0 shows the listener was told that nothing
		// remains.
		long[] remaining = { -1 };
		PulseDownloadMonitor.setDownloadStateListener(new IPulseDownloadStateListener() {
			public void downloadsStarted() {
				events.add("started");
			}

			public void downloadsStopped() {
				events.add("stopped");
			}
		});
		IDownloadRemainingListener remainingListener = new IDownloadRemainingListener() {
			public void setRemainingSize(long bytes, long time) {
				remaining[0] = bytes;
			}

			public void setNetworkFailuresOccuring(boolean flag) {
			}
		};
		PulseDownloadMonitor.addDownloadRemainingListener(remainingListener);
		try {
			PulseDownloadStrategy strategy = strategy(uri, key);
			// Pausing before start means the worker thread is still alive after 1.5 s, and the
			// server has seen no request for the binary path.
			strategy.pauseWorkers();
			IStatus[] status = new IStatus[1];
			Thread thread = new Thread(() -> status[0] = strategy.start(new NullProgressMonitor()));
			thread.start();
			thread.join(1500);
			assertTrue(thread.isAlive());
			assertFalse(servers.get(0).requests.stream().anyMatch(r -> r.endsWith("/binary/paused_1.0.0")));
			strategy.resumeWorkers();
			thread.join(30000);
			assertTrue(status[0].isOK(), String.valueOf(status[0]));
			// Started and stopped are each reported once for the whole run.
			assertEquals("[started, stopped]", events.toString());
			assertEquals(0, remaining[0]);
		} finally {
			PulseDownloadMonitor.setDownloadStateListener(null);
			PulseDownloadMonitor.removeDownloadRemainingListener(remainingListener);
		}
	}

	@Test
	void pauseResumedDuringConnectStillDownloads() throws Exception {
		IArtifactKey key = key("resumed");
		URI uri = serveOne(key, bytes(5000, 4));
		// With the server's delay at 400, the download is still connecting when the loop sees its
		// request arrive. Pause and resume are then called back to back, and the delay is cleared
		// so the transfer can finish.
		servers.get(0).delay = 400;
		PulseDownloadStrategy strategy = strategy(uri, key);
		IStatus[] status = new IStatus[1];
		Thread thread = new Thread(() -> status[0] = strategy.start(new NullProgressMonitor()));
		thread.start();
		long deadline = System.currentTimeMillis() + 10000;
		while (!servers.get(0).requests.stream().anyMatch(r -> r.endsWith("/binary/resumed_1.0.0"))
				&& System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		strategy.pauseWorkers();
		strategy.resumeWorkers();
		servers.get(0).delay = 0;
		thread.join(30000);
		// status[0] stays null if the join timed out before start returned.
		assertTrue(status[0] != null && status[0].isOK(), String.valueOf(status[0]));
	}

	@Test
	void bundleWhoseBytesDoNotMatchChecksumFails() throws Exception {
		// The repository is written with the descriptor of the "good" jar, then only the file is
		// replaced. The bytes served no longer match what the descriptor records.
		IArtifactKey key = new ArtifactKey("osgi.bundle", "plugin.a", Version.create("1.0.0"));
		File site = new File(folder, "site");
		URI uri = serve(site);
		IFileArtifactRepository repository = (IFileArtifactRepository) artifacts(site,
				Collections.singletonMap(key, jar("good")));
		Files.write(repository.getArtifactFile(key).toPath(), jar("evil"));

		IStatus status = download(uri, key);

		assertFalse(status.isOK());
		assertFalse(target.contains(key));
	}

	@Test
	void remoteFileOfWrongLengthFailsUnlessSiteBypassesOptimization() throws Exception {
		IArtifactKey key = key("longer");
		File site = new File(folder, "site");
		URI uri = serve(site);
		IFileArtifactRepository repository = (IFileArtifactRepository) artifacts(site,
				Collections.singletonMap(key, bytes(10000, 5)));
		// The descriptor still records 10000 bytes while the server delivers 20000.
		Files.write(repository.getArtifactFile(key).toPath(), bytes(20000, 5));

		// Ten attempts in a row each fail and leave nothing in target.
		for (int i = 0; i < 10; i++) {
			assertFalse(download(uri, key).isOK());
			assertFalse(target.contains(key));
		}

		// Naming the site's URI in the bypass property lets the longer file through, and the
		// stored copy has the 20000 bytes that were served.
		System.setProperty("com.privavik.pulse.server.update.sites.bypass.optimization", uri.toString());
		try {
			assertTrue(download(uri, key).isOK());
			assertEquals(20000, target.getArtifactFile(key).length());
		} finally {
			System.clearProperty("com.privavik.pulse.server.update.sites.bypass.optimization");
		}
	}

	@Test
	void workerFetchesByKnownHostNameInsteadOfIp() throws Exception {
		IArtifactKey key = key("named");
		URI uri = serveOne(key, bytes(3000, 7));
		IPHostnameLookup.setHostNameForIP("127.0.0.1", "localhost");
		try {
			assertTrue(download(uri, key).isOK());
		} finally {
			IPHostnameLookup.setHostNameForIP("127.0.0.1", null);
		}
		assertTrue(servers.get(0).requests.contains("localhost:" + uri.getPort() + "/binary/named_1.0.0"),
				servers.get(0).requests.toString());
	}

	/**
	 * Builds a jar with one entry, content.txt, so different strings give different bytes and
	 * different digests.
	 */
	private static byte[] jar(String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("content.txt"));
			jar.write(content.getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/**
	 * The site's own server is flagged missing, so artifacts must come from the mirrors.
	 * mirrors.xml lists them in the order given, and the repository's p2.mirrorsURL property
	 * points at that file.
	 */
	private URI mirrored(File site, Map<IArtifactKey, byte[]> contents, String... mirrors) throws Exception {
		URI uri = serve(site);
		servers.get(servers.size() - 1).missing = true;
		StringBuilder list = new StringBuilder("<mirrors>");
		for (String mirror : mirrors)
			list.append("<mirror url='").append(mirror).append("'/>");
		Files.write(new File(site, "mirrors.xml").toPath(), list.append("</mirrors>").toString().getBytes("UTF-8"));
		artifacts(site, contents, Collections.singletonMap("p2.mirrorsURL", uri + "mirrors.xml"));
		return uri;
	}

	@Test
	void measuredMirrorListedFirstIsNotDropped() throws Exception {
		Map<IArtifactKey, byte[]> contents = new LinkedHashMap<IArtifactKey, byte[]>();
		for (int i = 0; i < 3; i++)
			contents.put(key("ranked" + i), bytes(10000, i));
		File site = new File(folder, "site");
		site.mkdirs();
		URI fast = serve(site), slow = serve(site);
		servers.get(1).missing = true;
		MirrorsPerformanceRegistry.getInstance().getPerformanceForMirror("localhost").updateRate(100000000, 1);
		MirrorsPerformanceRegistry.getInstance().getPerformanceForMirror("127.0.0.1").updateRate(1000, 1000);
		URI uri = mirrored(site, contents, "http://localhost:" + fast.getPort() + "/", slow.toString());

		IStatus status = download(uri, contents.keySet().toArray(new IArtifactKey[0]));

		assertTrue(status.isOK(), status.toString());
		for (IArtifactKey key : contents.keySet())
			assertTrue(servers.get(0).requests.contains("localhost:" + fast.getPort() + "/binary/" + key.getId() + "_1.0.0"));
	}

	@Test
	void mirrorOnLocalDiskServesWithoutAHostRecord() throws Exception {
		IArtifactKey key = key("local");
		File site = new File(folder, "site");
		site.mkdirs();
		// The only mirror is the site folder's file: URI, and the site's server is flagged
		// missing. The bytes therefore come straight from disk, with no host to look up in the
		// registry.
		URI uri = mirrored(site, Collections.singletonMap(key, bytes(4000, 6)), site.toURI().toString());

		IStatus status = download(uri, key);

		assertTrue(status.isOK(), status.toString());
		assertArrayEquals(bytes(4000, 6), Files.readAllBytes(target.getArtifactFile(key).toPath()));
	}

	@Test
	void downloadsArtifactsOfDifferentSizesOverHttp() throws Exception {
		Map<IArtifactKey, byte[]> contents = new LinkedHashMap<IArtifactKey, byte[]>();
		int[] sizes = { 300000, 70000, 12000, 1500, 40 };
		for (int i = 0; i < sizes.length; i++)
			contents.put(key("art" + i), bytes(sizes[i], i));
		File site = new File(folder, "site");
		artifacts(site, contents);
		URI uri = serve(site);

		IStatus status = download(uri, contents.keySet().toArray(new IArtifactKey[0]));

		assertTrue(status.isOK(), status.toString());
		for (Map.Entry<IArtifactKey, byte[]> entry : contents.entrySet())
			assertArrayEquals(entry.getValue(), Files.readAllBytes(target.getArtifactFile(entry.getKey()).toPath()));
		for (IArtifactKey key : contents.keySet())
			assertTrue(servers.get(0).requests.contains("127.0.0.1:" + uri.getPort() + "/binary/" + key.getId() + "_1.0.0"));
	}

	@Test
	void mirrorsStandInForFailingHostsAndTheirFiguresPersist() throws Exception {
		Map<IArtifactKey, byte[]> contents = new LinkedHashMap<IArtifactKey, byte[]>();
		for (int i = 0; i < 4; i++)
			contents.put(key("mirrored" + i), bytes(20000 * (i + 1), i));
		File site = new File(folder, "site");
		site.mkdirs();
		URI good = serve(site), missing = serve(site);
		servers.get(1).missing = true;
		for (String host : new String[] { "127.0.0.2", "localhost" })
			MirrorsPerformanceRegistry.getInstance().getPerformanceForMirror(host).updateRate(100000000, 1);
		URI uri = mirrored(site, contents, "http://127.0.0.2:" + good.getPort() + "/",
				"http://localhost:" + missing.getPort() + "/", good.toString());

		IStatus status = download(uri, contents.keySet().toArray(new IArtifactKey[0]));

		assertTrue(status.isOK(), status.toString());
		for (Map.Entry<IArtifactKey, byte[]> entry : contents.entrySet()) {
			assertArrayEquals(entry.getValue(), Files.readAllBytes(target.getArtifactFile(entry.getKey()).toPath()));
			assertTrue(servers.get(0).requests.contains("127.0.0.1:" + good.getPort() + "/binary/" + entry.getKey().getId() + "_1.0.0"));
		}
		MirrorsPerformanceRegistry saved = new MirrorsPerformanceRegistry(
				new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "mirrors.xml"));
		MirrorPerformance current = MirrorsPerformanceRegistry.getInstance().getPerformanceForMirror("127.0.0.1");
		MirrorPerformance read = saved.getPerformanceForMirror("127.0.0.1");
		assertTrue(read.getNumberOfSuccesses() >= contents.size());
		assertEquals(current.getNumberOfSuccesses(), read.getNumberOfSuccesses());
		assertTrue(read.getRate() > 0);
		assertEquals(Math.round(current.getRate()), Math.round(read.getRate()));
		// the refusing and the missing mirror are recorded as failures, 404s per repository
		assertTrue(saved.getPerformanceForMirror("127.0.0.2").getNumberOfFailures() > 0);
		MirrorPerformance notFound = saved.getPerformanceForMirror("localhost");
		assertTrue(notFound.getNumberOfFailures() > 0);
		assertTrue(notFound.getNumberOfFailuresFor(uri.toString()) > notFound.getNumberOfFailures());
	}
}
