/*
 * Helpers that build small p2 test data. Artifact keys and installable units are all at version
 * 1.0.0. Simple metadata and artifact repositories are created on disk through the agent's
 * repository managers from P2Provider, so P2Provider must be initialized first. Artifact bytes are
 * deterministic, and folders are deleted recursively.
 */
package com.privavik.pulse2.client.common.host;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

/**
 * Small p2 repositories on disk, made through the agent's managers. Artifacts are binary files
 * (classifier "binary") whose descriptors carry download.size and pulse.artifact.checksum.
 */
public final class TestRepositories {

	private TestRepositories() {
	}

	public static IArtifactKey key(String id) {
		// Keys compare by classifier, id and version, so two calls with the same id give equal
		// keys, usable as map keys.
		return new org.eclipse.equinox.internal.p2.metadata.ArtifactKey("binary", id, Version.create("1.0.0"));
	}

	/**
	 * An IU of the OSGi (Eclipse) touchpoint whose artifacts are the given keys.
	 */
	public static IInstallableUnit iu(String id, IArtifactKey... artifacts) {
		// Delegates with no install instruction.
		return iu(id, "org.eclipse.equinox.p2.osgi", null, artifacts);
	}

	/**
	 * An IU of the given touchpoint with the given install instruction (or none).
	 */
	public static IInstallableUnit iu(String id, String touchpoint, String install, IArtifactKey... artifacts) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		// With a null instruction no touchpoint data is added at all.
		if (install != null)
			description.addTouchpointData(MetadataFactory.createTouchpointData(
					Collections.singletonMap("install", MetadataFactory.createTouchpointInstruction(install, null))));
		description.setId(id);
		description.setVersion(Version.create("1.0.0"));
		// The keys become the unit's artifact list; with none, the unit has no artifacts.
		description.setArtifacts(artifacts);
		description.setTouchpointType(MetadataFactory.createTouchpointType(touchpoint, Version.create("1.0.0")));
		// Each unit provides only its own id at 1.0.0 and declares no requirements, so each can be
		// installed on its own.
		description.setCapabilities(new org.eclipse.equinox.p2.metadata.IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create("1.0.0")) });
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * The repository is created at the folder's file URI and filled with the given units; zero
	 * units leave it empty.
	 */
	public static IMetadataRepository metadata(File folder, IInstallableUnit... units) throws Exception {
		IMetadataRepositoryManager manager = P2Provider.service(IMetadataRepositoryManager.class);
		IMetadataRepository repository = manager.createRepository(folder.toURI(), "metadata",
				IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Collections.<String, String> emptyMap());
		repository.addInstallableUnits(Arrays.asList(units));
		return repository;
	}

	public static IArtifactRepository artifacts(File folder, Map<IArtifactKey, byte[]> contents) throws Exception {
		return artifacts(folder, contents, Collections.<String, String> emptyMap());
	}

	public static IArtifactRepository artifacts(File folder, Map<IArtifactKey, byte[]> contents,
			Map<String, String> properties) throws Exception {
		IArtifactRepositoryManager manager = P2Provider.service(IArtifactRepositoryManager.class);
		IArtifactRepository repository = manager.createRepository(folder.toURI(), "artifacts",
				IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties);
		for (Map.Entry<IArtifactKey, byte[]> entry : contents.entrySet()) {
			// Each entry becomes one descriptor holding its size and checksum, then its bytes are
			// stored.
			ArtifactDescriptor descriptor = new ArtifactDescriptor(entry.getKey());
			// The size is the byte count; for example, 2001 bytes give "2001".
			descriptor.setProperty(IArtifactDescriptor.DOWNLOAD_SIZE, String.valueOf(entry.getValue().length));
			// The signature service works on files, so the bytes go to a temp file first, which is
			// deleted once the checksum is taken.
			File temp = File.createTempFile("artifact", ".bin");
			Files.write(temp.toPath(), entry.getValue());
			descriptor.setProperty("pulse.artifact.checksum", BinarySignatureService.calculateSignatureForFile(temp));
			temp.delete();
			// Closing the stream finishes storing the artifact, so try-with-resources closes it
			// before the next entry.
			try (OutputStream out = repository.getOutputStream(descriptor)) {
				out.write(entry.getValue());
			}
		}
		return repository;
	}

	/**
	 * Fills byte i with i*31+seed cut to eight bits. For size 3 and seed 97 the bytes are 97, 128
	 * and 159, stored as 97, -128 and -97. Different seeds give different content at equal size.
	 */
	public static byte[] bytes(int size, int seed) {
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++)
			result[i] = (byte) (i * 31 + seed);
		return result;
	}

	/**
	 * Children are deleted before their folder. deleteIfExists makes an already missing file no
	 * error.
	 */
	public static void delete(File file) throws IOException {
		if (file.isDirectory())
			for (File child : file.listFiles())
				delete(child);
		Files.deleteIfExists(file.toPath());
	}
}
