/*
 * Serves p2 metadata repositories from the offline bundle rather than the network. load tries a
 * simple repository first, content.jar before content.xml, then a composite one,
 * compositeContent.jar before compositeContent.xml, and returns null when the bundle has none of
 * them. Each path asks the bundle service singleton whether it has available content for the
 * location, opens that content, parses it with p2's readers under the requested location and
 * closes the stream. I/O failures become ProvisionException, and create always returns null.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.internal.p2.metadata.repository.URLMetadataRepository;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryIO;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.spi.MetadataRepositoryFactory;

public class OfflineMetadataRepositoryFactory extends MetadataRepositoryFactory {
	private final static String JAR_EXTENSION= ".jar"; //$NON-NLS-1$
	private final static String XML_EXTENSION= ".xml"; //$NON-NLS-1$

	public IMetadataRepository create(URI location, String name, String type, Map<String, String> properties) throws ProvisionException {
		// This factory only loads; creating a repository always yields null.
		return null;
	}

	@Override
	public IMetadataRepository load(URI location, int flags, IProgressMonitor monitor) throws ProvisionException {
		// The flags and monitor are ignored. Because the simple form is tried first, a location
		// that holds both kinds loads as a simple repository.
		IMetadataRepository result;
		result = loadMetadataRepository(location);
		if (result != null)
			return result;
		
		result = loadCompositeRepository(location);
		return result;
	}
	
	/**
	 * Returns null when the bundle has neither file, so load falls through to the composite form.
	 */
	private IMetadataRepository loadMetadataRepository(URI location) throws ProvisionException {
		URI jarLocation = URLMetadataRepository.getActualLocation(location, JAR_EXTENSION);
		URI xmlLocation = URLMetadataRepository.getActualLocation(location, XML_EXTENSION);
		
		OfflineInstallerBundleService service = OfflineInstallerBundleService.getInstance();
		
		try {
			InputStream inputStream = null;
			// The jar form wins when both exist.
			if( service.hasContentForURI( jarLocation ) ) {
				InputStream baseStream = new BufferedInputStream( service.openStream( jarLocation ) );
				// locate content.xml within jar
				ZipInputStream jarStream = new ZipInputStream( baseStream );
				ZipEntry entry;
				try {
					// Stops at the first entry named exactly content.xml, leaving the zip stream
					// positioned on it so later reads return only that entry's bytes.
					while ((entry = jarStream.getNextEntry()) != null && !entry.getName().equals("content.xml")) { //$NON-NLS-1$
						// NOP - scanning for content.xml
					}
					
					if( entry == null ) {
						throw new ProvisionException( "Could not find content.xml for " + location ); //$NON-NLS-1$
					}
				} catch (IOException | ProvisionException e) {
					// The stream is closed here because it will not reach the finally block below.
					jarStream.close();
					throw e;
				}
				
				inputStream = jarStream;
			} else if( service.hasContentForURI( xmlLocation ) ) {
				inputStream = new BufferedInputStream( service.openStream( xmlLocation ) );
			} else {
				// nothing to load
				return null;
			}
			
			try {
				MetadataRepositoryIO io = new MetadataRepositoryIO( P2Provider.getAgent() );
					try {
						// The location is converted to a URL for the reader, and both repository
						// kinds are then initialised with the original URI.
						IMetadataRepository result = io.read(URIUtil.toURL(location), inputStream, new NullProgressMonitor());
						
						if (result instanceof LocalMetadataRepository)
							((LocalMetadataRepository) result).initializeAfterLoad(location);
						if (result instanceof URLMetadataRepository)
							((URLMetadataRepository) result).initializeAfterLoad(location);
						return result;
					} catch (ProvisionException pe) {
						throw pe;
					}
				} finally {
				// Closes the jar or xml stream on every path, success or failure.
				inputStream.close();
			}
		} catch (IOException e) {
			throw new ProvisionException("Unable to process offline content for metadata repository at " //$NON-NLS-1$
					+ URIUtil.toUnencodedString(location), e);
		}
	}
	
	/**
	 * Same shape as loadMetadataRepository, but for the compositeContent files, which are parsed
	 * as a compositeMetadataRepository state.
	 */
	private IMetadataRepository loadCompositeRepository(URI location) throws ProvisionException {
		URI jarLocation = getCompositeActualLocation(location, JAR_EXTENSION);
		URI xmlLocation = getCompositeActualLocation(location, XML_EXTENSION);
		
		OfflineInstallerBundleService service = OfflineInstallerBundleService.getInstance();
		
		try {
			InputStream inputStream = null;
			if( service.hasContentForURI( jarLocation ) ) {
				// Unlike the simple form, the name of the entry is not checked.
				ZipInputStream jarStream = new ZipInputStream( new BufferedInputStream( service.openStream( jarLocation ) ) );
				jarStream.getNextEntry(); // the first entry holds the repository XML
				inputStream = jarStream;
			} else if( service.hasContentForURI( xmlLocation ) ) {
				inputStream = new BufferedInputStream( service.openStream( xmlLocation ) );
			} else {
				// nothing to load
				return null;
			}
			
			try {
				CompositeRepositoryIO io = new CompositeRepositoryIO();
				CompositeRepositoryState state;
				try {
					state = io.read(URIUtil.toURL(location), inputStream, "compositeMetadataRepository", new NullProgressMonitor()); //$NON-NLS-1$
					// A state that names no location takes the requested one.
					if (state.getLocation() == null)
						state.setLocation(location);
					// The composite is built through the accessor with the metadata repository
					// manager service.
					return P2Accessor.CompositeMetadataRepository_new(P2Provider.service(IMetadataRepositoryManager.class), state, new NullProgressMonitor());
				} catch (IOException e) {
					throw new ProvisionException("Unable to process offline content for metadata repository at " //$NON-NLS-1$
							+ URIUtil.toUnencodedString(location), e);
				}
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			throw new ProvisionException("Unable to process offline content for metadata repository at " //$NON-NLS-1$
					+ URIUtil.toUnencodedString(location), e);
		}
	}

	public static URI getCompositeActualLocation(URI location, String ext) {
		// Appends compositeContent plus the extension as a new path segment, defaulting to .xml
		// when none is given: a location ending /site with .jar becomes one ending
		// /site/compositeContent.jar.
		if (ext == null)
			ext = XML_EXTENSION;
		return URIUtil.append(location, "compositeContent" + ext); //$NON-NLS-1$
	}
	
}
