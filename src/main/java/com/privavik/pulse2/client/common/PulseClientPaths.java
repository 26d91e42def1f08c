package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.common.internal.EnvironmentValues;
import com.privavik.pulse2.common.IPulseClientPropertyConstants;
import com.privavik.pulse2.common.util.OSServices;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

/**
 * Utility class used to retrieve information about the various paths that will
 * be relevant to the Pulse client cache and profile management. Not valid
 * before initialize(IBaseDirectoryCallbackUI).
 */
public class PulseClientPaths implements IPulseClientPropertyConstants
{
    /**
     * System property names this class consults for path overrides, kept in alphabetical order.
     */
    public static final String[] CLIENT_PATH_PROPERTIES = {
            "com.privavik.pulse.client.base.dirname.override",
            "com.privavik.pulse.client.basedir.location.override",
            "com.privavik.pulse.client.common.dirname.override",
            "com.privavik.pulse.client.explorer.dirname.override",
            "com.privavik.pulse.client.legacy.check.skip", 
            "com.privavik.pulse.client.locator.file.override",
            "com.privavik.pulse.client.locator.home.override",
            "com.privavik.pulse.client.oslevel.overrides.filename.override",
            "com.privavik.pulse.client.profiles.dirname.override",
            "com.privavik.pulse.client.profiles.location.override",
            "com.privavik.pulse.client.properties.filename.override",
            "com.privavik.pulse.client.sharedcache.location"
    };

    static final String SYSPROP_USER_HOME = "user.home";

    static final String SYSPROP_OS_NAME = "os.name";

    // defaults beyond this point
    public static final String DEFAULT_CLIENT_LOCATOR_FILE = ".pulse2.locator";
    /**
     * Read once when the class loads; later changes to user.home do not move the default locator
     * home.
     */
    public static final String DEFAULT_CLIENT_LOCATOR_HOME = System
            .getProperty(SYSPROP_USER_HOME);
    public static final String DEFAULT_CLIENT_BASE_DIRNAME = "Privavik";
    public static final String DEFAULT_CLIENT_COMMMON_DIRNAME = "Common";
    public static final String DEFAULT_CLIENT_EXPLORER_DIRNAME = "Pulse Explorer";
    public static final String DEFAULT_CLIENT_EXPLORER_DIRNAME_LEGACY = "Explorer";
    public static final String DEFAULT_CLIENT_PROFILES_DIRNAME = "Profiles";
    public static final String DEFAULT_CLIENT_PROFILES_DIRNAME_LEGACY = "Software";
    public static final String DEFAULT_CLIENT_OSLEVEL_OVERRIDES_FILENAME = "pulse2.conf";

    // Used for base directory determination on Windows operating systems
    private static final String ENVVAR_WINDOWS_HOME = "WINDIR";
    private static final String ENVVAR_APPLICATION_DATA = "APPDATA";
    private static final String ENVVAR_PROGRAM_FILES = "PROGRAMFILES";
    private static final String ENVVAR_PROGRAM_FILES_X86 = "PROGRAMFILES(X86)";
    private static final String ENVVAR_PROGRAM_FILES_W6432 = "PROGRAMW6432";
    private static final String ENVVAR_PROGRAM_DATA = "PROGRAMDATA";
    private static final String ENVVAR_COMMON_PROGRAM_FILES = "COMMONPROGRAMFILES";
    private static final String ENVVAR_COMMON_PROGRAM_FILES_X86 = "COMMONPROGRAMFILES(X86)";
    private static final String ENVVAR_COMMON_PROGRAM_FILES_W6432 = "COMMONPROGRAMW6432";
    
    
    static final String LEGACY_LOCATOR_FILE = ".pulse.launcher.properties";
    static final String LEGACY_AGENT_DIR = "agent.dir";
    static final String LEGACY_INSTALL_DIR = "install.dir";

    private static PulseClientPaths instance = null;

    private static boolean initializing = false;

    /**
     * Entries must be lower case, use forward slashes, carry no drive letter and have no trailing
     * slash, because isKnownBadLocation compares against paths normalised that way.
     */
    private static final Set<String> KNOWN_BAD_WINDOWS = 
        new HashSet<String>(Arrays.asList(new String[] { 
                "/",
                "/program files",
                "/program files (x86)",
                "/documents and settings", 
                "/users",
                "/programdata",
                "/windows",
                "/recycler",
                "/system volume information"}));
    
    private static final Set<String> KNOWN_BAD_LINUX = 
        new HashSet<String>(Arrays.asList(new String[] { 
                "/", "/bin", "/boot", "/dev", "/etc", "/lib", "/opt", "/proc", "/sbin", "/tmp", "/var"}));

    private static final Set<String> KNOWN_BAD_MACOSX = 
        new HashSet<String>(Arrays.asList(new String[] { 
                "/", "/library", "/applications", "/users", "/network", "/system", "/volumes", "/bin", "/etc", "/dev", "/usr", "/tmp", "/temp", "/opt", "/var", "/tmp", "/usr/local", "/proc"}));

    private final Logger log = Logger.getLogger("com.privavik.pulse2.client.common");

    private final File baseDirectory;
    /**
     * These fields are not final because determineBaseDirectory may set them in legacy mode before
     * the constructor fills in the defaults.
     */
    private File commonBaseDirectory;
    private File cacheBaseDirectory;
    private File configurationDirectory;
    private File logsDirectory;
    private File launcherBaseDirectory;
    private File profilesBaseDirectory;
    private File sharedCacheDirectory;

