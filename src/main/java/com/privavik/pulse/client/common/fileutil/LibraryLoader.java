package com.privavik.pulse.client.common.fileutil;

import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Searches the host bundle for a native library that is appropriate
 * for the current platform and attempts to load it.
 *
 * To make things as easy as possible for callers, the physical file name
 * of the library is abstracted to a logical one. Thus if the physical file
 * is called "entry_3.dll", it will only need to be referred to as "entry".
 */
public abstract class LibraryLoader {
	/**
	 * Static, so it is shared by every loader and keyed by logical name: a name loaded through one
	 * bundle is skipped for all others.
	 */
	private static final Set<String> loadedLibraries = Collections.synchronizedSet(new HashSet<String>());
    private Bundle bundle;

    /**
     * Constructs a new library loader for a particular host bundle.
     *
     * @param bundle host from which library loading will be performed
     */
    protected LibraryLoader(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Loads a library into the current JVM. A library that was already loaded
     * by a loader is not loaded again.
     *
     * The physical name of the library is calculated from the logical name
     * according to the platform conventions (".dll" on Windows, "lib" prefix and
     * ".so" elsewhere); among matching entries of the bundle, the one with the
     * highest number after the last underscore is chosen.
     * If the standard loading routine fails, this class copies the library to
     * the location returned by getAlternateLocation() and loads it from there.
     *
     * @param libraryName logical name of the library to be loaded
     * @throws UnsatisfiedLinkError if the library could not be loaded even if
     *              the library was copied to the directory
     *              returned by getAlternateLocation()
     *
     */
    public void loadLibrary(String libraryName) {
    	// ensure a library cannot be loaded twice
    	if (loadedLibraries.contains(libraryName)) {
    		return;
    	}
        Logger.getLogger(LibraryLoader.class.getName()).log(Level.INFO, "Preparing to load " + libraryName + " from bundle " + bundle.getSymbolicName());
        // e.g. "fileutil32" becomes "fileutil32*.dll" on Windows; elsewhere "foo" becomes
        // "libfoo*.so".
        String patternName = prepareNameForOS(libraryName, true);
        String concreteName = findLibName(patternName);
        Logger.getLogger(LibraryLoader.class.getName()).log(Level.INFO, "Located concrete library " + concreteName + " from bundle " + bundle.getSymbolicName() + " for pattern " + patternName);
        try {
            systemLoadLibrary(concreteName);
            // Recorded only after success, so a failed name is attempted again on the next call.
            loadedLibraries.add(libraryName);
            Logger.getLogger(LibraryLoader.class.getName()).log(Level.INFO, "Loaded required library " + concreteName + " from bundle " + bundle.getSymbolicName());
        } catch (UnsatisfiedLinkError e) {
            Logger.getLogger(LibraryLoader.class.getName()).log(Level.SEVERE, "Could not load " + concreteName + " from bundle", e);
            try {
                // Receives the concrete name without extension; loadAlternatePath adds the
                // platform suffix again.
                loadAlternatePath(concreteName);
                loadedLibraries.add(libraryName);
                Logger.getLogger(LibraryLoader.class.getName()).log(Level.INFO, "Loaded required library " + concreteName + " from alternate location");
            } catch (UnsatisfiedLinkError e2) {
                Logger.getLogger(LibraryLoader.class.getName()).log(Level.SEVERE, "Could not load " + concreteName + " from alternate location", e2);
                // Rethrows the first error; the alternate-location error is only logged.
                throw e;
            }
        }
    }

    /**
     * Hook method used to load a single library into the current JVM.
     *
     * The implementation of this method will normally be as follows:
     * <pre>
     * System.loadLibrary(libName)
     * </pre>
     *
     * @param libName actual name of the library to be loaded
     * @throws UnsatisfiedLinkError if the library cannot be loaded
     */
    protected abstract void systemLoadLibrary(String libName) throws UnsatisfiedLinkError;

    /**
     * Hook method used to load a specific library into the JVM.
     *
     * The implementation of this method will normally be as follows:
     * <pre>
     * System.load(filePath)
     * </pre>
     *
     * @param filePath location of the library to load
     * @throws UnsatisfiedLinkError if the library cannot be loaded
     */
    protected abstract void systemLoad(String filePath) throws UnsatisfiedLinkError;

    /**
     * Identifies a physical location where a library could be extracted for
     * loading by the JVM. By default this location is located below the
     * general temporary directory for the system.
     *
     * @return path to a directory where libaries could be extracted
     */
    protected File getAlternateLocation() {
        // e.g. <tmpdir>/pulse.i18n/x86_64; one folder per arch keeps same-named 32 and 64-bit
        // copies apart.
        return new File(System.getProperty("java.io.tmpdir"), "pulse.i18n/" + Platform.getOSArch());
    }

    /**
     * Locates the library within the bundle and returns its name without extension.
     *
     * As several versions of the library may exist in the bundle, the entry with the
     * highest number after the last underscore of its name is selected.
     *
     * @param libraryResourceName pattern of the requested resource (such as entry*.dll)
     * @return name of the selected library without its extension
     * @throws UnsatisfiedLinkError if no matching numbered entry exists
     */
    @SuppressWarnings("unchecked")
	private String findLibName(String libraryResourceName) {
        // A false recurse flag means only the bundle root is searched.
        Enumeration<URL> resources = bundle.findEntries("/", libraryResourceName, false);
        if (resources == null || !resources.hasMoreElements()) {
            throw new UnsatisfiedLinkError("Unable to find " + libraryResourceName + " in " + bundle.getSymbolicName());
        }

        // Starting at 0 with a strict greater-than means a suffix must be at least 1 to win, and
        // on ties the first enumerated entry wins. A non-numeric suffix makes parseInt throw
        // NumberFormatException, which is not an UnsatisfiedLinkError and so leaves loadLibrary.
        int maximumIndex = 0;
        String triumphantName = null;
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            String std = url.toString();
            // On Windows the 4-character ".dll" is cut; otherwise ".so" and the file name's "lib"
            // prefix are cut.
            std = Platform.getOS().equals(Platform.OS_WIN32) ? std.substring(0, std.length() - 4)
                                                             : std.substring(0, std.length() - 3).replaceFirst("/lib([^/]*)$", "/$1");
            // Compared as numbers: given fileutil32_2.dll and fileutil32_10.dll, index 10 wins.
            int lastUnderIndex = std.lastIndexOf("_");
            if (lastUnderIndex > 0 && lastUnderIndex + 1 < std.length()) {
                int currentIndex = Integer.parseInt(std.substring(lastUnderIndex + 1));
                if (currentIndex > maximumIndex) {
                    maximumIndex = currentIndex;
                    triumphantName = std;
                }
            }
        }

        if (triumphantName != null) {
            // Keeps only the part after the last '/', e.g. "fileutil32_3", the extensionless form
            // that System.loadLibrary takes.
            int lastSlashIndex = triumphantName.lastIndexOf('/');
            if (lastSlashIndex > -1 && lastSlashIndex + 1 < triumphantName.length()) {
                return triumphantName.substring(lastSlashIndex + 1);
            } else {
                return triumphantName;
            }
        } else {
            throw new UnsatisfiedLinkError("Unable to find " + libraryResourceName + " in " + bundle.getSymbolicName());
        }
    }

