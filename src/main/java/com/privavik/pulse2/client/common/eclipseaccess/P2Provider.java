/*
 * Holds the process-wide choice of p2 provisioning agent in static state (v2Agent, initialized,
 * registeredServices) and builds query and service lookups on top of it. initialize or
 * initializeExternalP2 stops every agent the OSGi registry returns, binds an agent to a location,
 * and publishes that agent and its location at top ranking. It then swaps the agent's metadata and
 * artifact repository managers, engine, planner, native touchpoint and configurator manipulator
 * for the client's own. uninitialize withdraws every tracked registration and publishes a
 * low-ranked agent whose getService returns null. service() sends names in osgiLevelServices to
 * the bundle context and all others to whichever agent getAgent returns at call time.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.DelegatingArtifactRepositoryManager;
import com.privavik.pulse2.client.common.DelegatingMetadataRepositoryManager;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.internal.ClientCommonActivator;
import com.privavik.pulse2.client.common.internal.PulseNativeTouchpoint;
import com.privavik.pulse2.client.common.internal.PulseUtil;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineArtifactRepositoryFactory;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMetadataRepositoryFactory;
import com.privavik.pulse2.common.IPulsePublicKeyService;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.core.AgentLocation;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.ActionManager;
import org.eclipse.equinox.internal.p2.engine.TouchpointManager;
import org.eclipse.equinox.internal.p2.metadata.expression.LDAPFilter;
import org.eclipse.equinox.internal.p2.metadata.expression.MatchExpression;
import org.eclipse.equinox.internal.provisional.configuratormanipulator.ConfiguratorManipulator;
import org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorImpl;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactRepositoryFactory;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.spi.MetadataRepositoryFactory;
import org.eclipse.equinox.simpleconfigurator.manipulator.SimpleConfiguratorManipulator;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.log.LogService;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Provides access to the P2 agent. Once initialized it points to a p2 agent
 * under the Pulse configuration directory. It can be uninitialized, which
 * releases that agent and registers a no-op agent instead. OSGi-level services
 * are requested from the bundle context, all other P2 services from the agent.
 */
@SuppressWarnings("restriction")
public class P2Provider {

    /**
     * Agent built by either initialize method; getAgent returns it only while initialized is true,
     * and uninitialize stops and clears it.
     */
    protected static IProvisioningAgent v2Agent;

    /**
     * Set at the start of either initialize method, before any lookup runs, so every service()
     * call made during initialization resolves through getAgent against the new v2Agent.
     */
    protected static boolean initialized;

    /**
     * Every OSGi registration made by this class, kept so unregisterServices can withdraw them
     * together; registerNoopAgent and unregisterServices lock on this set while changing it.
     */
    private static Set<ServiceRegistration> registeredServices = new HashSet<ServiceRegistration>();

    /**
     * Service names that service() looks up in the bundle context rather than in the agent; filled
     * once by the static block below, some entries as plain strings instead of class literals.
     */
    private static Set<String> osgiLevelServices = new HashSet<String>();

    static {
        osgiLevelServices.add(EnvironmentInfo.class.getName());
        osgiLevelServices.add(IPulsePublicKeyService.class.getName());
        osgiLevelServices.add(LogService.class.getName());
        osgiLevelServices.add(DebugOptions.class.getName());
        osgiLevelServices.add(PackageAdmin.class.getName());
        osgiLevelServices.add("org.eclipse.core.net.proxy.IProxyService");
        osgiLevelServices.add(SignedContentFactory.class.getName());
        osgiLevelServices
                .add("com.privavik.pulse.installer.validation.delegate.IInstallerInstanceValidator");
        osgiLevelServices.add(PlatformAdmin.class.getName());
        osgiLevelServices
                .add("com.privavik.pulse2.client.auth.addon.service.ILauncherLogin");
        osgiLevelServices
                .add("com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService");
    }

    /**
     * While initialized with a built agent, returns it directly; otherwise asks the OSGi registry,
     * which in OSGi prefers the highest-ranked registration, e.g. the no-op agent published at
     * ranking 10 after uninitialize.
     */
    public static IProvisioningAgent getAgent() {
        if (initialized && v2Agent != null) {
            return v2Agent;
        }

        return (IProvisioningAgent) ServiceHelper.getService(
                ClientCommonActivator.getDefault().getBundleContext(),
                IProvisioningAgent.SERVICE_NAME);
    }

