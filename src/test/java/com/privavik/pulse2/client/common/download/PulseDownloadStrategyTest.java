package com.privavik.pulse2.client.common.download;

import static com.privavik.pulse2.client.common.host.TestRepositories.artifacts;
import static com.privavik.pulse2.client.common.host.TestRepositories.bytes;
import static com.privavik.pulse2.client.common.host.TestRepositories.key;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;
import com.privavik.pulse2.client.common.host.RepositoryServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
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

	private final List<RepositoryServer> servers = new ArrayList<RepositoryServer>();
	private IArtifactRepositoryManager manager;
	private IFileArtifactRepository target;

	@BeforeEach
	void agent() throws Exception {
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

	private IStatus download(URI site, IArtifactKey... keys) {
		IArtifactRequest[] requests = new IArtifactRequest[keys.length];
		for (int i = 0; i < keys.length; i++)
			requests[i] = manager.createMirrorRequest(keys[i], target, null, null);
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setArtifactRepositories(new URI[] { site });
		PulseDownloadStrategy strategy = new PulseDownloadStrategy(context);
		strategy.add(requests);
		return strategy.start(new NullProgressMonitor());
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
		URI uri = serve(site);
		servers.get(0).missing = true;
		URI good = serve(site);
		URI stopped = serve(site);
		servers.get(2).close();
		Files.write(new File(site, "mirrors.xml").toPath(), ("<mirrors><mirror url='" + stopped + "'/><mirror url='"
				+ good + "'/></mirrors>").getBytes("UTF-8"));
		artifacts(site, contents, Collections.singletonMap("p2.mirrorsURL", uri + "mirrors.xml"));

		IStatus status = download(uri, contents.keySet().toArray(new IArtifactKey[0]));

		assertTrue(status.isOK(), status.toString());
		for (Map.Entry<IArtifactKey, byte[]> entry : contents.entrySet()) {
			assertArrayEquals(entry.getValue(), Files.readAllBytes(target.getArtifactFile(entry.getKey()).toPath()));
			assertTrue(servers.get(1).requests.contains("127.0.0.1:" + good.getPort() + "/binary/" + entry.getKey().getId() + "_1.0.0"));
		}
		File saved = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "mirrors.xml");
		MirrorPerformance current = MirrorsPerformanceRegistry.getInstance().getPerformanceForMirror("127.0.0.1");
		MirrorPerformance read = new MirrorsPerformanceRegistry(saved).getPerformanceForMirror("127.0.0.1");
		assertTrue(read.getNumberOfSuccesses() >= contents.size());
		assertEquals(current.getNumberOfSuccesses(), read.getNumberOfSuccesses());
		assertTrue(read.getRate() > 0);
		assertEquals(Math.round(current.getRate()), Math.round(read.getRate()));
	}
}