    /**
     * Copies the library to an acceptable location on disk and attempts
     * to load it from that scratch directory.
     *
     * @param libraryResourceName name of library to load
     */
    private void loadAlternatePath(String libraryResourceName) {
        // Exact name: "fileutil32_3" becomes "fileutil32_3.dll"; elsewhere "lib" is prefixed
        // unless already present.
        libraryResourceName = prepareNameForOS(libraryResourceName, false);
        @SuppressWarnings("unchecked")
		Enumeration<URL> resources = bundle.findEntries("/", libraryResourceName, false);
        if (resources == null || !resources.hasMoreElements()) {
            throw new UnsatisfiedLinkError("Unable to find " + libraryResourceName + " in " + bundle.getSymbolicName());
        }

        // Only the first matching entry is copied.
        URL dllPath = resources.nextElement();
        File targetDllPath = new File(getAlternateLocation(), libraryResourceName);
        // A mkdirs failure is not checked here; it shows up when the file is opened below.
        targetDllPath.getParentFile().mkdirs();
        FileOutputStream targetDLL = null;
        try {
            targetDLL = new FileOutputStream(targetDllPath);
        } catch (Exception e) {
            // If the file cannot be opened but already holds the bundle's bytes, that existing
            // copy is loaded without rewriting it.
            boolean sameCopy = false;
            try (InputStream sourceDLL = dllPath.openStream()) {
                sameCopy = Arrays.equals(sourceDLL.readAllBytes(), Files.readAllBytes(targetDllPath.toPath()));
            } catch (IOException notReadable) {
            }
            if (!sameCopy) {
                UnsatisfiedLinkError unsatisfiedLinkError = new UnsatisfiedLinkError("Unable to prepare copy of " + libraryResourceName + " to alternate folder at " + targetDllPath);
                unsatisfiedLinkError.initCause(e);
                throw unsatisfiedLinkError;
            }
        }

        if (targetDLL != null) {
            try {
                // Nested finally blocks close the source and then the target even when the copy
                // fails; any failure becomes an UnsatisfiedLinkError carrying the cause.
                try {
                    InputStream sourceDLL = dllPath.openStream();

                    try {
                        StreamServices.copy(sourceDLL, targetDLL);
                    } finally {
                        sourceDLL.close();
                    }
                } finally {
                    targetDLL.close();
                }
            } catch (Exception e) {
                UnsatisfiedLinkError unsatisfiedLinkError = new UnsatisfiedLinkError("Unable to copy " + libraryResourceName + " to alternate folder at " + targetDllPath);
                unsatisfiedLinkError.initCause(e);
                throw unsatisfiedLinkError;
            }
        }

        // System.load needs an absolute path.
        systemLoad(targetDllPath.getAbsolutePath());
    }

    /**
     * Prepares a requested library name for loading on the current platform
     * by adding the appropriate prefix and suffix.
     *
     * @param libraryName logical library name
     * @param asPattern true if the returned filename should be a wildcard pattern used to
     *                  search the bundle; false if the filename is intended as an exact
     *                  file name
     *
     * @return requested library name with appropriate platform name conventions
     */
    private String prepareNameForOS(String libraryName, boolean asPattern) {
        String result;
        if ("win32".equals(Platform.getOS())) {
            result = libraryName + (asPattern ? "*" : "") + ".dll";
        } else {
            if (!libraryName.startsWith("lib")) {
                result = "lib" + libraryName + (asPattern ? "*" : "") + ".so";
            } else {
                result = libraryName + (asPattern ? "*" : "") + ".so";
            }
        }
        return result;
    }

}
