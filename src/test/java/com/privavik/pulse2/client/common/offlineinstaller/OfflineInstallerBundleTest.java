/*
 * Builds an offline bundle on disk that maps remote repository URIs, which nothing serves, to
 * local copies. The bundle holds an index.xml, the content.xml and artifacts.xml of two
 * repositories, and the artifact files. Each test reinstalls the singleton
 * OfflineInstallerBundleService with the bundle path in a system property. It then loads
 * repositories or downloads artifacts and checks they come from the bundle. Cases cover a folder
 * and a zip bundle, a composite whose child is bundled, a missing artifact named in the error, a
 * JRE artifact built from java.home, and the index's content and maynstall entries. disable resets
 * everything after each test.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import static com.privavik.pulse2.client.common.host.TestRepositories.artifacts;
import static com.privavik.pulse2.client.common.host.TestRepositories.bytes;
import static com.privavik.pulse2.client.common.host.TestRepositories.iu;
import static com.privavik.pulse2.client.common.host.TestRepositories.key;
import static com.privavik.pulse2.client.common.host.TestRepositories.metadata;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.download.PulseDownloadStrategy;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.host.ClientHome;
import com.privavik.pulse2.client.common.host.InHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

@ExtendWith(InHost.class)
class OfflineInstallerBundleTest {

	/** Nothing listens there: every byte must come from the bundle. */
	private static final URI SITE = URI.create("http://127.0.0.1:1/updates/site/");
	private static final URI OTHER = URI.create("http://127.0.0.1:1/mirror/deep/other/");
	/**
	 * The system property from which the service takes the bundle location; restart sets or clears
	 * it.
	 */
	private static final String PATH = "com.privavik.pulse.client.offline.installer.bundle.path";
	/**
	 * Classifier, id and version of the JRE artifact; bundledJreIsServedFromJavaHome sets them to
	 * the parts of key("jre").
	 */
	private static final String[] JRE = { "com.privavik.pulse.installer.bundle.jre.artifact.classifier",
			"com.privavik.pulse.installer.bundle.jre.artifact.id", "com.privavik.pulse.installer.bundle.jre.artifact.version" };

	@TempDir
	File folder;

	/**
	 * Set to folder/bundle in makeBundle; repository() and content() fill and measure files under
	 * it.
	 */
	private File bundle;
	/**
	 * Insertion order a, b, c, jre keeps repository writes in a fixed order.
	 */
	private final Map<IArtifactKey, byte[]> contents = new LinkedHashMap<IArtifactKey, byte[]>();
	private IMetadataRepositoryManager metadataManager;
	private IArtifactRepositoryManager artifactManager;

	@BeforeEach
	void makeBundle() throws Exception {
		ClientHome.base();
		P2Provider.initialize();
		metadataManager = P2Provider.service(IMetadataRepositoryManager.class);
		artifactManager = P2Provider.service(IArtifactRepositoryManager.class);
		for (String id : new String[] { "a", "b", "c", "jre" })
			contents.put(key(id), bytes(2000 + id.length(), id.charAt(0)));
		bundle = new File(folder, "bundle");
		// Site lists units a and b, and its artifacts.xml lists a and jre; b has no artifact entry
		// there.
		repository("site", Collections.singletonMap(key("a"), contents.get(key("a"))), key("jre"), iu("unit.a", key("a")), iu("unit.b", key("b")));
		repository("other", Collections.singletonMap(key("c"), contents.get(key("c"))), null, iu("unit.c", key("c")));
		// Bundled files are a, b and c but not jre, so jre is listed in site but has no file in
		// the bundle.
		Map<IArtifactKey, byte[]> bundled = new LinkedHashMap<IArtifactKey, byte[]>(contents);
		bundled.remove(key("jre"));
		IFileArtifactRepository all = (IFileArtifactRepository) artifacts(new File(folder, "all"), bundled);
		Files.copy(new File(folder, "all/artifacts.xml").toPath(), new File(bundle, "artifacts.xml").toPath());
		new File(bundle, "artifacts").mkdirs();
		for (IArtifactKey key : bundled.keySet())
			Files.copy(all.getArtifactFile(key).toPath(), new File(bundle, "artifacts/binary_" + key.getId() + "_1.0.0").toPath());
		// Must come after the repository copies, because content() reads each copied file's
		// length. The index has four available entries, one filenotfound entry, and one maynstall
		// entry with four criteria.
		index("<index>" + content(SITE + "content.xml", "site/content.xml") + content(SITE + "artifacts.xml", "site/artifacts.xml")
				+ content("http://127.0.0.1:1/../other/content.xml", "other/content.xml")
				+ content("http://127.0.0.1:1/../other/artifacts.xml", "other/artifacts.xml")
				+ "<content uri='http://127.0.0.1:1/updates/site/p2.index' state='filenotfound'/>"
				+ "<maynstall action='install' location='extra.jar'><matchCriteria>"
				+ "<rootLevelAttribute name='id' value='tool'/><scope scope='user' userId='u1'/>"
				+ "<requiredBinarySignatures><signature value='s1'/><signature value='s2'/></requiredBinarySignatures>"
				+ "<updateSiteMeta name='url' value='http://updates.example/'/></matchCriteria></maynstall></index>");
	}

	private void repository(String name, Map<IArtifactKey, byte[]> files, IArtifactKey extra, IInstallableUnit... units)
			throws Exception {
		// Builds the repository in folder/<name> but copies only its two XML files into
		// bundle/<name>.
		File repository = new File(folder, name);
		metadata(repository, units);
		Map<IArtifactKey, byte[]> listed = new LinkedHashMap<IArtifactKey, byte[]>(files);
		if (extra != null)
			listed.put(extra, contents.get(extra));
		artifacts(repository, listed);
		// Drops the just-created local repositories from the managers; only the copies in the
		// bundle are used afterwards.
		metadataManager.removeRepository(repository.toURI());
		artifactManager.removeRepository(repository.toURI());
		new File(bundle, name).mkdirs();
		for (String file : new String[] { "content.xml", "artifacts.xml" })
			Files.copy(new File(repository, file).toPath(), new File(bundle, name + "/" + file).toPath());
	}

	/**
	 * Entries are marked available with the copied file's length and lastModified 0; location is
	 * relative to the bundle root.
	 */
	private String content(String uri, String location) {
		return "<content uri='" + uri + "' state='available' length='" + new File(bundle, location).length()
				+ "' lastModified='0' location='" + location + "'/>";
	}

	private void index(String xml) throws Exception {
		Files.write(new File(bundle, "index.xml").toPath(), xml.getBytes("UTF-8"));
	}

	/**
	 * Clearing the static instance field makes getInstance build a new service that reads the
	 * property again. A null path clears the property first.
	 */
	private static OfflineInstallerBundleService restart(String path) throws Exception {
		if (path == null)
			System.clearProperty(PATH);
		else
			System.setProperty(PATH, path);
		Field instance = OfflineInstallerBundleService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return OfflineInstallerBundleService.getInstance();
	}

	@AfterEach
	void disable() throws Exception {
		// restart drops the old instance without closing it, so it is closed here first.
		OfflineInstallerBundleService.getInstance().close();
		restart(null);
		for (String property : JRE)
			System.clearProperty(property);
		// The next test's bundle lives in a new temp folder, so the remote URIs are forgotten and
		// loaded afresh.
		for (URI uri : new URI[] { SITE, OTHER }) {
			metadataManager.removeRepository(uri);
			artifactManager.removeRepository(uri);
		}
	}

	private void assertRepositoriesServedFromBundle() throws Exception {
		// Ids go through a TreeSet, so the text does not depend on query order.
		assertEquals("[unit.a, unit.b]", ids(metadataManager.loadRepository(SITE, null).query(QueryUtil.createIUAnyQuery(), null)));
		assertEquals("[unit.c]", ids(metadataManager.loadRepository(OTHER, null).query(QueryUtil.createIUAnyQuery(), null)));
		assertTrue(artifactManager.loadRepository(SITE, null).contains(key("a")));
		assertTrue(artifactManager.loadRepository(OTHER, null).contains(key("c")));
	}

	private static String ids(Iterable<IInstallableUnit> units) {
		Set<String> ids = new TreeSet<String>();
		for (IInstallableUnit unit : units)
			ids.add(unit.getId());
		return ids.toString();
	}

	private File zip() throws Exception {
		File zip = new File(folder, "bundle.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entry names are relative to the bundle root with forward slashes, such as
			// "site/content.xml", matching the folder layout on any OS.
			for (File file : Files.walk(bundle.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
				out.putNextEntry(new ZipEntry(bundle.toPath().relativize(file.toPath()).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		return zip;
	}

	/**
	 * One mirror request per key into target, with SITE and OTHER as the only artifact sources;
	 * the strategy's status is returned.
	 */
	private IStatus download(IFileArtifactRepository target, IArtifactKey... keys) {
		IArtifactRequest[] requests = new IArtifactRequest[keys.length];
		for (int i = 0; i < keys.length; i++)
			requests[i] = artifactManager.createMirrorRequest(keys[i], target, null, null);
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setArtifactRepositories(new URI[] { SITE, OTHER });
		PulseDownloadStrategy strategy = new PulseDownloadStrategy(context);
		strategy.add(requests);
		return strategy.start(new NullProgressMonitor());
	}

	private IFileArtifactRepository target() throws Exception {
		// A local simple repository in folder/target; the cast allows getArtifactFile for checking
		// the bytes.
		return (IFileArtifactRepository) artifactManager.createRepository(new File(folder, "target").toURI(), "target",
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
	}

	@Test
	void folderBundleServesRepositoriesOfRemoteUris() throws Exception {
		assertTrue(restart(bundle.getAbsolutePath()).isEnabled());
		assertRepositoriesServedFromBundle();
	}

	@Test
	void bundledCompositeArtifactRepositoryReachesItsChildren() throws Exception {
		// Not in the index itself; its bundled compositeArtifacts.xml has SITE as its only child.
		URI composite = URI.create("http://127.0.0.1:1/updates/composite/");
		new File(bundle, "composite").mkdirs();
		Files.write(new File(bundle, "composite/compositeArtifacts.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<?compositeArtifactRepository version='1.0.0'?><repository name='all' version='1.0.0'"
				+ " type='org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository'>"
				+ "<properties size='0'/><children size='1'><child location='" + SITE + "'/></children></repository>").getBytes("UTF-8"));
		// The index is replaced, so only the site's artifacts.xml and the composite are offline.
		index("<index>" + content(SITE + "artifacts.xml", "site/artifacts.xml")
				+ content(composite + "compositeArtifacts.xml", "composite/compositeArtifacts.xml") + "</index>");
		restart(bundle.getAbsolutePath());
		try {
			// Holds only if the child SITE is also answered from the bundle.
			assertTrue(artifactManager.loadRepository(composite, null).contains(key("a")));
		} finally {
			// Removed even on failure so the composite does not carry into later tests.
			artifactManager.removeRepository(composite);
		}
	}

	@Test
	void zipBundleServesRepositoriesUntilClosed() throws Exception {
		// Zipped after makeBundle, so the archive holds the full folder layout.
		OfflineInstallerBundleService service = restart(zip().getAbsolutePath());
		assertTrue(service.isEnabled());
		assertRepositoriesServedFromBundle();
		// After close, the same instance reports disabled.
		service.close();
		assertFalse(service.isEnabled());
	}

	@Test
	void downloadTakesArtifactsFromBundleAndNamesMissingOnes() throws Exception {
		restart(bundle.getAbsolutePath());
		IFileArtifactRepository target = target();
		// a comes from site and c from other; both files are in the bundle's artifacts folder.
		IStatus status = download(target, key("a"), key("c"));
		assertTrue(status.isOK(), status.toString());
		for (String id : new String[] { "a", "c" })
			assertArrayEquals(contents.get(key(id)), Files.readAllBytes(target.getArtifactFile(key(id)).toPath()));

		// jre is listed by site but its file is not bundled; the error status names the key's
		// external form.
		IStatus missing = download(target, key("jre"));
		assertFalse(missing.isOK());
		assertTrue(missing.toString().contains(key("jre").toExternalForm()), missing.toString());
	}

	@Test
	void bundledJreIsServedFromJavaHome() throws Exception {
		// Values match classifier, id and version of key("jre").
		String[] values = { "binary", "jre", "1.0.0" };
		for (int i = 0; i < JRE.length; i++)
			System.setProperty(JRE[i], values[i]);
		restart(zip().getAbsolutePath());
		File javaHome = new File(folder, "jre");
		new File(javaHome, "bin").mkdirs();
		Files.write(new File(javaHome, "release").toPath(), "JAVA_VERSION=\"17\"\n".getBytes());
		String realJavaHome = System.getProperty("java.home");
		IFileArtifactRepository target = target();
		IStatus status;
		// java.home is swapped only for the download and restored in finally, so later code sees
		// the real one.
		System.setProperty("java.home", javaHome.getAbsolutePath());
		try {
			status = download(target, key("jre"));
		} finally {
			System.setProperty("java.home", realJavaHome);
		}
		assertTrue(status.isOK(), status.toString());
		try (ZipFile jre = new ZipFile(target.getArtifactFile(key("jre")))) {
			// The release entry at the zip root must hold the exact text written.
			assertEquals("JAVA_VERSION=\"17\"\n", new String(jre.getInputStream(jre.getEntry("release")).readAllBytes()));
		}
	}

	@Test
	void indexListsContentAndMaynstallEntriesWhoseCriteriaMatch() throws Exception {
		OfflineInstallerBundleService service = restart(bundle.getAbsolutePath());
		// Five content entries: the four available ones plus the filenotfound p2.index entry.
		assertEquals(5, service.getOfflineContentToInject().size());
		assertEquals(1, service.getMaynstallContentToInject().size());
		OfflineMaynstallEntry entry = service.getMaynstallContentToInject().get(0);
		assertEquals("install", entry.getAction());
		assertEquals("extra.jar", entry.getLocation());
		// One criterion per child of matchCriteria: id, scope, signatures and update site.
		assertEquals(4, entry.getMatchCriteria().size());
		// Attribute names here differ from the index (type, user_id, updateSite url). The matching
		// unit carries s3 beyond the required s1 and s2.
		Element matching = element("<iu id='tool'><scope type='user' user_id='u1'/><signature value='s1'/>"
				+ "<signature value='s2'/><signature value='s3'/><updateSite url='http://updates.example/'/></iu>");
		// Fails each criterion: wrong id, realm scope with another user, s2 missing, and a
		// different update site.
		Element other = element("<iu id='other'><scope type='realm' user_id='u2'/><signature value='s1'/>"
				+ "<updateSite url='http://elsewhere.example/'/></iu>");
		for (IMaynstallRequestMatchCriterion criterion : entry.getMatchCriteria()) {
			assertTrue(criterion.isMatch(matching), criterion.getClass().getSimpleName());
			assertFalse(criterion.isMatch(other), criterion.getClass().getSimpleName());
		}

		// An unknown state value leaves the restarted service disabled.
		index("<index><content uri='http://127.0.0.1:1/x/content.xml' state='bogus'/></index>");
		assertFalse(restart(bundle.getAbsolutePath()).isEnabled());
	}

	/**
	 * Parses the text and returns its root element for the criteria to test.
	 */
	private static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}
}