    /**
     * Set only by the legacy branch of determineBaseDirectory.
     */
    private boolean legacyMode = false;

    private File locatorFile;

    /**
     * Perform the initialization of the Pulse client paths. Must be called
     * before any generation occurs as the overall Pulse environment MUST be set
     * from the base directory
     * 
     * @param callback
     *            the callback to use for the base directory determination UI;
     *            null for "headless" and will fail if no default was previously
     *            stored
     */
    public static synchronized void initialize(IBaseDirectoryCallbackUI callback) {
        if (instance != null)
            throw new IllegalStateException(
                    "initialize() can only be called once; already initialized");
        // instance is assigned only after the constructor returns. If construction throws,
        // instance stays null and a later call may try again.
        initializing = true;
        instance = new PulseClientPaths(callback);
        initializing = false;
    }

    /**
     * Perform the initialization of the Pulse client paths. Must be called
     * before any generation occurs as the overall Pulse environment MUST be set
     * from the base directory
     * 
     * @param baseDirectory
     *            the base directory to use directly
     */
    public static synchronized void initializeDirect(File baseDirectory) {
        if (instance != null)
            throw new IllegalStateException(
                    "initialize() can only be called once; already initialized");
        initializing = true;
        instance = new PulseClientPaths(baseDirectory);
        initializing = false;
    }

    /**
     * True only while a constructor is running inside initialize or initializeDirect.
     */
    static boolean isInitializing() {
        return initializing;
    }

    /**
     * Returns the PulseClientPaths instaance for the system. 
     * 
     * @return the instance
     * @throws IllegalStateException
     *             if initialize(IBaseDirectoryCallbackUI) has not been called
     *             first
     */
    public static synchronized PulseClientPaths getInstance() {
        // Any access before initialize or initializeDirect fails here rather than returning null.
        if (instance == null)
            throw new IllegalStateException(
                    "initialize() must be called first; not yet initialized");
        return instance;
    }

    /**
     * Returns the current base directory for the Pulse client
     * 
     * @return the base directory
     */
    public File getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Returns the current base directory for various cache locations since they
     * are not moved or managed externally
     * 
     * @return the base directory
     */
    public File getCacheBaseDirectory() {
        return cacheBaseDirectory;
    }

    /**
     * Returns the shared cache directory for the Pulse client
     * 
     * @return the shared cache directory
     */
    public File getSharedCacheDirectory() {
        return sharedCacheDirectory;
    }

    /**
     * Returns the current common base directory for the Pulse client
     * 
     * TODO this should be in the notion of metadata, not configuration
     * 
     * @return the common base directory
     */
    public File getCommonBaseDirectory() {
        return commonBaseDirectory;
    }

    /**
     * Returns the current configuration directory for the Pulse client
     * 
     * @return the configuration directory
     */
    public File getConfigurationDirectory() {
        return configurationDirectory;
    }

    /**
     * Returns the current logs directory for the Pulse client
     * 
     * @return the logs directory
     */
    public File getLogsDirectory() {
        return logsDirectory;
    }

    /**
     * Returns the base directory in which the "Pulse Launcher" installation
     * resides when it is installed locally.
     * 
     * @return the installation base directory
     */
    public File getLauncherBaseDirectory() {
        return launcherBaseDirectory;
    }

    /**
     * Returns the base directory in which the profiles are installed
     * 
     * @return the profiles base directory
     */
    public File getProfilesBaseDirectory() {
        return profilesBaseDirectory;
    }

    /**
     * Returns whether the result was determined using legacy mode
     * 
     * @return true if the results were determined using legacy mode
     */
    public boolean isLegacyMode() {
        return legacyMode;
    }

    /**
     * determineBaseDirectory must run before the defaults below, because in legacy mode it fills
     * the configuration, common, cache, launcher and profiles fields itself; each null check keeps
     * those values and only fills the fields still unset.
     */
    private PulseClientPaths(IBaseDirectoryCallbackUI callback) {
        this.baseDirectory = determineBaseDirectory(callback);
        if (commonBaseDirectory == null)
            commonBaseDirectory = new File(baseDirectory, System.getProperty(
                    "com.privavik.pulse.client.common.dirname.override",
                    DEFAULT_CLIENT_COMMMON_DIRNAME));
        // Outside legacy mode the cache base is the same directory as the common base, because
        // both use the same dirname property and default.
        if (cacheBaseDirectory == null)
            cacheBaseDirectory = new File(baseDirectory, System.getProperty(
                    "com.privavik.pulse.client.common.dirname.override",
                    DEFAULT_CLIENT_COMMMON_DIRNAME));
        if (configurationDirectory == null)
            configurationDirectory = new File(commonBaseDirectory,
                    "configuration");
        if (logsDirectory == null)
            logsDirectory = new File(commonBaseDirectory, "logs");
        if (launcherBaseDirectory == null) {
            String explorerOverride = System
                    .getProperty("com.privavik.pulse.client.explorer.dirname.override");
            // check if the legacy location is a valid location
            File legacyExplorerLocation = new File(baseDirectory,
                    DEFAULT_CLIENT_EXPLORER_DIRNAME_LEGACY);
            if (explorerOverride != null)
                launcherBaseDirectory = new File(baseDirectory,
                        explorerOverride);
            else if (legacyExplorerLocation.exists())
                launcherBaseDirectory = legacyExplorerLocation;
            else
            launcherBaseDirectory = new File(baseDirectory,
                    DEFAULT_CLIENT_EXPLORER_DIRNAME);
        }
        // check for the overrides
        if (System.getProperty("com.privavik.pulse.client.profiles.location.override") != null) {
            profilesBaseDirectory = new File(System
                    .getProperty("com.privavik.pulse.client.profiles.location.override"));
        }
        if (profilesBaseDirectory == null) {
            String profilesOverride = System
                    .getProperty("com.privavik.pulse.client.profiles.dirname.override");
            // check if the legacy location is a valid location
            File legacyProfilesLocation = new File(baseDirectory,
                    DEFAULT_CLIENT_PROFILES_DIRNAME_LEGACY);
            if (profilesOverride != null)
                profilesBaseDirectory = new File(baseDirectory,
                        profilesOverride);
            else if (legacyProfilesLocation.exists())
                profilesBaseDirectory = legacyProfilesLocation;
            else
                profilesBaseDirectory = new File(baseDirectory,
                        DEFAULT_CLIENT_PROFILES_DIRNAME);
        }
        
        if (System.getProperty("com.privavik.pulse.client.sharedcache.location") != null) { 
            sharedCacheDirectory = new File(System
                    .getProperty("com.privavik.pulse.client.sharedcache.location"));
        } else {
            sharedCacheDirectory = null;
        }
        
    }