    /**
     * Checks if the given IArtifactDescriptor is backing any IU.
     */
    public static IQuery<IInstallableUnit> createIUsForDescriptorQuery(
            final IArtifactDescriptor desc) {
        return new MatchQuery<IInstallableUnit>() {
            @Override
            public boolean isMatch(IInstallableUnit candidate) {
                // An IU whose artifact list is null never matches; otherwise it matches when any
                // of its keys equals the descriptor's key, e.g. an IU with keys {a, b} matches a
                // descriptor for b.
                if (candidate.getArtifacts() != null) {
                    for (Iterator it = candidate.getArtifacts().iterator(); it
                            .hasNext();) {
                        IArtifactKey key = (IArtifactKey) it.next();
                        if (key.equals(desc.getArtifactKey()))
                            return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Creates a query that matches an artifact key if it is contained in the
     * given collection of artifact keys.
     */
    public static IQuery<IArtifactKey> createIntersectingArtifactKeysQuery(
            final Collection<IArtifactKey> artifactRemovals) {
        return new MatchQuery<IArtifactKey>() {
            public boolean isMatch(IArtifactKey key) {
                // Scans the whole collection for each candidate key, so an empty collection
                // matches nothing; e.g. with removals {a, c}, key c matches and key b does not.
                for (Iterator it = artifactRemovals.iterator(); it.hasNext();) {
                    IArtifactKey candidate = (IArtifactKey) it.next();
                    if (key.equals(candidate))
                        return true;
                }
                return false;
            }
        };
    }

    /**
     * Matching is done by AnyRequirementQuery; this only wraps the given requirements.
     */
    public static AnyRequirementQuery createIUsForRequirementsQuery(
            final Collection<IRequirement> requirements) {
        return new AnyRequirementQuery(requirements);
    }

    /**
     * Matching is done by AnyPotentialRequirementQuery, which also receives the IUs to exclude.
     */
    public static AnyPotentialRequirementQuery createIUsForPotentialRequirementsQuery(
            final Collection<IRequirement> requirements,
            final Set<IInstallableUnit> excluded) {
        return new AnyPotentialRequirementQuery(requirements, excluded);
    }

    public static IQuery<IInstallableUnit> createSimpleIUQuery() {
        // Returns p2's shared constant matching every installable unit instead of building a new
        // query per call.
        return QueryUtil.ALL_UNITS;
    }

    public static IQuery<IInstallableUnit> createSimpleIUFragmentQuery() {
        return new MatchQuery<IInstallableUnit>() {
            @Override
            public boolean isMatch(IInstallableUnit candidate) {
                // Only IUs that implement IInstallableUnitFragment match; plain units are left
                // out.
                if (candidate instanceof IInstallableUnitFragment) {
                    return true;
                }
                return false;
            }
        };
    }

    public static IQuery<IInstallableUnit> createTargetCfgQuery() {
        return new MatchQuery<IInstallableUnit>() {
            public boolean isMatch(IInstallableUnit candidate) {
                // Matching rests on the IU id alone, as judged by PulseUtil.isTargetCfgName.
                return PulseUtil.isTargetCfgName(candidate.getId());
            }
        };

    }

    public static ProvisioningContext createProvisioningContext(URI[] uris) {
        // Binds the context to whichever agent getAgent returns now, v2Agent while initialized;
        // only metadata repositories are set here.
        ProvisioningContext ctx = new ProvisioningContext(P2Provider.getAgent());
        ctx.setMetadataRepositories(uris);
        return ctx;
    }

    public static <E> E service(Class<E> type) {
        // Routing is by class name, e.g. service(LogService.class) goes to the bundle context
        // while service(IPlanner.class) goes to the agent.
        if (osgiLevelServices.contains(type.getName())) {
            return (E) ServiceHelper.getService(ClientCommonActivator
                    .getDefault().getBundleContext(), type.getName());
        } else {
            IProvisioningAgent agent = P2Provider.getAgent();
            // Without any agent the lookup yields null instead of failing.
            if (agent == null)
                return null;

            // The cast is unchecked, so an object of another type only fails where the caller
            // assigns the result.
            return (E) agent.getService(type.getName());
        }
    }

    public static Object service(String typeName) {
        // Same routing rule as the Class variant, returning the raw service object.
        if (osgiLevelServices.contains(typeName)) {
            return ServiceHelper.getService(ClientCommonActivator.getDefault()
                    .getBundleContext(), typeName);
        } else {
            IProvisioningAgent agent = P2Provider.getAgent();
            if (agent == null)
                return null;

            return agent.getService(typeName);
        }
    }

    /**
     * Attempts to access internal information about IMatchExpression contents
     * if possible.
     * 
     * @param match
     * @return "normalized" LDAP filter string
     */
    public static String getLDAPString(IMatchExpression<IInstallableUnit> match) {
        if (match == null)
            return null;

        // The cast is outside the try, so only failures after it are turned into null.
        MatchExpression expression = (MatchExpression) match;

        // Reads the first expression parameter; an empty parameter array or a first parameter that
        // is not an LDAPFilter ends in the catch and yields null.
        try {
            return ((LDAPFilter) expression.getParameters()[0]).toString();
        } catch (Exception e) {
            // not an LDAP filter expression
            return null;
        }
    }

    /**
     * Initialize the P2Provider to own localized profile and p2 agent. This
     * operation unregisters the services previously registered by this class
     * and stops the currently registered agents.
     */
    public static void initialize() {
        // Repeated calls do nothing until uninitialize clears the flag; the flag is shared with
        // initializeExternalP2.
        if (initialized) {
            return;
        }

        // Must come before the service() calls below, which rely on getAgent returning v2Agent
        // rather than a registry lookup.
        initialized = true;

        // Withdraws earlier registrations, including the no-op agent and location left by
        // uninitialize.
        unregisterServices();

        // The agent lives in a "v2" folder under the client configuration directory.
        URI agentURI = PulseURIUtil.normalize(new File(PulseClientPaths
                .getInstance().getConfigurationDirectory(), "v2").toURI());
        BundleContext bundleContext = ClientCommonActivator.getDefault()
                .getBundleContext();
        IProvisioningAgent agent = null;

        // stop all currently registered agents
        while ((agent = (IProvisioningAgent) ServiceHelper.getService(
                bundleContext, IProvisioningAgent.SERVICE_NAME)) != null) {
            // The loop repeats until the registry returns no agent, so it depends on a stopped
            // agent no longer being returned by the lookup.
            agent.stop();
        }

        // The loop above ends only when this same lookup returned null, so a new agent is normally
        // built below.
        v2Agent = (IProvisioningAgent) ServiceHelper.getService(bundleContext,
                IProvisioningAgent.SERVICE_NAME);

        // A fresh agent must be bound to the bundle context before services are asked of it.
        if (v2Agent == null) {
            v2Agent = new ProvisioningAgent();
            ((ProvisioningAgent) v2Agent).setBundleContext(bundleContext);
        }

        IAgentLocation agentLocation = (IAgentLocation) v2Agent
                .getService(IAgentLocation.SERVICE_NAME);

        // An existing location object is moved to the new URI through P2Accessor; otherwise a new
        // one is created and registered on the agent.
        if (agentLocation != null) {
            P2Accessor.AgentLocation_setLocation(
                    (org.eclipse.equinox.internal.p2.core.AgentLocation) agentLocation,
                    agentURI);
        } else {
            agentLocation = new AgentLocation(agentURI);
            v2Agent.registerService(IAgentLocation.class.getName(),
                    agentLocation);
        }

        // One dictionary serves both registrations below; the top ranking makes registry lookups
        // prefer them over other agents and locations.
        Dictionary<String, Object> props = new Hashtable<String, Object>(5);
        props.put("locationURI",
                String.valueOf(agentLocation.getRootLocation()));
        props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        props.put("agent.current",
                Boolean.TRUE.toString());

        // main Pulse agent locator service
        ServiceRegistration registration = bundleContext.registerService(
                IAgentLocation.SERVICE_NAME, agentLocation, props);
        registeredServices.add(registration);

        // register the agent itself as an OSGi service
        registration = bundleContext.registerService(
                IProvisioningAgent.SERVICE_NAME, v2Agent, props);
        registeredServices.add(registration);

        // install own metadata repository factory into the agent
        IMetadataRepositoryManager mdManager = P2Provider
                .service(IMetadataRepositoryManager.class);
        // The agent's current manager is removed first so the delegating manager below replaces it
        // rather than sitting beside it.
        if (mdManager != null) {
            v2Agent.unregisterService(IMetadataRepositoryManager.class
                    .getName(), mdManager);
        }
        // The offline factory is bound to v2Agent and handed to the delegating manager, which is
        // then registered under the p2 manager service name.
        OfflineMetadataRepositoryFactory metadataFactory = new OfflineMetadataRepositoryFactory();
        metadataFactory.setAgent(v2Agent);
        DelegatingMetadataRepositoryManager aManager = new DelegatingMetadataRepositoryManager(
                v2Agent, metadataFactory);
        v2Agent.registerService(IMetadataRepositoryManager.SERVICE_NAME,
                aManager);

        // install own artifact repository factory into the agent
        IArtifactRepositoryManager arManager = P2Provider
                .service(IArtifactRepositoryManager.class);
        if (arManager != null) {
            v2Agent.unregisterService(IArtifactRepositoryManager.class
                    .getName(), arManager);
        }
        OfflineArtifactRepositoryFactory artifactFactory = new OfflineArtifactRepositoryFactory();
        // getAgent returns v2Agent here because initialized is already set, so both factories
        // share the same agent.
        artifactFactory.setAgent(P2Provider.getAgent());
        DelegatingArtifactRepositoryManager aaManager = new DelegatingArtifactRepositoryManager(
                v2Agent, artifactFactory);
        v2Agent.registerService(IArtifactRepositoryManager.SERVICE_NAME,
                aaManager);

        // Now look for PulseMetadata and ArtfactRepositoryFactory
        // implementations from the Pulse UpdateSite. If we found one, then
        // let's delegate to those types.
        hookUpToUpdateSiteDelegate(aManager, aaManager);

        // install own engine
        IEngine engine = P2Provider.service(IEngine.class);
        if (engine != null) {
            v2Agent.unregisterService(IEngine.class.getName(), engine);
        }
        // Wraps whatever engine the agent had before, which is null when none was found.
        engine = new InterceptingEngine(engine);
        v2Agent.registerService(IEngine.class.getName(), engine);

        // install our own special NativeTouchpoint
        TouchpointManager o = P2Accessor.ActionManager_getTouchpointManager(P2Provider
                .service(ActionManager.class));
        // Looks up the native touchpoint entry by its p2 id in the manager's entry map; it is
        // replaced in place only when present.
        Object entry = P2Accessor.TouchpointManager_getTouchpointEntries(o)
                .get("org.eclipse.equinox.p2.native");
        if (entry != null) {
            P2Accessor.TouchpointEntry_replaceTouchpointImpl(entry,
                    new PulseNativeTouchpoint());
        }

        // install own planner
        IPlanner planner = P2Provider.service(IPlanner.class);
        if (planner != null) {
            v2Agent.unregisterService(IPlanner.class.getName(), planner);
        }
        // Unlike the engine, the new planner is not handed the previous planner.
        planner = new InterceptingPlanner();
        v2Agent.registerService(IPlanner.class.getName(), planner);

        // The framework admin ignores the ranking and takes the first manipulator it finds for the
        // configurator bundle, so p2's own one is disabled while this agent is initialized.
        setP2ManipulatorEnabled(false);
        // A new dictionary, since the agent registrations above keep the earlier one; the extra
        // property ties this manipulator to the simpleconfigurator bundle.
        props = new Hashtable<String, Object>(5);
        props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        props.put("org.eclipse.equinox.configurator.BundleSymbolicName",
                "org.eclipse.equinox.simpleconfigurator");
        registration = bundleContext
                .registerService(
                        new String[] {
                                ConfiguratorManipulator.class.getName(),
                                SimpleConfiguratorManipulator.class.getName() },
                        new SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper(),
                        props);
        // Tracked so uninitialize withdraws it before re-enabling p2's own manipulator component.
        registeredServices.add(registration);

        // now run the UI services hookup
        hookUpUIServices();
    }

    /**
     * Runs the same sequence as initialize but places the agent location at installDir itself,
     * leaves p2's manipulator component enabled and registers a plain
     * SimpleConfiguratorManipulatorImpl. It shares the initialized flag, so whichever initialize
     * method runs first stays in effect until uninitialize.
     */
    public static void initializeExternalP2(File installDir, String instanceID) {
        if (initialized) {
            return;
        }

        initialized = true;

        unregisterServices();

        // The install directory itself becomes the agent root, with no "v2" subfolder.
        URI agentURI = PulseURIUtil.normalize(installDir.toURI());
        BundleContext bundleContext = ClientCommonActivator.getDefault()
                .getBundleContext();
        IProvisioningAgent agent = null;
        while ((agent = (IProvisioningAgent) ServiceHelper.getService(
                bundleContext, IProvisioningAgent.SERVICE_NAME)) != null) {
            agent.stop();
        }
        v2Agent = (IProvisioningAgent) ServiceHelper.getService(bundleContext,
                IProvisioningAgent.SERVICE_NAME);
        if (v2Agent == null) {
            v2Agent = new ProvisioningAgent();
            ((ProvisioningAgent) v2Agent).setBundleContext(bundleContext);
        }

        IAgentLocation agentLocation = (IAgentLocation) v2Agent
                .getService(IAgentLocation.SERVICE_NAME);
        if (agentLocation != null) {
            P2Accessor.AgentLocation_setLocation(
                    (org.eclipse.equinox.internal.p2.core.AgentLocation) agentLocation,
                    agentURI);
        } else {
            agentLocation = new AgentLocation(agentURI);
            v2Agent.registerService(IAgentLocation.class.getName(),
                    agentLocation);
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(5);
        props.put("locationURI",
                String.valueOf(agentLocation.getRootLocation()));
        props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        props.put("agent.current",
                Boolean.TRUE.toString());

        // main Pulse agent locator service
        ServiceRegistration registration = bundleContext.registerService(
                IAgentLocation.SERVICE_NAME, agentLocation, props);
        registeredServices.add(registration);

        // register the agent itself as an OSGi service
        registration = bundleContext.registerService(
                IProvisioningAgent.SERVICE_NAME, v2Agent, props);
        registeredServices.add(registration);

        // install own metadata repository factory into the agent
        IMetadataRepositoryManager mdManager = P2Provider
                .service(IMetadataRepositoryManager.class);
        if (mdManager != null) {
            v2Agent.unregisterService(IMetadataRepositoryManager.class
                    .getName(), mdManager);
        }
        OfflineMetadataRepositoryFactory metadataFactory = new OfflineMetadataRepositoryFactory();
        metadataFactory.setAgent(v2Agent);
        DelegatingMetadataRepositoryManager aManager = new DelegatingMetadataRepositoryManager(
                v2Agent, metadataFactory);
        v2Agent.registerService(IMetadataRepositoryManager.SERVICE_NAME,
                aManager);

        // install own artifact repository factory into the agent
        IArtifactRepositoryManager arManager = P2Provider
                .service(IArtifactRepositoryManager.class);
        if (arManager != null) {
            v2Agent.unregisterService(IArtifactRepositoryManager.class
                    .getName(), arManager);
        }
        OfflineArtifactRepositoryFactory artifactFactory = new OfflineArtifactRepositoryFactory();
        // As in initialize, getAgent returns v2Agent here because the flag is already set.
        artifactFactory.setAgent(P2Provider.getAgent());
        DelegatingArtifactRepositoryManager aaManager = new DelegatingArtifactRepositoryManager(
                v2Agent, artifactFactory);
        v2Agent.registerService(IArtifactRepositoryManager.SERVICE_NAME,
                aaManager);

        // Now look for PulseMetadata and ArtfactRepositoryFactory
        // implementations from the Pulse UpdateSite. If we found one, then
        // let's delegate to those types.
        hookUpToUpdateSiteDelegate(aManager, aaManager);

        // install own engine
        IEngine engine = P2Provider.service(IEngine.class);
        if (engine != null) {
            v2Agent.unregisterService(IEngine.class.getName(), engine);
        }
        engine = new InterceptingEngine(engine);
        v2Agent.registerService(IEngine.class.getName(), engine);

        // install our own special NativeTouchpoint
        TouchpointManager o = P2Accessor.ActionManager_getTouchpointManager(P2Provider
                .service(ActionManager.class));
        Object entry = P2Accessor.TouchpointManager_getTouchpointEntries(o)
                .get("org.eclipse.equinox.p2.native");
        if (entry != null) {
            P2Accessor.TouchpointEntry_replaceTouchpointImpl(entry,
                    new PulseNativeTouchpoint());
        }

        // install own planner
        IPlanner planner = P2Provider.service(IPlanner.class);
        if (planner != null) {
            v2Agent.unregisterService(IPlanner.class.getName(), planner);
        }
        planner = new InterceptingPlanner();
        v2Agent.registerService(IPlanner.class.getName(), planner);

        props = new Hashtable<String, Object>(5);
        props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        props.put("org.eclipse.equinox.configurator.BundleSymbolicName",
                "org.eclipse.equinox.simpleconfigurator");
        // A plain SimpleConfiguratorManipulatorImpl, registered while p2's own manipulator
        // component remains enabled.
        registration = bundleContext.registerService(new String[] {
                ConfiguratorManipulator.class.getName(),
                SimpleConfiguratorManipulator.class.getName() },
                new SimpleConfiguratorManipulatorImpl(), props);
        registeredServices.add(registration);

        // now run the UI services hookup
        hookUpUIServices();
    }

    /**
     * Releases the customized agent and registers a no-op agent in its place.
     */
    public static void uninitialize() {
        // Unregistering first removes the custom agent's OSGi registrations, so the agent is
        // stopped here. v2Agent is then cleared, so getAgent() falls back to the service registry
        // and finds the no-op agent registered next.
        if (!initialized) {
            return;
        }

        // Cleared first, so later getAgent calls stop returning v2Agent and a new initialize call
        // is allowed.
        initialized = false;

        unregisterServices();
        // Re-enables the component initialize disabled; after initializeExternalP2 the component
        // was never disabled, so this only requests enabling again.
        setP2ManipulatorEnabled(true);

        if (v2Agent != null)
            v2Agent.stop();
        v2Agent = null;

        // Leaves a registered agent in place so registry lookups through getAgent still find one
        // after uninitialize.
        registerNoopAgent();
    }

    /**
     * Enables or disables the declarative-services component of p2's SimpleConfiguratorManipulator
     * and waits until that is done.
     */
    private static void setP2ManipulatorEnabled(boolean enabled) {
        // The component name passed below is the same as the manipulator bundle's symbolic name.
        BundleContext bundleContext = ClientCommonActivator.getDefault().getBundleContext();
        ServiceComponentRuntime runtime = ServiceHelper.getService(bundleContext, ServiceComponentRuntime.class);
        Bundle bundle = Platform.getBundle("org.eclipse.equinox.simpleconfigurator.manipulator");
        // When declarative services or the manipulator bundle is absent, nothing is switched.
        if (runtime == null || bundle == null)
            return;
        ComponentDescriptionDTO component = runtime.getComponentDescriptionDTO(bundle,
                "org.eclipse.equinox.simpleconfigurator.manipulator");
        // getValue waits for the runtime's promise to resolve, so the switch is finished on
        // return; any failure is logged as a warning and not rethrown.
        try {
            (enabled ? runtime.enableComponent(component) : runtime.disableComponent(component)).getValue();
        } catch (Exception e) {
            Logger.getLogger(P2Provider.class.getName()).log(Level.WARNING,
                    "Could not switch p2's configurator manipulator", e);
        }
    }

    /**
     * Stops every registered agent and publishes a placeholder agent and location under the temp
     * directory with low ranking; both registrations are tracked for the next unregisterServices.
     */
    private static void registerNoopAgent() {
        // The placeholder location is the JVM temp directory taken from java.io.tmpdir.
        URI agentURI = PulseURIUtil.normalize(new File(System
                .getProperty("java.io.tmpdir")).toURI());
        BundleContext bundleContext = ClientCommonActivator.getDefault()
                .getBundleContext();
        IProvisioningAgent agent = null;
        while ((agent = (IProvisioningAgent) ServiceHelper.getService(
                bundleContext, IProvisioningAgent.SERVICE_NAME)) != null) {
            agent.stop();
        }
        // Every lookup on this agent returns null, so service() finds nothing through it.
        agent = new ProvisioningAgent() {
            public Object getService(String serviceName) {
                return null;
            }
        };
        ((ProvisioningAgent) agent).setBundleContext(bundleContext);

        // Because getService always returns null, this lookup is always null and the else branch
        // always runs.
        IAgentLocation agentLocation = (IAgentLocation) agent
                .getService(IAgentLocation.SERVICE_NAME);

        if (agentLocation != null) {
            P2Accessor.AgentLocation_setLocation(
                    (org.eclipse.equinox.internal.p2.core.AgentLocation) agentLocation,
                    agentURI);
        } else {
            agentLocation = new AgentLocation(agentURI);
            agent.registerService(IAgentLocation.class.getName(), agentLocation);
        }

        Dictionary<String, Object> props = new Hashtable<String, Object>(5);
        props.put("locationURI",
                String.valueOf(agentLocation.getRootLocation()));
        // Ranking 10, below the Integer.MAX_VALUE used by the initialize methods, so their
        // registrations are preferred whenever both are present.
        props.put(Constants.SERVICE_RANKING, 10);
        props.put("agent.current",
                Boolean.TRUE.toString());

        // main Pulse agent locator service
        ServiceRegistration registration = bundleContext.registerService(
                IAgentLocation.SERVICE_NAME, agentLocation, props);
        // Tracked so the next initialize call withdraws the placeholder before publishing its own
        // agent.
        synchronized (registeredServices) {
            registeredServices.add(registration);
        }

        // register the agent itself as an OSGi service
        registration = bundleContext.registerService(
                IProvisioningAgent.SERVICE_NAME, agent, props);
        synchronized (registeredServices) {
            registeredServices.add(registration);
        }
    }

    /**
     * Withdraws every tracked registration and empties the set, all under the set's lock.
     */
    protected static void unregisterServices() {
        synchronized (registeredServices) {
            for (ServiceRegistration service : registeredServices) {
                try {
                    // Failures are ignored so one registration that is already gone, for which
                    // OSGi throws IllegalStateException, does not stop the rest.
                    service.unregister();
                } catch (Exception e) {
                }
            }
            registeredServices.clear();
        }
    }

    /**
     * Installs factories from the optional update-site bundle as delegates of the two managers;
     * when that bundle is absent the managers get no delegate factory.
     */
    private static void hookUpToUpdateSiteDelegate(
            DelegatingMetadataRepositoryManager aManager,
            DelegatingArtifactRepositoryManager aaManager) {
        Bundle bundle = Platform.getBundle("com.privavik.pulse2.client.updatesite");
        if (bundle != null) {
            try {
                Class<?> type = bundle
                        .loadClass("com.privavik.pulse2.client.updatesite.metadata.PulseMetadataRepositoryFactory");
                MetadataRepositoryFactory factory = (MetadataRepositoryFactory) type
                        .newInstance();
                // Set before the artifact class is loaded, so if only the artifact step fails the
                // metadata delegate stays installed.
                aManager.setDelegatingFactory(factory);

                type = bundle
                        .loadClass("com.privavik.pulse2.client.updatesite.artifact.PulseArtifactRepositoryFactory");
                ArtifactRepositoryFactory aaFactory = (ArtifactRepositoryFactory) type
                        .newInstance();
                aaManager.setDelegatingFactory(aaFactory);
            } catch (Exception e) {
                // Rethrown unchecked, so the initialize call fails after initialized is set and
                // earlier registrations are made.
                throw new IllegalStateException(
                        "Could not instantiate delegate PulseMetadata or ArtifactRepositoryFactory",
                        e);
            }
        }
    }

    /**
     * Registers the client's UIServices implementation on the current agent, then points an active
     * p2 UI at v2Agent by reflection.
     */
    private static void hookUpUIServices() {
        // intercept call to UIServices
        Bundle bundle = Platform.getBundle("com.privavik.pulse.client.common.ui");
        if (bundle != null) {
            try {
                Class<?> type = bundle
                        .loadClass("com.privavik.pulse.client.common.ui.PulseUIServices");
                Object uiServices = type.newInstance();
                // While initialized this is v2Agent, so the UI services land on the new agent.
                P2Provider.getAgent().registerService(
                        UIServices.class.getName(), uiServices);
            } catch (Exception e) {
                // A missing class or failed instantiation aborts initialization, unlike the
                // reflective part below, which only logs.
                throw new IllegalStateException(
                        "Could not instantiate PulseUIServices", e);
            }
        }

        // initialize the ProvisioningUI with our p2 agent (if applicable) to
        // clean up references to internal agent
        bundle = Platform.getBundle("org.eclipse.equinox.p2.ui");
        // Only an active p2 UI bundle is touched; a resolved but inactive one is left alone.
        if (bundle != null && bundle.getState() == Bundle.ACTIVE) {
            try {
                Class<?> type = bundle
                        .loadClass("org.eclipse.equinox.internal.p2.ui.ProvUIActivator");
                // Reads the activator's static "plugin" field, then that instance's "ui" and
                // "session" fields.
                Field pluginField = type.getDeclaredField("plugin");
                pluginField.setAccessible(true);
                Object plugin = pluginField.get(null);
                Field uiField = type.getDeclaredField("ui");
                uiField.setAccessible(true);
                Object ui = uiField.get(plugin);
                Field sessionField = type.getDeclaredField("session");
                sessionField.setAccessible(true);
                Object session = sessionField.get(plugin);
                // Replaces the session's agent field so the UI session works against v2Agent.
                if (session != null) {
                    Field agentField = session.getClass().getDeclaredField(
                            "agent");
                    agentField.setAccessible(true);
                    agentField.set(session, v2Agent);
                }
                // The ui object is registered on v2Agent only when a session exists, under the p2
                // ProvisioningUI service name.
                if (session != null) {
                    v2Agent.registerService(
                            "org.eclipse.equinox.p2.ui.ProvisioningUI", ui);
                }
            } catch (Throwable e) {
                // Catches Throwable, so missing fields or access failures are logged as a warning
                // and initialization carries on.
                Logger.getLogger(P2Provider.class.getName()).log(
                        Level.WARNING,
                        "Could not clean up existing referenced to old p2 agents.",
                        e);
            }
        }

    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Agent view that answers the location lookup with its own IAgentLocation and passes every
     * other lookup to the current v2Agent; it can neither register nor unregister services, and
     * stop does nothing.
     */
    private static final class DelegatingProvisioningAgent implements
            IProvisioningAgent {
        private final IAgentLocation v1AgentLocation;

        private DelegatingProvisioningAgent(IAgentLocation v1AgentLocation) {
            this.v1AgentLocation = v1AgentLocation;
        }

        @Override
        public void unregisterService(String serviceName, Object service) {
            // Any attempt to change services through this view fails with IllegalAccessError.
            throw new IllegalAccessError(
                    "unregisterService should not be called on the v1 agent");
        }

        @Override
        public void stop() {
        }

        @Override
        public void registerService(String serviceName, Object service) {
            throw new IllegalAccessError(
                    "registerService should not be called on the v1 agent");
        }

        @Override
        public Object getService(String serviceName) {
            // Only the exact IAgentLocation service name is answered locally.
            if (serviceName.equals(IAgentLocation.SERVICE_NAME)) {
                return v1AgentLocation;
            }

            // Resolved against v2Agent at call time, so the view follows later re-initialization
            // and needs v2Agent to be set when called.
            return v2Agent.getService(serviceName);
        }
    }

}
