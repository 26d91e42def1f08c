/*
 * Presents two p2 profile registries, one per provisioning agent, as a single
 * SimpleProfileRegistry. Lookups try the v2 registry first and fall back to v1, new profiles are
 * always created in v2, and updateProfile picks a destination registry from the profile's newest
 * org.eclipse.equinox.p2.engine unit, moving the metadata through a source/converter visitor pair
 * when the profile lives in the other store. Reads reload and retry for up to 5 seconds while
 * placeholder profiles (zero timestamp or no properties) are seen. The constructor either
 * schedules a background job or sets a flag so that GC preference files are written into v1
 * install folders once v2 profiles exist. Most public methods synchronize on this instance.
 */
package com.privavik.pulse2.client.common.profileregistry;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.engine.SurrogateProfileHandler;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

@SuppressWarnings ("restriction")
public class CompatibilityProfileRegistry extends SimpleProfileRegistry {

	// Engine versions below 2.0.0 send a profile to the v1 registry; for example 1.2.3 is included
	// (v1), while 2.0.0 is excluded (v2).
	private static final VersionRange REGISTRY35_VERSION_RANGE = new VersionRange("[0.0.0, 2.0.0)");

	private SimpleProfileRegistry v1Registry;
	private SimpleProfileRegistry v2Registry;

	// Set by the constructor when no usable v2 profile exists; read and cleared by the first
	// updateProfile whose destination is v2, so the GC workaround runs at most once through this
	// path.
	private boolean runV1GCCompatibilityOnUpdate = false;

	private final IProvisioningAgent v1Agent;
	private final IProvisioningAgent v2Agent;

	public CompatibilityProfileRegistry(IProvisioningAgent v1Agent, IProvisioningAgent v2Agent) {
		// The superclass is built on the v1 agent and store, but the overridden methods delegate
		// to v1Registry and v2Registry instead; only the self profile is also set on this
		// instance.
		super (v1Agent, getDefaultProfileRegistryLocation(v1Agent));
		this.v1Agent = v1Agent;
		this.v2Agent = v2Agent;

		// Both store directories are created up front, before either inner registry is built on
		// them.
		File v1Location = getDefaultProfileRegistryLocation(v1Agent);
		v1Location.mkdirs();
		File v2Location = getDefaultProfileRegistryLocation(v2Agent);
		v2Location.mkdirs();

		v1Registry = new SimpleProfileRegistry35(v1Agent, v1Location);

		// The handler is built with the v1 agent but then pointed at v2Registry through
		// P2Accessor, so surrogate profiles are resolved against the v2 store.
		SurrogateProfileHandler handler = new SurrogateProfileHandler(v1Agent);
		v2Registry = new SimpleProfileRegistry(v2Agent, v2Location, handler, true);
		P2Accessor.SurrogateProfileHandler_setProfileRegistry(handler, v2Registry);

		// The self profile id comes from the eclipse.p2.profile framework property and is set
		// identically on v2Registry and on this instance.
		String profileDirectory = ClientCommonActivator.getDefault().getBundleContext().getProperty("eclipse.p2.profile");
		P2Accessor.SimpleProfileRegistry_setSelf(v2Registry, profileDirectory);
		/* the same self profile is set on this registry as well */
		P2Accessor.SimpleProfileRegistry_setSelf(this, profileDirectory);

		// This must come after v2Registry exists, because hasInstalledV2Profiles queries it; if v2
		// profiles already exist, the workaround runs now in a job, otherwise it waits for the
		// first v2 update.
		if(!hasInstalledV2Profiles()) {
			/* in case that no profile is present (or all of them are stale ones) we want to run the GC workaround during the next upgrade */
			runV1GCCompatibilityOnUpdate = true;
		} else {
			V1GCCompatibilityJob job = new V1GCCompatibilityJob();
			job.schedule();
		}		
	}

	private static File getDefaultProfileRegistryLocation(IProvisioningAgent agent) {
		return SimpleProfileRegistry.getDefaultRegistryDirectory(getAgentLocation(agent));
	}

	private static IAgentLocation getAgentLocation(IProvisioningAgent agent) {
		return (IAgentLocation) agent.getService(IAgentLocation.SERVICE_NAME);
	}

