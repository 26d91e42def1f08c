/*
 * Loads artifact repositories for remote locations from content packed into the offline installer
 * bundle instead of the network. load first looks for a simple repository index, either a
 * compressed one holding an artifacts.xml entry or a plain one. Only if neither is bundled does it
 * try a composite index named compositeArtifacts with a .jar or .xml extension. Local locations,
 * and remote ones with no bundled index, yield null, and create never builds a repository.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactRepositoryFactory;

public class OfflineArtifactRepositoryFactory extends ArtifactRepositoryFactory {

	private static final String JAR_EXTENSION = ".jar";
	private static final String XML_EXTENSION = ".xml";

	public OfflineArtifactRepositoryFactory() {
	}

	@Override
	public IArtifactRepository create(URI location, String name, String type,
			Map<String, String> properties) throws ProvisionException {
		return null;
	}

	@Override
	public IArtifactRepository load(URI location, int flags,
			IProgressMonitor monitor) throws ProvisionException {		
		if (!PulseURIUtil.isRemote(location))
			return null;
		// The simple index takes precedence; the composite form is read only when
		// loadArtifactRepository returns null, while a ProvisionException from it propagates
		// without trying the composite form.
		IArtifactRepository artifacts = loadArtifactRepository(location);
		if (artifacts != null)
			return artifacts;
		return loadCompositeRepository(location);
	}
	
	private IArtifactRepository loadArtifactRepository(URI location) throws ProvisionException {
		
		OfflineInstallerBundleService bundle = OfflineInstallerBundleService.getInstance();
		
		try {
			// These are the compressed and plain index locations derived for a simple repository;
			// the compressed one is checked first, so it wins when the bundle has both.
			URI jarLocation = SimpleArtifactRepository.getActualLocation(location, true);
			URI xmlLocation = SimpleArtifactRepository.getActualLocation(location, false);			
			InputStream input = null;
			
			if (bundle.hasContentForURI(jarLocation)) {
				input = new ZipInputStream(new BufferedInputStream(bundle.openStream(jarLocation)));
	            ZipInputStream zis = (ZipInputStream) input;
	            ZipEntry entry;
	            try {
	            	while ((entry = zis.getNextEntry()) != null && !entry.getName().equals("artifacts.xml"));
	            	if (entry == null)
	            		throw new ProvisionException("Could not find artifacts.xml for " + location);
	            } catch (IOException | ProvisionException e) {
	            	// The stream is closed here because the finally that closes input is not yet
	            	// entered from this block.
	            	zis.close();
	            	throw e;
	            }
			} else if (bundle.hasContentForURI(xmlLocation)) {
				input = new BufferedInputStream(bundle.openStream(xmlLocation));				
			} else {
				return null;
			}
			
			try {
				SimpleArtifactRepositoryIO io = new SimpleArtifactRepositoryIO(P2Provider.getAgent());
				SimpleArtifactRepository repository;		
				try {
					repository = (SimpleArtifactRepository) P2Accessor.SimpleArtifactRepositoryIO_read(io, location, input, new NullProgressMonitor(), false);
				} catch (ProvisionException e) {
					throw e;
				}				
				// The parsed repository is bound to the requested location, not to the bundled jar
				// or xml address.
				repository.initializeAfterLoad(location);
				return repository;
			} finally {			
				input.close();
			}
		} catch (IOException e) {
			// Any I/O failure while opening or reading becomes a ProvisionException naming the
			// unencoded location.
			throw new ProvisionException("Unable to process offline content for artifact repository at " + URIUtil.toUnencodedString(location), e);
		}
	}

	private IArtifactRepository loadCompositeRepository(URI location) throws ProvisionException {
		URI jarLocation = getCompositeActualLocation(location, ".jar");
		URI xmlLocation = getCompositeActualLocation(location, ".xml");
		
		OfflineInstallerBundleService bundle = OfflineInstallerBundleService.getInstance();
		InputStream input = null;
		try {
			if (bundle.hasContentForURI(jarLocation)) {
				input = new ZipInputStream(new BufferedInputStream(bundle.openStream(jarLocation)));
	            ZipInputStream zis = (ZipInputStream) input;
	            // position the stream at the first entry of the archive
	            try {
	            	// Only the first entry is opened and its name is not checked, so the composite
	            	// index must be the archive's first entry.
	            	zis.getNextEntry();
	            } catch (IOException e) {
	            	zis.close();
	            	throw e;
	            }
			} else if (bundle.hasContentForURI(xmlLocation)) {
				input = new BufferedInputStream(bundle.openStream(xmlLocation));				
			} else {
				return null;
			}
			
			try {
				CompositeRepositoryIO io = new CompositeRepositoryIO();
				try {
					CompositeRepositoryState repositoryState = io.read(URIUtil.toURL(location), input, "compositeArtifactRepository", new NullProgressMonitor());
					// A state read without its own location takes the requested one, so the
					// composite repository is never built with a null location.
					if (repositoryState.getLocation() == null)
						repositoryState.setLocation(location);
					return P2Accessor.CompositeArtifactRepository_new(P2Provider.service(IArtifactRepositoryManager.class), repositoryState, new NullProgressMonitor());
				} catch (IOException e) {
					throw new ProvisionException("Unable to process offline content for metadata repository at " + URIUtil.toUnencodedString(location), e);
				}			
			} finally {
				input.close();
			}
		} catch (IOException e) {
			throw new ProvisionException("Unable to process offline content for metadata repository at " + URIUtil.toUnencodedString(location), e);
		}
	}

	/**
	 * Appends compositeArtifacts plus the extension to location, defaulting to .xml when extension
	 * is null; for example, extension .jar gives the entry compositeArtifacts.jar under location.
	 */
	public static URI getCompositeActualLocation(URI location, String extension) {
		if (extension == null)
			extension = XML_EXTENSION;
		StringBuilder fileName = new StringBuilder("compositeArtifacts");
        fileName.append(extension);
        return URIUtil.append(location, fileName.toString());		
	}
}
