/*
 * Locates an offline installer bundle, which is a directory or a zip named by a system property,
 * and reads its index.xml into content and maynstall entries. It then answers p2 lookups and
 * stream opens from that bundle, with one lazily built instance per process holding all the state.
 * The constructor fixes the storage mode and the enabled flag, and every later read goes through
 * openEntry, which dispatches on that mode. Content URIs from the index sit in a map that the
 * lookup methods search, while artifacts.xml is parsed only on the first artifact query. close
 * releases a zip and turns the service off, and setExtraArtifacts also makes isEnabled report
 * false.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OfflineInstallerBundleService {

    /**
     * Storage behind the bundle, fixed once by the constructor; it stays null when no bundle was
     * opened, which getOfflineBundleLocation checks before switching on it.
     */
    private enum BundleMode
    {
        ZIP,
        DIR
    };
    
    /**
     * Suffixes that isMatch accepts after a matched id_version name, built once when the class
     * loads.
     */
    private final static Set<String> ACCEPTABLE_OFFLINE_ENTRY_SUFFIXES = getAcceptableOfflineEntrySuffixes();
    
	/**
	 * Created on the first getInstance call under the class lock and kept for the life of the
	 * process.
	 */
	private static OfflineInstallerBundleService instance = null;
	
	private final Logger logger = Logger.getLogger( OfflineInstallerBundleService.class.getName() );
	
	/**
	 * Set true only once a bundle directory or zip is opened; a failing index.xml parse or close
	 * sets it back to false.
	 */
	private boolean offlineInstallerEnable;
	/**
	 * When true, isEnabled answers false even though a bundle is loaded; content lookups such as
	 * hasContentForURI and openStream do not look at it.
	 */
	private boolean extraArtifacts;
	
	private BundleMode bundleMode;
	private File bundleDirectory;
	/**
	 * Open zip handle used for every read in zip mode; close releases it and sets it to null.
	 */
	private ZipFile bundleZip;
	/**
	 * The zip's file, kept so getOfflineBundleLocation can report it.
	 */
	private File bundleZipPath;
	
	private Document  indexDocument;
	/**
	 * Filled by loadIndexXML in document order and handed out as is by getOfflineContentToInject.
	 */
	private List<OfflineContentEntry> offlineContent = new ArrayList<OfflineContentEntry>();
	private List<OfflineMaynstallEntry> maynstallContent = new ArrayList<OfflineMaynstallEntry>();
	/**
	 * Index of the same entries by URI; if two content elements share a URI, the later one wins
	 * here while both stay in offlineContent.
	 */
	private Map<URI, OfflineContentEntry> offlineContentURIs = new HashMap<URI, OfflineContentEntry>();
	/**
	 * Null until the first artifact query; initArtifacts then builds it once and never rebuilds
	 * it, so a failed artifacts.xml read leaves it empty for good.
	 */
	private Map<IArtifactKey, IArtifactDescriptor> artifacts;
	/**
	 * Set only in zip mode, and only when the classifier property is present.
	 */
	private ArtifactKey bundledJREKey;
	
	
	/**
	 * The constructor does all bundle discovery, so the bundle properties must be set before the
	 * first call; later changes to them have no effect.
	 */
	public static OfflineInstallerBundleService getInstance() {
		synchronized( OfflineInstallerBundleService.class  ) {
			if( instance == null ) {
				instance = new OfflineInstallerBundleService();
			}
		}
		return instance;
	}
	
	
	private OfflineInstallerBundleService()
	{
		// Without this property the service stays disabled and bundleMode stays null.
		String bundlePath = System.getProperty("com.privavik.pulse.client.offline.installer.bundle.path"); //$NON-NLS-1$
		if( bundlePath == null ) {
			// NOP; no bundle indicated
			offlineInstallerEnable = false;
			logger.log(Level.INFO, "No offline content available; using live installation of software");
			return;
		}
		
		// support specifying a relative path
		File localBundle = locatePath(bundlePath);
		// locatePath can return a path that does not exist, which ends up here as a warning and a
		// disabled service.
		if( ! localBundle.exists() ) {
			logger.log(Level.WARNING, "Offline installer bundle specified at " + bundlePath + " but does not exist; offline artifact retrieval disabled"); //$NON-NLS-1$ //$NON-NLS-2$
			offlineInstallerEnable = false;
			return;
		}
		
		if( localBundle.isDirectory() ) {
			// must look like a bundle
			File indexFile = new File(localBundle, "index.xml"); //$NON-NLS-1$
			if( ! indexFile.exists() ) {
				logger.log(Level.WARNING, "Offline installer bundle specified at " + bundlePath + " but does not contain index.xml file; offline artifact retrieval disabled"); //$NON-NLS-1$ //$NON-NLS-2$
				offlineInstallerEnable = false;
				return;
			}
			
			bundleDirectory = localBundle;
			bundleMode = BundleMode.DIR;
			// The flag is set before loadIndexXML because that method clears it again if the index
			// cannot be read.
			offlineInstallerEnable = true;
			loadIndexXML();
			return;
		}
		
		// Anything existing that is not a directory is treated as a zip; one that cannot be opened
		// disables the service.
		try {
			bundleZipPath = localBundle;
		    bundleZip = new ZipFile(localBundle, ZipFile.OPEN_READ);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Offline installer bundle specified at " + bundlePath + " but appears to be a corrupt zip; offline artifact retreival disabled", e); //$NON-NLS-1$ //$NON-NLS-2$
			offlineInstallerEnable = false;
			return;
		}
		
		bundleMode = BundleMode.ZIP;
		offlineInstallerEnable = true;
		loadIndexXML();
		// The JRE key is read after the index even if the index failed, so isBundledJRE can still
		// match on a disabled zip bundle; id and version come from two further properties.
		if (System.getProperty("com.privavik.pulse.installer.bundle.jre.artifact.classifier") != null) { //$NON-NLS-1$
            String classifier = System.getProperty("com.privavik.pulse.installer.bundle.jre.artifact.classifier"); //$NON-NLS-1$
            String id = System.getProperty("com.privavik.pulse.installer.bundle.jre.artifact.id"); //$NON-NLS-1$
            String sVersion = System.getProperty("com.privavik.pulse.installer.bundle.jre.artifact.version"); //$NON-NLS-1$
            this.bundledJREKey = new ArtifactKey(classifier, id,Version.parseVersion(sVersion));
        }
	}
	
    /**
     * Resolves the bundle path in this order: an absolute path as given, then a relative one that
     * exists from the working directory, then one relative to the parent of the OSGi configuration
     * area, and last the unchanged relative path. For example, a configuration area of
     * file:/opt/app/configuration/ gives /opt/app/configuration/ as the URL path, whose parent
     * /opt/app turns bundle.zip into /opt/app/bundle.zip.
     */
    private File locatePath(String bundlePath) {
        File bundleFile = new File(bundlePath);
        if (bundleFile.isAbsolute())
            return bundleFile;

        if (bundleFile.exists())
            return bundleFile.getAbsoluteFile();

        String base = System.getProperty("osgi.configuration.area"); //$NON-NLS-1$
        // A file: URL is reduced to its path; if it does not parse as a URL, only the
        // five-character prefix is cut off.
        if (base.startsWith("file:")) { //$NON-NLS-1$
            try {
                URL url = new URL(base);
                base = url.getPath();
            } catch (MalformedURLException e) {
                // we just drop the leading prefix
                base = base.substring(5); // "file:".length()
            }
        }

        File baseParent = new File(base).getParentFile();
        bundleFile = new File(baseParent, bundlePath);
        if (bundleFile.exists())
            return bundleFile.getAbsoluteFile();

        return new File(bundlePath);
    }
	
	public boolean isEnabled() {
		// Both conditions are needed: a loaded bundle and no extra artifacts requested.
		if( offlineInstallerEnable && !extraArtifacts ) {
			return true;
		} else {
			return false;
		}
	}

	public boolean containExtraArtifacts() {
      return extraArtifacts;
    }
	

	public List<OfflineContentEntry> getOfflineContentToInject() {
		// Returns the service's own list, not a copy.
		return offlineContent;
	}
	
	public List<OfflineMaynstallEntry> getMaynstallContentToInject() {
		return maynstallContent;
	}
	
	/**
	 * Lists the names directly under a bundle-relative location. Directory mode uses File.list,
	 * which gives null for a missing directory. Zip mode adds forward slashes and a trailing slash
	 * to the location, then keeps what follows it in each entry name. For plugins, the entry
	 * plugins/a.jar yields a.jar, while plugins/sub/b.jar and plugins/sub/ are skipped, so
	 * subfolders are not listed; an explicit plugins/ entry yields an empty name.
	 */
	public String[] listFilesAtLocation( String location ) {
		switch( bundleMode ) {
		case DIR:
			return new File( bundleDirectory, location ).list();
		case ZIP:
			String unixLocation = location.replace('\\', '/');
			if (!unixLocation.endsWith("/")) //$NON-NLS-1$
			    unixLocation = unixLocation + '/';
			List<String> entries = new ArrayList<String>();
			Enumeration<? extends ZipEntry> iter = bundleZip.entries();
            // Every entry in the zip is scanned on each call, because zip entries carry no
            // directory tree.
            while (iter.hasMoreElements()) {
                ZipEntry entry = iter.nextElement();
                if (entry.getName().startsWith(unixLocation)) {
                    String entryName = entry.getName().substring(unixLocation.length());
                    if (entryName.indexOf('/') >= 0)
                        continue; // ignore nested levels
                    entries.add(entryName);
                }
            }
            return entries.toArray(new String[entries.size()]);
		}
		return new String[ 0 ];
	}
	
	
	/**
	 * Opens a bundle-relative path for reading, and the caller must close the stream. Zip mode
	 * looks the name up exactly as given, while directory mode resolves it through File. A missing
	 * entry gives FileNotFoundException in either mode.
	 */
	public InputStream openEntry( String entry ) throws FileNotFoundException, IOException {
		switch( bundleMode ) {
		case DIR:
			File entryFile = new File( bundleDirectory, entry );
			if( entryFile.exists() ) {
				return new FileInputStream( entryFile );
			} else {
				throw new FileNotFoundException( entry );
			}
		case ZIP:
			ZipEntry zipEntry = bundleZip.getEntry( entry );
			if( zipEntry != null ) {
				return bundleZip.getInputStream( zipEntry );
			} else {
				throw new FileNotFoundException( entry );
			}
		}
		throw new FileNotFoundException( entry );
	}
	
	
	/**
	 * Parses index.xml and fills the content list, the URI map and the maynstall list.
	 * getElementsByTagName searches the whole tree, so content and maynstall elements are picked
	 * up at any depth. Any exception logs a warning and clears the enabled flag, and entries
	 * created before the failure stay in the lists.
	 */
	private void loadIndexXML()
	{
		try {
			InputStream stream = new BufferedInputStream( openEntry( "index.xml" ) );
			try {
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				// never resolve external entities from the bundle index
				domFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
				domFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
				domFactory.setExpandEntityReferences( false );
				DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
				indexDocument = domBuilder.parse( stream );
			} finally {
				// Closed as soon as the DOM is built; the loops below work only on the parsed
				// document.
				stream.close();
			}
			
			NodeList nodes = indexDocument.getDocumentElement().getElementsByTagName( "content" ); //$NON-NLS-1$
			for( int idx = 0; idx < nodes.getLength(); ++idx ) {
				OfflineContentEntry entry = new OfflineContentEntry( (Element) nodes.item( idx ) );
				offlineContentURIs.put( entry.getUri(), entry );
				offlineContent.add( entry );
			}
			
			nodes = indexDocument.getDocumentElement().getElementsByTagName( "maynstall" ); //$NON-NLS-1$
			for( int idx = 0; idx < nodes.getLength(); ++idx ) {
				OfflineMaynstallEntry entry = new OfflineMaynstallEntry( (Element) nodes.item( idx ) );
				maynstallContent.add( entry );
			}
		} catch (Exception e) {
            logger.log(Level.WARNING, "Offline installer bundle specified appears to have a corrupt index.xml; offline artifact retreival disabled", e); //$NON-NLS-1$
            offlineInstallerEnable = false;
        }
	}
	
	/**
	 * Collects the update site URIs of the content.jar / content.xml entries in the bundle.
	 * 
	 * @return the parent URIs of those entries
	 */
	public Set<URI> getIncludedUpdateSiteURIs(){
	    // Set semantics collapse several content files of the same site into one URI.
	    Set<URI> siteUris = new HashSet<URI>();
	    for (URI uri : this.offlineContentURIs.keySet()) {
            // This is a substring test on the path, so a path that contains either name anywhere
            // qualifies.
            if (uri.getPath().contains("content.jar") || uri.getPath().contains("content.xml")) { //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // Cuts the unencoded URI at its last slash and parses it again, so a URI
                    // ending /site/content.jar becomes one ending /site.
                    siteUris.add(URIUtil.fromString(URIUtil.toUnencodedString(uri).substring(0, URIUtil.toUnencodedString(uri).lastIndexOf("/"))));  //$NON-NLS-1$
                } catch (URISyntaxException e) {
                    this.logger.log(Level.WARNING, "Can not get updateSite from offline bundle", e);
                }
            }
        }
	    
	    return siteUris;
	}
	
	public File getOfflineBundleLocation()
	{
		// Returns null when no bundle was opened.
		if( bundleMode == null )
			return null;
		switch( bundleMode ) {
		case DIR:
			return bundleDirectory;
		case ZIP:
			return bundleZipPath;
		}
		return null;
	}
	
	
	public boolean hasContentForURI( URI uri ) {
		// The scheme checks are prefix matches, so any scheme beginning with jar, file or memory
		// is refused.
		if( uri.getScheme().startsWith( "jar" ) || uri.getScheme().startsWith( "file" ) //$NON-NLS-1$ //$NON-NLS-2$
				|| uri.getScheme().startsWith( "memory" ) ) { //$NON-NLS-1$
			// never for explicit references to jars or files or "memory" URIs.
			return false;
		}
		URI mappedURI = findSourceURI( uri );
		if( mappedURI == null ) {
			return false;
		}
		// findSourceURI only returns keys of the map, so this lookup finds an entry; the answer
		// then depends on that entry's state alone.
		if( offlineContentURIs.get( mappedURI ).getState() == OfflineContentEntry.State.AVAILABLE ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Maps a requested URI onto a key of the content map: the URI itself if present, else the URI
	 * rewritten with growing tails of its path. For /a/b/c/content.jar, which has four segments,
	 * the candidates are content.jar, then c/content.jar, then b/c/content.jar, each passed to
	 * PulseURIUtil.replacePath with a ../ prefix. The shortest tail that hits wins, and null means
	 * no match.
	 */
	public URI findSourceURI( URI uri ) {
		if( offlineContentURIs.keySet().contains( uri ) ) {
			return uri;
		}
		
		IPath path = new Path( uri.getPath() );
		int segmentCount = path.segmentCount();
		for( int idx = 1; idx < segmentCount; ++idx ) {
			IPath candidate = path.removeFirstSegments( segmentCount - idx );
			URI alternateCandidate;
			try {
				alternateCandidate = PulseURIUtil.replacePath( uri, "../" + candidate.toString()); //$NON-NLS-1$
			} catch (URISyntaxException e) {
				// A rewrite that fails ends the search at once instead of trying longer tails.
				return null;
			}
			if( offlineContentURIs.keySet().contains( alternateCandidate ) ) {
				return alternateCandidate;
			}
		}
		
		return null;
	}
	
	
	public void close() {
		// Only zip bundles hold an open handle, so a directory bundle stays enabled after close.
		if( bundleZip != null ) {
			offlineInstallerEnable = false;  // disable while shutting down
			try {
				bundleZip.close();
			} catch (IOException e) {
				// NOP
			}
			bundleZip = null;
		}
	}

	
	public boolean hasArtifact(IArtifactKey artifact) {
		// Triggers the one-time read of artifacts.xml before checking the key.
		initArtifacts();
		return artifacts.keySet().contains( artifact );
	}

	public IArtifactDescriptor getArtifactDescriptor(IArtifactKey key) {
		initArtifacts();
		return artifacts.get( key );
	}

	/**
	 * The entry name is built from the key alone, as artifacts/classifier_id_version: classifier
	 * osgi.bundle, id org.foo and version 1.0.0 open artifacts/osgi.bundle_org.foo_1.0.0. The
	 * artifact map is loaded but not consulted here.
	 */
	public InputStream getInputStreamForDescriptor(IArtifactDescriptor desc) throws IOException {
		
		initArtifacts();
		
		IArtifactKey key = desc.getArtifactKey();
		InputStream	input = openEntry( "artifacts/" + key.getClassifier() + "_" 
											+ key.getId() + "_" 
											+ key.getVersion().toString() );
		return input;
	}

	/**
	 * Runs once. It reads artifacts.xml with p2's simple artifact repository reader under a fixed
	 * repository URI and indexes every descriptor by its key, so a later descriptor replaces an
	 * earlier one with the same key. On any exception it only logs, leaving the map partly or
	 * wholly empty and the enabled flag unchanged.
	 */
	private void initArtifacts() {
		if( artifacts == null ) {
			artifacts = new HashMap<IArtifactKey, IArtifactDescriptor>();
			
			try {
				InputStream input = new BufferedInputStream( openEntry( "artifacts.xml" ) );
				SimpleArtifactRepositoryIO repoIo = new SimpleArtifactRepositoryIO( P2Provider.getAgent() );
				SimpleArtifactRepository repo = (SimpleArtifactRepository) P2Accessor.SimpleArtifactRepositoryIO_read( repoIo, new URI("http://offline-bundle.example"), input, new NullProgressMonitor(), false);
				
				for( IArtifactDescriptor dsc : repo.getDescriptors() ) {
					artifacts.put(dsc.getArtifactKey(), dsc);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Offline installer bundle specified appears to have a corrupt artifacts.xml; offline artifact retreival disabled", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Unlike hasContentForURI, this checks neither the scheme nor the entry state; a URI that maps
	 * to nothing finds no entry and raises FileNotFoundException.
	 */
	public InputStream openStream(URI uri)
			throws FileNotFoundException, IOException {
		URI mappedURI = findSourceURI( uri );
		OfflineContentEntry entry = offlineContentURIs.get( mappedURI );
		if( entry != null ) {
			return entry.openStream();
		} else {
			throw new FileNotFoundException( URIUtil.toUnencodedString(uri) );
		}
	}

    /**
     * Finds a content entry stored under the plugins, features or binary layout. For classifier
     * osgi.bundle, id org.foo and version 1.0.0, the criteria are /org.foo_1.0.0 and
     * /plugins/org.foo_1.0.0. Any other classifier returns null.
     */
    public OfflineContentEntry getOldStyleArtifact(IArtifactKey artifactKey) {
        String artifactId = artifactKey.getId();
        String artifactVersion = artifactKey.getVersion().toString();
        String searchCriteria = "/" + artifactId + '_' + artifactVersion; //$NON-NLS-1$
        String searchCriteriaWithType = null;
        if ("org.eclipse.update.feature".equals(artifactKey.getClassifier())) //$NON-NLS-1$
            searchCriteriaWithType = "/features" + searchCriteria; //$NON-NLS-1$
        if ("osgi.bundle".equals(artifactKey.getClassifier())) //$NON-NLS-1$
            searchCriteriaWithType = "/plugins" + searchCriteria; //$NON-NLS-1$
        if ("binary".equals(artifactKey.getClassifier())) //$NON-NLS-1$
            searchCriteriaWithType = "/binary" + searchCriteria; //$NON-NLS-1$
        
        if (searchCriteriaWithType == null)
            return null;
        
        URI versionOnlyMatch = null; // possible match for bundles with unknown type 
        // A typed match returns at once. Otherwise the last id-and-version match seen is kept, and
        // HashMap iteration order decides which one that is.
        for (URI contentLocation : this.offlineContentURIs.keySet()) {
            String fragment = contentLocation.getPath();
            if (fragment == null)
                continue;
            if (isMatch(fragment, searchCriteriaWithType)) {
                // exact match matching type, id & version
                return this.offlineContentURIs.get(contentLocation);
            }
            if (isMatch(fragment, searchCriteria)) {
                versionOnlyMatch = contentLocation;
            }
        }
        
        if (versionOnlyMatch != null)
            return this.offlineContentURIs.get(versionOnlyMatch);
        
        return null;
    }
    
    /**
     * Only the first occurrence of the criteria is checked, and the rest of the path must be
     * empty, .zip or .jar. So /site/plugins/org.foo_1.0.0.jar matches /plugins/org.foo_1.0.0, but
     * /site/plugins/org.foo_1.0.0.1.jar leaves .1.jar and does not.
     */
    private boolean isMatch(String fragment, String criteria) {
        int offset = fragment.indexOf(criteria);
        if (offset < 0)
            return false;
        String suffix = fragment.substring(offset + criteria.length());
        if (ACCEPTABLE_OFFLINE_ENTRY_SUFFIXES.contains(suffix))
            return true;
        return false;
    }

    private static Set<String> getAcceptableOfflineEntrySuffixes() {
        Set<String> acceptableOfflineEntrySuffixes = new HashSet<String>();
        acceptableOfflineEntrySuffixes.add(""); //$NON-NLS-1$
        acceptableOfflineEntrySuffixes.add(".zip"); //$NON-NLS-1$
        acceptableOfflineEntrySuffixes.add(".jar"); //$NON-NLS-1$
        return acceptableOfflineEntrySuffixes;
    }

    public Set<IArtifactKey> getAllArtifactKeys() {
		initArtifacts();
		// Returns a copied, read-only snapshot, so later changes to the map do not show in it.
		return Collections.unmodifiableSet( new HashSet<IArtifactKey>( artifacts.keySet() ) );
	}
	
	public void setExtraArtifacts(boolean extraArtifacts) {
      // While true, this turns isEnabled off without touching the loaded content.
      this.extraArtifacts = extraArtifacts;
    }


    public boolean isBundledJRE(IArtifactKey ik) {
        // False whenever no JRE key was configured.
        if (this.bundledJREKey == null)
          return false;
        return this.bundledJREKey.equals(ik);
    }


    public IArtifactKey getBundledJREArtifactKey() {
       return this.bundledJREKey;
    }

}