	@Override
	public synchronized IProfile getProfile(String key) {
		SimpleProfileRegistry target = v2Registry;
		IProfile profile = target.getProfile(key);
		if(profile == null) {
			target = v1Registry;
			profile = target.getProfile(key);
		}
		
		if(profile != null) {
			long[] timestamps = target.listProfileTimestamps(profile.getProfileId());
			if (timestamps.length == 0) 
				return profile;
			long maximum = timestamps.length == 0 ? -1L : timestamps[timestamps.length - 1];
			/* check if the profile is in sync - it could have been stale if another process removed the underlying profile */
			if(profile.getTimestamp() != maximum) {
				Logger.getLogger(CompatibilityProfileRegistry.class.getName()).log(Level.INFO, "Another process has updated the profile {0}; will reload profiles", key);				
				// Drops the cached profiles so the following getProfile reads the store again and
				// sees the other process's write.
				target.resetProfiles();
				
				// Retries every 250 ms for about 5000 ms, roughly 20 attempts; a null result ends
				// the loop at once, and after the deadline the placeholder itself is returned.
				long attemptTill = System.currentTimeMillis() + 5000;
				int attempt = 0;
				while(true) {
					profile = target.getProfile(key);					
					boolean placeholderDetected = profile != null && isPlaceHolderProfile(profile);
					if(!placeholderDetected) {
						break;
					} else if(System.currentTimeMillis() > attemptTill) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, "During retrieval of profile " + key + ", detected profile placeholder due to lock by other process - in multiple attempts, unable to retrieve; giving up");									
						break;
					} else {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, "During retrieval of profile " + key + ", detected profile placeholder due to lock by other process - will attempt retrieval again");				
						try {Thread.sleep(250);} catch(Exception e){}
						target.resetProfiles();
					}
				}
			}
		}

		return profile;		
	}

	@Override
	public synchronized IProfile getProfile(String key, long timestamp) {
		// Timestamped lookups use the same v2-then-v1 order, but with no staleness or placeholder
		// check.
		IProfile profile = v2Registry.getProfile(key, timestamp);
		if (profile == null)
			return v1Registry.getProfile(key, timestamp);
		return profile;
	}

	@Override
	public synchronized long[] listProfileTimestamps(String profileId) {
		// v1 is asked only when v2 has no timestamps for the id, so the lists of both stores are
		// never merged.
		long[] timestamps = v2Registry.listProfileTimestamps(profileId);
		if (timestamps == null || timestamps.length == 0) {
			timestamps = v1Registry.listProfileTimestamps(profileId);
		}
		return timestamps;
	}

	@Override
	public synchronized IProfile[] getProfiles() {
		List<IProfile> profiles = new ArrayList<IProfile>();
		profiles.addAll(getProfilesWithPlaceholderDetection(v2Registry));
		profiles.addAll(getProfilesWithPlaceholderDetection(v1Registry));
		return profiles.toArray(new IProfile[profiles.size()]);
	}

	// A single placeholder in the array causes the whole registry to be reloaded and scanned
	// again; after the 5 second deadline the array is returned with its placeholders.
	private Collection<? extends IProfile> getProfilesWithPlaceholderDetection(SimpleProfileRegistry reg) {
		long attemptTill = System.currentTimeMillis() + 5000;
		int attempt = 0;
		IProfile[] profiles;				
		while(true) { 
			/* check for placeholder profiles - the detection will repeat in attempt of avoiding unnecessary failures in case we're in the middle of 
			   a conflicting concurrent update of the profile */
			boolean placeholderDetected = false;
			profiles = reg.getProfiles();
			for(IProfile profile : profiles) {
				if(isPlaceHolderProfile(profile)) {
					placeholderDetected = true;
					break;
				}
			}
			if(!placeholderDetected) {
				break;
			} else if(System.currentTimeMillis() > attemptTill) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "During retrieval of profiles, deteected profile placeholder due to lock by other process - in multiple attempts, unable to retrieve; giving up");									
				break;
			} else {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "During retrieval of profiles, deteected profile placeholder due to lock by other process - will attempt retrieval again");				
				try {Thread.sleep(250);} catch(Exception e){}
				reg.resetProfiles();
			}
		}
		return Arrays.asList(profiles);
	}

	// Logs on every positive check, so the retry loops log once per attempt.
	private boolean isPlaceHolderProfile(IProfile profile) {
		/* a profile without timestamp or without properties is treated as a placeholder */
		boolean placeholder = profile.getTimestamp() == 0 || profile.getProperties().isEmpty();
		if(placeholder) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Profile [{0}] detected as a placeholder profile", profile.getProfileId());	
		}
		return placeholder;
	}

	@Override
	public synchronized void updateProfile(Profile profile) {
		SimpleProfileRegistry currentRegistry = getCurrentRegistry(profile.getProfileId());
		if (currentRegistry == null)
			throw new IllegalArgumentException("Profile " + profile.getProfileId() + " does not exist in the profile registry.");

		currentRegistry.updateProfile(profile);
		SimpleProfileRegistry destRegistry = getDestinationRegistry(profile);
		if(destRegistry != currentRegistry) {
			/* if the profile needs to be moved from the current to the destination registry,
			 * unlock the current copy of the profile to permit the move. */			
			currentRegistry.unlockProfile(profile);

			try {
				copyProfileMetadata(profile, currentRegistry, destRegistry);
			} catch (IOException e) {
				throw new IllegalStateException("Could not copy " + profile.getProfileId() + " to " + getRegistryLocation(destRegistry) + ".", e);
			}
			
			// Reset is needed so the destination reads the files the converter just wrote; without
			// it the lookup below can return null and throw.
			destRegistry.resetProfiles();
			Profile movedProfile = (Profile) destRegistry.getProfile(profile.getProfileId());
			if(movedProfile == null)
				throw new IllegalStateException("Could not retreive " + profile.getProfileId() + " from " + getRegistryLocation(destRegistry) + " after moving.");
			// The moved copy is locked before the source copy is removed, so the profile keeps a
			// lock throughout the move.
			destRegistry.lockProfile(movedProfile);

			currentRegistry.removeProfile(profile.getProfileId());
		}

		if(destRegistry == v2Registry && runV1GCCompatibilityOnUpdate) {
			runV1GCCompatibility();
			/* reset the flag, so we run this code only upon first v2 profile getting installed */
			runV1GCCompatibilityOnUpdate = false;
		}
		// Any update that stays in or lands in v1 while usable v2 profiles exist writes the GC
		// file for that profile, unless the file already exists.
		if(destRegistry == v1Registry && hasInstalledV2Profiles()) {
			/* a v1 profile gets updated and we detected v2 profiles - update v2 v1 GC workaround */
			updateV1GCCompatibilityForProfile(profile);
		}
		
	}

	// Returns true only for a v2 profile whose install folder exists on disk and that holds at
	// least one unit; profiles with no install folder are logged and skipped. The method is not
	// synchronized.
	public boolean hasInstalledV2Profiles() {
		IProfile[] v2Profiles = v2Registry.getProfiles();
		for(IProfile profile : v2Profiles) {
			String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
			if(installFolder != null) {
				if(new File(installFolder).exists()) {
					/* an existing install folder is not enough - the profile must also contain units */
					IQueryResult<IInstallableUnit> units = profile.query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
					if(!units.isEmpty()) {
						return true;
					}
				}				
			} else {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Profile {0} had no configured installation directory", profile.getProfileId());				
			}
		}
		return false;
	}

	private void copyProfileMetadata(Profile profile, SimpleProfileRegistry sourceRegistry, SimpleProfileRegistry destRegistry) throws IOException {
		Logger.getLogger(getClass().getName()).log(Level.INFO, "Moving profile " + profile.getProfileId() + " to " + getRegistryLocation(destRegistry));
		// The source visitor reads the profile's metadata from the source store and feeds it to a
		// converter that writes it in the destination store's format.
		getProfileMetadataSource(sourceRegistry).accept(profile, getProfileMetadataConverter(destRegistry));
	}

	// Registries are matched by identity, so only the two registries this instance owns are
	// accepted.
	private ProfileMetadataVisitor getProfileMetadataConverter(SimpleProfileRegistry destRegistry) {
		if(destRegistry == v1Registry) {
			return new V1ProfileMetadataConverter(v1Registry);
		} else if(destRegistry == v2Registry) {
			return new V2ProfileMetadataConverter(v2Registry);			
		} else {
			throw new IllegalArgumentException("Profile registry " + getRegistryLocation(destRegistry) + " is not supported");
		}
	}
	
	private ProfileMetadataSource getProfileMetadataSource(SimpleProfileRegistry sourceRegistry) {
		if(sourceRegistry == v1Registry) {
			return new V1ProfileMetadataSource(v1Registry);
		} else if(sourceRegistry == v2Registry) {
			return new V2ProfileMetadataSource(v2Registry);			
		} else {
			throw new IllegalArgumentException("Profile registry " + getRegistryLocation(sourceRegistry) + " is not supported");
		}
	}

	private File getRegistryLocation(SimpleProfileRegistry registry) {
		return P2Accessor.SimpleProfileRegistry_getStore(registry);
	}

	// Throws instead of returning null; the removeProfile methods match the "could not be found."
	// suffix of this message, so changing the text changes their behavior.
	private SimpleProfileRegistry getCurrentRegistry(String key) {
		if (v2Registry.containsProfile(key))
			return v2Registry;
		if (v1Registry.containsProfile(key))
			return v1Registry;
		throw new IllegalStateException("Profile " + key + " could not be found.");
	}

	// The launcher profile always goes to v1; otherwise a profile with no engine unit goes to v2,
	// a newest engine version in [0.0.0, 2.0.0) goes to v1, and anything newer goes to v2 (for
	// example 1.2.3 gives v1, 2.1.0 gives v2).
	private SimpleProfileRegistry getDestinationRegistry(Profile profile) {
		// if the profile is the launcher one, we will stick with 3.5
		if (profile.getProfileId().equals("launcher")) {
			return v1Registry;
		}
		Version version = getLatestVersion("org.eclipse.equinox.p2.engine", profile);
		if(version == null) {
			/* if no valid version is found, we consider this a pure pulse 2.x profile and install it to the 2.x registry */
			return v2Registry;
		} else if (REGISTRY35_VERSION_RANGE.isIncluded(version)) {
			/* if an old P2 engine is found in the profile, we install it to 3.5 */
			return v1Registry;
		} else {
			return v2Registry;
		}
		
	}
	
	// Scans every unit with the given id and keeps the highest version; returns null when the
	// profile has none.
	private Version getLatestVersion(String iuId, Profile profile) {
		IQueryResult<IInstallableUnit> iuQuery = profile.query(QueryUtil.createIUQuery(iuId), new NullProgressMonitor());
		if (iuQuery.isEmpty())
			return null;

		Version latestVersion = null;
		Iterator<IInstallableUnit> it = iuQuery.iterator();
		while (it.hasNext()) {
			IInstallableUnit installableUnit = it.next();
			Version version = installableUnit.getVersion();
			if ((latestVersion == null) || (version.compareTo(latestVersion) > 0))
				latestVersion = version;
		}
		return latestVersion;
	}	

	@Override
	public synchronized IProfile addProfile(String id) throws ProvisionException {
		return v2Registry.addProfile(id);
	}

	@Override
	public synchronized IProfile addProfile(String id, Map<String, String> properties) throws ProvisionException {
		return v2Registry.addProfile(id, properties);
	}

	@Override
	public synchronized IProfile addProfile(String id, Map<String, String> properties, String parentId) throws ProvisionException {
		return v2Registry.addProfile(id, properties, parentId);
	}

	@Override
	public synchronized void removeProfile(String id) {
		SimpleProfileRegistry currentRegistry;
		try {
			currentRegistry = getCurrentRegistry(id);
		} catch(IllegalStateException isex) {
			/* if a profile does not exist any longer (a placeholder), this means it was already deleted - treat this as non-error */
			if(isex.getMessage() != null && isex.getMessage().endsWith("could not be found.")) {
				return;
			} else {
				throw isex;
			}
		}
		if (currentRegistry == null)
			throw new IllegalArgumentException("Profile " + id + " does not exist in the profile registry.");
		currentRegistry.removeProfile(id);
	}

	@Override
	public synchronized void removeProfile(String id, long timestamp) throws ProvisionException {
		SimpleProfileRegistry currentRegistry;
		try {
			currentRegistry = getCurrentRegistry(id);
		} catch(IllegalStateException isex) {
			/* if a profile does not exist any longer (a placeholder), this means it was already deleted - treat this as non-error */
			if(isex.getMessage() != null && isex.getMessage().endsWith("could not be found.")) {
				return;
			} else {
				throw isex;
			}
		}
		if (currentRegistry == null)
			throw new IllegalArgumentException("Profile " + id + " does not exist in the profile registry.");
		currentRegistry.removeProfile(id, timestamp);
	}

	@Override
	public synchronized void setEventBus(IProvisioningEventBus bus) {
		// Both inner registries get the same bus, so events from either store reach the same
		// listeners.
		v2Registry.setEventBus(bus);
		v1Registry.setEventBus(bus);
	}

	@Override
	public synchronized boolean isCurrent(IProfile profile) {
		SimpleProfileRegistry currentRegistry = getCurrentRegistry(profile.getProfileId());
		if (currentRegistry == null)
			throw new IllegalArgumentException("Profile " + profile.getProfileId() + " does not exist in the profile registry.");
		return currentRegistry.isCurrent(profile);
	}

	@Override
	public synchronized void lockProfile(Profile profile) {
		SimpleProfileRegistry currentRegistry = getCurrentRegistry(profile.getProfileId());
		if (currentRegistry == null)
			throw new IllegalArgumentException("Profile " + profile.getProfileId() + " does not exist in the profile registry.");
		currentRegistry.lockProfile(profile);
	}

	@Override
	public synchronized boolean containsProfile(String key) {
		if (v2Registry.containsProfile(key))
			return true;
		return v1Registry.containsProfile(key);
	}

	@Override
	public synchronized void resetProfiles() {
		v2Registry.resetProfiles();
		v1Registry.resetProfiles();
	}

	@Override
	public synchronized void unlockProfile(IProfile profile) {
		SimpleProfileRegistry currentRegistry = getCurrentRegistry(profile.getProfileId());
		if (currentRegistry == null)
			throw new IllegalArgumentException("Profile " + profile.getProfileId() + " does not exist in the profile registry.");
		currentRegistry.unlockProfile(profile);
	}

	@Override
	public synchronized Profile validate(IProfile prof) {
		return getCurrentRegistry(prof.getProfileId()).validate(prof);
	}

	@Override
	public synchronized File getProfileDataDirectory(String id) {
		if (v2Registry.containsProfile(id)) {
			return v2Registry.getProfileDataDirectory(id);
		}
		if (v1Registry.containsProfile(id)) {
			return v1Registry.getProfileDataDirectory(id);
		}
		throw new IllegalStateException("Could not locate the profile with id " + id);
	}

	@Override
	public synchronized void start() {
		v2Registry.start();
		v1Registry.start();
	}

	@Override
	public synchronized void stop() {
		v2Registry.stop();
		v1Registry.stop();
	}

	// Returns the agent that owns the store now holding the profile, which can differ from the
	// agent of its destination before an update.
	public synchronized IProvisioningAgent getAgent(IProfile profile) {
		SimpleProfileRegistry currentRegistry = getCurrentRegistry(profile.getProfileId());
		if (currentRegistry == v1Registry) {
			return v1Agent;
		}
		if (currentRegistry == v2Registry) {
			return v2Agent;
		}
		throw new IllegalArgumentException("Profile " + profile.getProfileId() + " does not exist in the profile registry.");
	}

	// Applies the same rules as getDestinationRegistry but returns the matching agent's root
	// location, so the two methods must change together; the cast requires a Profile instance.
	public synchronized URI getAgentLocationForDestinationRegistry(IProfile profile) {
		if(profile.getProfileId().equals("launcher")) {
			return getAgentLocation(v1Agent).getRootLocation();
		}
		Version version = getLatestVersion("org.eclipse.equinox.p2.engine", (Profile) profile);
		if(version == null) {
			/* if no valid version is found, we consider this a pure pulse 2.x profile and install it to the 2.x registry */
			return getAgentLocation(v2Agent).getRootLocation();
		} else if (REGISTRY35_VERSION_RANGE.isIncluded(version)) {
			/* if an old P2 engine is found in the profile, we install it to 3.5 */
			return getAgentLocation(v1Agent).getRootLocation();
		} else {
			return getAgentLocation(v2Agent).getRootLocation();
		}
	}

	// Runs runV1GCCompatibility on a job thread; that method is not synchronized, so it reads
	// v1Registry while other calls may be in progress.
	private final class V1GCCompatibilityJob extends Job {
		
		private V1GCCompatibilityJob() {
			super("v1GCCompatibility");
		}
		protected IStatus run(IProgressMonitor monitor) {
			runV1GCCompatibility();
			return Status.OK_STATUS;
		}
		
	}

	// Applies the GC workaround to each v1 profile in turn.
	private void runV1GCCompatibility() {
		IProfile[] v1profiles = v1Registry.getProfiles();
		for(IProfile profile : v1profiles) {
			updateV1GCCompatibilityForProfile(profile);
		}
	}

	/* write the GC preferences file disabling the garbage collector in the profile's install folder */
	public void updateV1GCCompatibilityForProfile(IProfile profile) {
		// Skips profiles whose install folder is unset or missing; otherwise writes
		// configuration/.settings/org.eclipse.equinox.p2.garbagecollector.prefs below it.
		String location = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if(location == null)
			return;
		File eclipseInstallLocation = new File(location);
		if(eclipseInstallLocation.exists()) {
			File settingsLocation = new File(eclipseInstallLocation, "configuration/.settings");
			if(!settingsLocation.exists()) {
				settingsLocation.mkdirs();
			}
			File gcPreferences = new File(settingsLocation, "org.eclipse.equinox.p2.garbagecollector.prefs");
			// An existing preferences file is never overwritten, so repeated calls for the same
			// profile do nothing.
			if(!gcPreferences.exists()) {
				try {
					PrintWriter pw = new PrintWriter(new FileWriter(gcPreferences));
					try {
						pw.println("eclipse.preferences.version=1");
						pw.println("pulse_disabled_gc=true");
						/* setting both to be safe regardless of the detection sequence inside Eclipse preferences */
						pw.println("gc_enabled=false");
					} finally {
						pw.close();
					}
				} catch (IOException e) {
					// A write failure is only logged; the update that triggered it carries on.
					Logger.getLogger(CompatibilityProfileRegistry.class.getName()).log(Level.WARNING, "Could not create GC preferences file due to v1/v2 compatibility", e);
				}
			}
		}
	}

	// Every profile state property operation goes to the v2 store only, through P2Accessor.
	public IStatus setProfileStateProperties(String hiddenPropsID, long timestamp, Map<String, String> profileStateProperties) {
		return P2Accessor.SimpleProfileRegistry_setProfileStateProperties(v2Registry, hiddenPropsID, timestamp, profileStateProperties);		
	}
	
	public IStatus setProfileStateProperty(String profilePropertyID, long timestamp, String key, String value) {
		return P2Accessor.SimpleProfileRegistry_setProfileStateProperty(v2Registry, profilePropertyID, timestamp, key, value); 
	}

	public Map<String, String> getProfileStateProperties(String hiddenPropsID, long timestamp) {
		return P2Accessor.SimpleProfileRegistry_getProfileStateProperties(v2Registry, hiddenPropsID, timestamp); 
	}
	
	public Map<String, String> getProfileStateProperties(String hiddenPropsID, String prefix) {
		return P2Accessor.SimpleProfileRegistry_getProfileStateProperties(v2Registry, hiddenPropsID, prefix); 
	}

	public IStatus removeProfileStateProperties(String hiddenPropsID, long timestamp, Collection<String> keys) {
		return P2Accessor.SimpleProfileRegistry_removeProfileStateProperties(v2Registry, hiddenPropsID, timestamp, keys); 
	}		
	
	// Holds a properties snapshot together with the file's modification time at creation, so that
	// later changes to the file can be detected.
	class ProfileStateProperties {
		
		private String id;
		private File file;
		private long timestamp;
		private Properties properties;

		ProfileStateProperties(String id, File file, Properties properties) {
			this.id = id;
			this.file = file;
			this.properties = properties;
			// The timestamp is taken once at construction; isCurrent turns false as soon as the
			// file's lastModified value changes.
			this.timestamp = file.lastModified();
		}

		boolean isCurrent() {
			return file.lastModified() == timestamp;
		}

		String getId() {
			return id;
		}

		Properties getProperties() {
			return properties;
		}

	}

}