    /**
     * The direct path does no legacy check, reads no locator file and writes none, and ignores the
     * profiles location override. Every location is derived from the given base and the dirname
     * properties.
     */
    private PulseClientPaths(File baseDirectory) {
        this.baseDirectory = baseDirectory;
        commonBaseDirectory = new File(this.baseDirectory, System.getProperty(
                "com.privavik.pulse.client.common.dirname.override",
                DEFAULT_CLIENT_COMMMON_DIRNAME));
        cacheBaseDirectory = new File(this.baseDirectory, System.getProperty(
                "com.privavik.pulse.client.common.dirname.override",
                DEFAULT_CLIENT_COMMMON_DIRNAME));
        configurationDirectory = new File(commonBaseDirectory, "configuration");
        logsDirectory = new File(commonBaseDirectory, "logs");
        launcherBaseDirectory = new File(this.baseDirectory, System.getProperty(
                "com.privavik.pulse.client.explorer.dirname.override",
                DEFAULT_CLIENT_EXPLORER_DIRNAME));
        profilesBaseDirectory = new File(this.baseDirectory, System.getProperty(
                "com.privavik.pulse.client.profiles.dirname.override",
                DEFAULT_CLIENT_PROFILES_DIRNAME));
        if (System.getProperty("com.privavik.pulse.client.sharedcache.location") != null) { 
            sharedCacheDirectory = new File(System
                    .getProperty("com.privavik.pulse.client.sharedcache.location"));
        } else {
            sharedCacheDirectory = null;
        }
    }

    /**
     * Resolution order, first hit wins: the basedir system property, the OS-level overrides file,
     * the legacy launcher properties, the per-user locator file, and finally a prompt or the
     * platform default. Each accepted choice except the first two is recorded in the locator file.
     */
    private File determineBaseDirectory(IBaseDirectoryCallbackUI callback) {
        // okay, this one isn't based on the content of the locator file
        // additional usability items from the installer or launcher will be
        // handled specifically
        // search in an override location
        String baseDirOverride = System
                .getProperty("com.privavik.pulse.client.basedir.location.override");
        if (baseDirOverride != null) {
            try {
                File baseDir = new File(baseDirOverride).getCanonicalFile();
                // The canonical path is written back into the property, so later readers of the
                // override see the resolved path and not the original relative or aliased form.
                System.setProperty("com.privavik.pulse.client.basedir.location.override",
                        baseDir.getAbsolutePath());
                return baseDir;
            } catch (IOException ioe) {
                // can ignore; we'll use the uncanonicalized absolute path
                File baseDir = new File(baseDirOverride).getAbsoluteFile();
                System.setProperty("com.privavik.pulse.client.basedir.location.override",
                        baseDir.getAbsolutePath());
                return baseDir;
            }
        }

        // determine the OS-specific overrides
        File osOverridesFile = getOSSpecificOverrideFile();
        if (osOverridesFile.exists()) {
            Properties osProperties = new Properties();
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(
                        osOverridesFile));
                try {
                    osProperties.load(in);
                }
                finally {
                    in.close();
                }
                // add setting overrides from this OS-specific file
                for (Object key : osProperties.keySet()) {
                    // Every key in the OS-level file is copied into the system properties,
                    // replacing any value already set there. The constructor reads the dirname,
                    // profiles and shared cache overrides after this method returns, so those
                    // settings take effect too.
                    System.setProperty((String) key,
                            osProperties.getProperty((String) key));
                }
                // get the overriding value if present
                if (osProperties
                        .getProperty("com.privavik.pulse.client.basedir.location.override") != null)
                    return new File(
                            osProperties
                                    .getProperty("com.privavik.pulse.client.basedir.location.override"));
            } catch (IOException ioe) {
                // An unreadable overrides file is logged and skipped; resolution continues with
                // the legacy and locator sources.
                log.log(Level.WARNING,
                        "Unexpected error reading overrides file "
                                + osOverridesFile.getAbsolutePath(), ioe);
            }
        }

        // Only the exact lower-case string "true" skips the legacy lookup.
        if (!"true".equals(System
                .getProperty("com.privavik.pulse.client.legacy.check.skip"))) {
            // check for the legacy values
            File legacyLocatorFile = new File(System
                    .getProperty(SYSPROP_USER_HOME), LEGACY_LOCATOR_FILE);
            if (legacyLocatorFile.exists()) {
                Properties locatorProperties = new Properties();
                try {
                    InputStream in = new BufferedInputStream(
                            new FileInputStream(legacyLocatorFile));
                    try {
                        locatorProperties.load(in);
                    }
                    finally {
                        in.close();
                    }
                    // Both keys must be present, and both must name existing directories;
                    // otherwise resolution falls through to the per-user locator file.
                    if (locatorProperties.getProperty(LEGACY_AGENT_DIR) != null
                            && locatorProperties.getProperty(LEGACY_INSTALL_DIR) != null) {
                        // make sure it isn't null and is a directory
                        File confDir = new File(locatorProperties
                                .getProperty(LEGACY_AGENT_DIR));
                        if (confDir != null && confDir.exists()
                                && confDir.isDirectory()) {
                            // and the same for the launcher install
                            File launcherDir = new File(locatorProperties
                                    .getProperty(LEGACY_INSTALL_DIR));
                            if (launcherDir.exists()
                                    && launcherDir.isDirectory()) {
                                // Legacy mode takes every location from the old launcher
                                // properties file. The base directory becomes the parent of the
                                // install directory, so install.dir=/opt/Privavik/Explorer gives
                                // base /opt/Privavik and cache /opt/Privavik/Common. locatorFile
                                // is never assigned on this path.
                                legacyMode = true;
                                configurationDirectory = confDir;
                                // Common base is the parent of the legacy agent directory.
                                commonBaseDirectory = configurationDirectory.getParentFile();
                                launcherBaseDirectory = launcherDir;
                                profilesBaseDirectory = determineLegacyProfilesInstallationDirectory();
                                cacheBaseDirectory = new File(launcherBaseDirectory.getParentFile(),
                                        DEFAULT_CLIENT_COMMMON_DIRNAME);
                                return launcherBaseDirectory.getParentFile();
                            }
                        }
                    }
                }
                catch (IOException ioe) {
                    // can't figure things out; use the normal approach
                    log.log(Level.WARNING,
                            "Legacy mode can not be used for client locations",
                            ioe);
                }
            }
        }

        // okay, try and determine the base directory from the locator file
        File defaultLocatorFile = locatorFile = getDefaultLocatorFile();
        File parsedDefaultLocation = getPathFromLocatorFile();

        // if we have something and that something is a directory, just return it
        if (parsedDefaultLocation != null && parsedDefaultLocation.exists()
                && parsedDefaultLocation.isDirectory())
            return parsedDefaultLocation;

        // if we obtained something and told to override stored location, clear
        // it out
        // we just trust that the default ui will fill in if this is a known bad
        // location
        if (parsedDefaultLocation != null) {
            // let the UI determine if there is a problem with this location
            if (callback != null
                    && !callback.shouldChooseAlternatePath(parsedDefaultLocation)) {
                // callback doesn't care to replace, just return it
                return parsedDefaultLocation;
            } else {
                // something was passed back. just clear the original and allow
                // the normal selection loop to take place
                defaultLocatorFile.delete();
            }
        }

        File defaultDirectory = determineDefaultBaseDirectory();
        File candidateDirectory = null;
        // does not exist or is not a directory; we have to prompt or use
        // defaults
        if (callback != null) {
            // Prompt again until the user picks a location that is not restricted, or confirms a
            // restricted one. A null answer ends the loop and leads to the IllegalStateException
            // below. If the restriction check fails with an IOException, the candidate is
            // accepted.
            do {
                // we loop in case user proposes something restricted and that
                // we would disallow
                candidateDirectory = callback
                        .promptForBaseDirectoryForPulse(defaultDirectory);
                if (candidateDirectory == null)
                    break;
                try {
                    if (!isRestrictedLocation(candidateDirectory)
                            || callback
                                    .shouldContinueUsingRestrictedLocation(candidateDirectory))
                        break;
                } catch (IOException ioe) {
                    log.log(Level.WARNING,
                            "Could not check if the location was restricted; proceeding with installer",
                            ioe);
                    break;
                }
            } while (true);
        } else {
            // In headless mode the computed default is used without the restricted-location check.
            candidateDirectory = defaultDirectory;
        }
        // Reached only when the prompt returned null.
        if (candidateDirectory == null)
            throw new IllegalStateException(
                    "No base directory supplied; unable to proceed");

        // record this for future runs
        boolean recordedDirectory = true;
        // The locator home may be overridden to a directory that does not exist yet. If it cannot
        // be created, nothing is recorded and the next run prompts again.
        if (!defaultLocatorFile.getParentFile().exists()) {
            if (!defaultLocatorFile.getParentFile().mkdirs()) {
                log.log(Level.SEVERE,
                        "Could not create "
                                + defaultLocatorFile.getParentFile()
                                        .getAbsolutePath()
                                + "; unable to track install directory");
                recordedDirectory = false;
            }
        }
        if (recordedDirectory) {
            try {
                // Written as UTF-8 with no trailing newline; getPathFromLocatorFile reads only the
                // first line with the same charset, so the two must stay in step.
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(
                                defaultLocatorFile), "UTF-8"));
                try {
                    out.write(candidateDirectory.getAbsolutePath());
                }
                finally {
                    out.close();
                }
            } catch (IOException ioe) {
                log.log(Level.SEVERE, "Could not create "
                        + defaultLocatorFile.getAbsolutePath()
                        + "; unable to track install directory", ioe);
                // TODO should we pop the failure? This would be quite fatal for
                // everything to follow
            }
            // This runs only when the property is exactly "true", and it never overwrites an
            // existing OS-level file. Properties.store escapes backslashes, so a Windows path
            // survives the later load.
            if ("true".equals(System
                    .getProperty("com.privavik.pulse.client.save.locator.to.common.location"))) {
                // write the OSPaths file if it isn't there
                try {
                    File osPathsFile = getOSSpecificOverrideFile();
                    if (osPathsFile != null && !osPathsFile.exists()) {
                        BufferedOutputStream os = new BufferedOutputStream(
                                new FileOutputStream(getOSSpecificOverrideFile()));
                        try {
                            Properties props = new SortedProperties();
                            props.put("com.privavik.pulse.client.basedir.location.override",
                                    candidateDirectory.getAbsolutePath());
                            props.store(os, null);
                        }
                        finally {
                            os.close();
                        }
                    }
                } catch (IOException ioe) {
                    log.log(Level.INFO, "Could not create "
                            + defaultLocatorFile.getAbsolutePath()
                            + "; unable to store in common location for shared users on same system", ioe);
                }                
            }
        }
        return candidateDirectory;
    }

    /**
     * Returns whether the given location is known to be a bad location either
     * universally or by the vagaries of the operating system in which it is
     * used.
     * 
     * @param candidateLocation
     *            the location to check for viability; should not be null
     * @return true if this location is known to be a bad location to install
     *         Pulse (e.g., /, &lt;home&gt;/Desktop/, &quot;/Windows&quot;, &quot;/Program Files&quot;), otherwise false
     */
    public static boolean isKnownBadLocation(File candidateLocation) {
        if (candidateLocation == null) {
            // a NPE, basically
            return true;
        }
        
        // check against known bad in terms of OS-specific locations
        String lowerCasePath = candidateLocation.getAbsolutePath().replace('\\', '/').toLowerCase();
        Set<String> knownBadValues = null;
        if ("win32".equals(Platform.getOS())) {
            // just get rid of drive letter; variations ok
            if (lowerCasePath.length() > 2 && lowerCasePath.charAt(1) == ':')
                lowerCasePath = lowerCasePath.substring(2);
            knownBadValues = KNOWN_BAD_WINDOWS;
        } else if ("linux".equals(Platform.getOS())) {
            knownBadValues = KNOWN_BAD_LINUX;
        } else if ("macosx".equals(Platform.getOS())) {
            knownBadValues = KNOWN_BAD_MACOSX;
        }
        if (knownBadValues != null && knownBadValues.contains(lowerCasePath))
            return true;

        // check against any unavailable location
        try {
            if (isUnavailableLocation(candidateLocation))
                return true;
        }
        catch (IOException ioe) {
            // An IOException during the availability check counts as "not known bad" and lets the
            // location through.
            return false;
        }

        return false;
    }

    /**
     * Returns whether the given location is one of the known system restricted
     * locations for the operating system in use.
     * 
     * @param candidateLocation
     *            the location to check for viability; should not be null
     * @return true if the location should generate special warnings
     * @throws IOException
     *             if the local file system could not be scanned for relative
     *             paths
     */
    public static boolean isRestrictedLocation(File candidateLocation)
            throws IOException {
        // Restricted means the location is inside the Windows directory or a program files or
        // program data tree, comparing canonical paths. On Vista or later all of these are
        // checked; on older Windows only the Windows directory is checked. On any other OS the
        // answer is always false.
        if ("win32".equals(Platform.getOS())) {
            // check for the user's Windows directory
            EnvironmentValues envValues = EnvironmentValues.instance;
            if (envValues.containsKey(ENVVAR_WINDOWS_HOME)) {
                File windowsDir = new File(
                        envValues.getProperty(ENVVAR_WINDOWS_HOME));
                if (isParentedBy(candidateLocation.getCanonicalFile(),
                        windowsDir.getCanonicalFile())) {
                    return true;
                }
            }

            if (OSServices.isWindowsVistaOrLater()) {
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES)) {
                    // get the canoncial paths
                    String programFiles = envValues
                            .getProperty(ENVVAR_PROGRAM_FILES);
                    File programFilesDir = new File(programFiles);
                    if (isParentedBy(candidateLocation.getCanonicalFile(),
                            programFilesDir.getCanonicalFile())) {
                        return true;
                    }

                    // get the x86 version
                    String programFilesX86Path = (programFiles.endsWith(" (x86)")) ? programFiles
                            .substring(0, programFiles.length() - 6)
                            : programFiles + " (x86)";
                    File programFilesX86Dir = new File(programFilesX86Path);
                    if (isParentedBy(candidateLocation.getCanonicalFile(),
                            programFilesX86Dir.getCanonicalFile())) {
                        return true;
                    }
                }
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES_X86)) {
                    String programFilesX86 = envValues
                            .getProperty(ENVVAR_PROGRAM_FILES_X86);
                    File programFilesX86Dir = new File(programFilesX86);
                    if (isParentedBy(candidateLocation.getCanonicalFile(),
                            programFilesX86Dir.getCanonicalFile())) {
                        return true;
                    }
                }
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES_W6432)) {
                    String programFilesW6432 = envValues
                            .getProperty(ENVVAR_PROGRAM_FILES_W6432);
                    File programFilesW6432Dir = new File(programFilesW6432);
                    if (isParentedBy(candidateLocation.getCanonicalFile(),
                            programFilesW6432Dir.getCanonicalFile())) {
                        return true;
                    }
                }
                if (envValues.containsKey(ENVVAR_PROGRAM_DATA)) {
                    String programData = envValues
                            .getProperty(ENVVAR_PROGRAM_DATA);
                    File programDataDir = new File(programData);
                    if (isParentedBy(candidateLocation.getCanonicalFile(),
                            programDataDir.getCanonicalFile())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the given location is known to be an unavailable location
     * from within this runtime environment
     * 
     * @param candidateLocation
     *            the location to check for viability; should not be null
     * @return true if this location is known to be a bad location to install
     *         Pulse (e.g., /, &lt;home&gt;/Desktop/, &quot;/Windows&quot;, &quot;/Program Files&quot;), otherwise false
     * @throws IOException
     *             if the local file system could not be scanned for relative
     *             paths
     */
    public static boolean isUnavailableLocation(File candidateLocation)
            throws IOException {
        // Except for the check for paths inside java.home, these comparisons use File.equals on
        // the path as given, with no canonicalisation. Only the exact directory is rejected; its
        // children are not.
        File userDir = new File(System.getProperty(SYSPROP_USER_HOME));
        // obviously
        if (candidateLocation.equals(userDir))
            return true;

        if (candidateLocation.equals(new File(System
                .getProperty("java.io.tmpdir"))))
            return true;

        // anything inside the running Java installation
        File javaDir = new File(System.getProperty("java.home"));
        if (isParentedBy(candidateLocation.getCanonicalFile(),
                javaDir.getCanonicalFile()))
            return true;

        if ("win32".equals(Platform.getOS())) {
            if (candidateLocation.equals(new File(userDir, "Desktop"))) {
                return true;
            }
            
            // check for the user's Windows directory
            EnvironmentValues envValues = EnvironmentValues.instance;
            if (envValues.containsKey(ENVVAR_WINDOWS_HOME)) {
                File windowsDir = new File(
                        envValues.getProperty(ENVVAR_WINDOWS_HOME));
                if (isParentedBy(candidateLocation.getCanonicalFile(),
                        windowsDir.getCanonicalFile())) {
                    // below the Windows directory only counts when it exists
                    return candidateLocation.exists();
                }
            }

            if (OSServices.isWindowsVistaOrLater()) {
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES)) {
                    String programFiles = envValues
                            .getProperty(ENVVAR_PROGRAM_FILES);
                    if (candidateLocation.equals(new File(programFiles)))
                        return true;

                    // get the x86 version
                    String programFilesX86Path = (programFiles.endsWith(" (x86)")) ? programFiles
                            .substring(0, programFiles.length() - 6)
                            : programFiles + " (x86)";
                    if (candidateLocation.equals(new File(programFilesX86Path)))
                        return true;
                }
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES_X86)) {
                    String programFilesX86 = envValues
                            .getProperty(ENVVAR_PROGRAM_FILES_X86);
                    if (candidateLocation.equals(new File(programFilesX86)))
                        return true;
                }
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES_W6432)) {
                    String programFilesW6432 = envValues
                            .getProperty(ENVVAR_PROGRAM_FILES_W6432);
                    if (candidateLocation.equals(new File(programFilesW6432)))
                        return true;
                }
                if (envValues.containsKey(ENVVAR_PROGRAM_DATA)) {
                    String programData = envValues
                            .getProperty(ENVVAR_PROGRAM_DATA);
                    if (candidateLocation.equals(new File(programData)))
                        return true;
                }
                if (envValues.containsKey(ENVVAR_COMMON_PROGRAM_FILES)) {
                    String commonProgramFiles = envValues
                            .getProperty(ENVVAR_COMMON_PROGRAM_FILES);
                    if (candidateLocation.equals(new File(commonProgramFiles)))
                        return true;
                }
                if (envValues.containsKey(ENVVAR_COMMON_PROGRAM_FILES_X86)) {
                    String commonProgramFilesX86 = envValues
                            .getProperty(ENVVAR_COMMON_PROGRAM_FILES_X86);
                    if (candidateLocation.equals(new File(commonProgramFilesX86)))
                        return true;
                }
                if (envValues.containsKey(ENVVAR_COMMON_PROGRAM_FILES_W6432)) {
                    String commonProgramFilesW6432 = envValues
                            .getProperty(ENVVAR_COMMON_PROGRAM_FILES_W6432);
                    if (candidateLocation.equals(new File(commonProgramFilesW6432)))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive test: a location equal to parentFile also counts. Callers pass canonical files so
     * that differently spelled paths to the same place compare equal.
     */
    private static boolean isParentedBy(File candidateLocation, File parentFile) {
        while (candidateLocation != null) {
            if (candidateLocation.equals(parentFile))
                break;
            candidateLocation = candidateLocation.getParentFile();
        }
        return candidateLocation != null;
    }

    private File getPathFromLocatorFile() {
        File defaultFile = getDefaultLocatorFile();
        // Only the first line is used. An unreadable file aborts with IllegalStateException, and a
        // missing or empty file returns null.
        if (defaultFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(defaultFile),
                                "UTF-8"));
                try {
                    String candidateLocationAbsolute = reader.readLine();
                    return candidateLocationAbsolute == null ? null : new File(candidateLocationAbsolute);
                }
                finally {
                    reader.close();
                }
            } catch (IOException ioe) {
                throw new IllegalStateException("Could not read "
                        + defaultFile + "; unable to proceed");
            }
        }
        return null;
    }

    /**
     * Returns whether the default locator file is pointing to this base directory
     * 
     * @return true if this instance is making use of the default locator file and it is pointing here; otherwise false
     */
	public boolean isDefaultLocatorFilePointingToThisInstall() {
		if (isLegacyMode())
			return false;
		// The locator file is read again on every call, so the result reflects its current
		// content, not the value used at startup.
		File defaultLocatorFile = getPathFromLocatorFile();
		// this will be null when no locator file exists
		if (defaultLocatorFile == null) {
			return false;
		}
		// Absolute paths are compared, not canonical ones, so a differently spelled path to the
		// same directory does not match.
		return defaultLocatorFile.getAbsoluteFile().equals(baseDirectory.getAbsoluteFile());
	}

	/**
     * Retrieves the default locator file in which the base directory is stored for future
     * executions.
     * 
     * @return the default locator file
     */
    public File getDefaultLocatorFile() {
        // With no overrides this is "<user.home>/.pulse2.locator".
        String defaultFilename = System.getProperty(
                "com.privavik.pulse.client.locator.file.override", DEFAULT_CLIENT_LOCATOR_FILE);
        File locatorFile = new File(
                System.getProperty("com.privavik.pulse.client.locator.home.override",
                        DEFAULT_CLIENT_LOCATOR_HOME), defaultFilename);
        return locatorFile;
    }

    private File determineDefaultBaseDirectory() {
        String baseDirName = System.getProperty(
                "com.privavik.pulse.client.base.dirname.override", DEFAULT_CLIENT_BASE_DIRNAME);
        if ("win32".equals(Platform.getOS())) {
            EnvironmentValues envValues = EnvironmentValues.instance;
            if (OSServices.isWindowsVistaOrLater()) {
                if (envValues.containsKey(ENVVAR_APPLICATION_DATA)) {
                    File appData = new File(
                            envValues.getProperty(ENVVAR_APPLICATION_DATA));
                    // change from Roaming to Local if it is set that way
                    if (appData.getName().equalsIgnoreCase("Roaming"))
                        appData = new File(appData.getParentFile(), "Local");
                    File baseDir = new File(appData, baseDirName);
                    if (baseDir.exists())
                        return baseDir;
                    // check if it can be created before returning it
                    if (baseDir.mkdirs()) {
                        // clean up our test directory
                        baseDir.delete();
                        return baseDir;
                    }
                }
            } else {
                // just check if we have some location under program files
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES)) {
                    File baseDir = new File(
                            envValues.getProperty(ENVVAR_PROGRAM_FILES),
                            baseDirName);
                    if (baseDir.exists())
                        return baseDir;
                    // check if it can be created before returning it
                    if (baseDir.mkdirs()) {
                        // clean up our test directory
                        baseDir.delete();
                        return baseDir;
                    }
                }
            }
        } else if ("macosx".equals(Platform.getOS())) {
            File baseDir = null;
            
            // first check for a location under /Applications
            File possibleAppLocation = new File("/Applications");
            File baseDirPossibility = null;
            // /Applications is used only when it exists and is writable; otherwise /Library is
            // tried.
            if (possibleAppLocation.exists() && possibleAppLocation.canWrite()) {
                baseDirPossibility = possibleAppLocation;
            } else {
                // next, we check in the /Library directory
                baseDirPossibility = new File("/Library");
            }
            baseDir = new File(baseDirPossibility, baseDirName);
            if (baseDir.exists()) {
                return baseDir;
            }
            // check if it can be created before returning it
            if (baseDir.mkdirs()) {
                // clean up our test directory
                baseDir.delete();
                return baseDir;
            }
            // if all else fails, we try out the Library under the user's home directory
            File libraryDir = new File(System.getProperty(SYSPROP_USER_HOME), "Library");
            return new File(libraryDir, baseDirName);
        }

        return new File(System.getProperty(SYSPROP_USER_HOME), baseDirName);
    }

    private File determineLegacyProfilesInstallationDirectory() {
        String baseDirName = System.getProperty(
                "com.privavik.pulse.client.base.dirname.override", DEFAULT_CLIENT_BASE_DIRNAME);
        if ("win32".equals(Platform.getOS())) {
            EnvironmentValues envValues = EnvironmentValues.instance;
            if (OSServices.isWindowsVistaOrLater()) {
                if (envValues.containsKey(ENVVAR_APPLICATION_DATA)) {
                    File appData = new File(
                            envValues.getProperty(ENVVAR_APPLICATION_DATA));
                    // change from Roaming to Local if it is set that way
                    if (appData.getName().equalsIgnoreCase("Roaming"))
                        appData = new File(appData.getParentFile(), "Local");
                    // Legacy profiles live in a "Software" directory below the base directory
                    // name, for example "...\AppData\Local\Genuitec\Software".
                    File baseDir = new File(appData, baseDirName + "/"
                            + DEFAULT_CLIENT_PROFILES_DIRNAME_LEGACY);
                    if (baseDir.exists())
                        return baseDir;
                    // check if it can be created before returning it
                    if (baseDir.mkdirs()) {
                        // clean up our test directory
                        baseDir.delete();
                        return baseDir;
                    }
                }
            } else {
                // just check if we have some location under program files
                if (envValues.containsKey(ENVVAR_PROGRAM_FILES)) {
                    // On Windows before Vista the legacy profiles directory is the base directory
                    // itself under program files, with no "Software" subdirectory.
                    File baseDir = new File(envValues
                            .getProperty(ENVVAR_PROGRAM_FILES), baseDirName);
                    if (baseDir.exists())
                        return baseDir;
                    // check if it can be created before returning it
                    if (baseDir.mkdirs()) {
                        // clean up our test directory
                        baseDir.delete();
                        return baseDir;
                    }
                }
            }
        } else if ("macosx".equals(Platform.getOS())) {
            // first check for a /Library location since there may be system
            // based profiles
            File libraryDir = new File("/Library");
            File baseDir = new File(libraryDir, baseDirName + "/"
                    + DEFAULT_CLIENT_PROFILES_DIRNAME_LEGACY);
            if (baseDir.exists())
                return baseDir;
            // check if it can be created before returning it
            if (baseDir.mkdirs()) {
                // clean up our test directory
                baseDir.delete();
                return baseDir;
            }
            // if all else fails, we try out the Library under the user's home
            // directory
            libraryDir = new File(System.getProperty(SYSPROP_USER_HOME),
                    "Library");
            return new File(libraryDir, baseDirName + "/"
                    + DEFAULT_CLIENT_PROFILES_DIRNAME_LEGACY);
        }

        return new File(System.getProperty(SYSPROP_USER_HOME), baseDirName + "/"
                + DEFAULT_CLIENT_PROFILES_DIRNAME_LEGACY);
    }

    /**
     * Returns the operating system level overrides file.
     * 
     * @return the overrides file
     */
    public static File getOSSpecificOverrideFile() {
        // With no override, Windows uses "%WINDIR%\pulse2.conf", or the user home when WINDIR is
        // not set; every other OS uses "/etc/pulse2.conf".
        File enclosingDirectory = null;
        if ("win32".equals(Platform.getOS())) {
            // use the Windows directory, falling back to the user's home
            EnvironmentValues envValues = EnvironmentValues.instance;
            if (envValues.containsKey(ENVVAR_WINDOWS_HOME)) {
                enclosingDirectory = new File(
                        envValues.getProperty(ENVVAR_WINDOWS_HOME));
            } else {
                enclosingDirectory = new File(
                        System.getProperty(SYSPROP_USER_HOME));
            }
        } else {
            // use the common location for everything else
            enclosingDirectory = new File("/etc");
        }
        String filename = System
                .getProperty(
                        "com.privavik.pulse.client.oslevel.overrides.filename.override",
                        DEFAULT_CLIENT_OSLEVEL_OVERRIDES_FILENAME);
        return new File(enclosingDirectory, filename);
    }
    
    /**
     * Indicates whether the initialization could be performed without exception
     * @return true if all went well or false if not
     */
    public static synchronized boolean isInitialized() {
        if (instance != null)
            return true;
        return false;
    }

    /**
     * Returns the locator file used to remember the local Pulse installation's base directory.
     * 
     * @return the locator file or null if, for example, in legacy mode
     */
    public File getLocatorFile() {
        // This is assigned only when resolution reaches the per-user locator file. It stays null
        // in legacy mode, after initializeDirect, and when the base directory came from the system
        // property or the OS-level overrides file.
        return this.locatorFile;
    }

    /**
     * Clears the initialized state of the client paths such that it can be initialized again via a call to {@link #initialize(IBaseDirectoryCallbackUI)}
     */
    public static void uninitialize() {
        // After this, initialize may be called again. Callers that kept the earlier instance still
        // hold it.
        instance = null;
    }

    /**
     * Returns the actual local Pulse Launcher installation base directory. On
     * the Mac OS X platform, the Profiles directory is embedded within the
     * Pulse Launcher meaning that the profiles have a context relative to the
     * installation. As a result, we need to determine the actual path.
     * 
     * @return the actual path
     */
    public File getActualLauncherBaseDirectory() {
        // This goes through the singleton rather than this object, so it reflects whichever
        // instance is currently installed.
        File storedLauncherBaseDir = PulseClientPaths.getInstance()
                .getLauncherBaseDirectory();
        if (!storedLauncherBaseDir.exists()
                && Platform.OS_MACOSX.equals(Platform.getOS())) {
            // On the Mac, when ".../Pulse Explorer" does not exist, this tries ".../Pulse
            // Explorer.app/Contents/Profile" in its place.
            File embeddedProfilesDir = new File(
                    storedLauncherBaseDir.getAbsolutePath()
                            + ".app/Contents/Profile");
            if (embeddedProfilesDir.exists())
                return embeddedProfilesDir;
        }
        return storedLauncherBaseDir;
    }

    /**
     * Returns whether this Pulse Explorer instance is embedded in its enclosing
     * system, namely the Macintosh &quot;.app&quot; folder at the same
     * directory as the locator file.
     * 
     * @return true if this instance is embedded, otherwise false if it is a
     *         coexistent installation
     */
    public boolean isCoexistentPulseExplorer() {
        if (!Platform.OS_MACOSX.equals(Platform.getOS()))
            return false;
        // True only on the Mac, and only when the launcher directory resolved to the embedded
        // ".app/Contents/Profile" path.
        return getActualLauncherBaseDirectory().getAbsolutePath().endsWith(
                ".app/Contents/Profile");
    }
}
