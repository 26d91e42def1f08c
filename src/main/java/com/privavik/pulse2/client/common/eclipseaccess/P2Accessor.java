/*
 * Bridges this client to p2 and Equinox internals whose shape differs between Eclipse releases, by
 * reading and writing non-public fields and calling non-public methods, constructors and inner
 * types through reflection. A lazy, once-only initialize() resolves every handle into static
 * fields. Where a member has two known signatures, it probes one and falls back to the other,
 * recording in a boolean flag which form was bound. Every public static wrapper calls initialize()
 * first, directly or through an overload, and then dispatches on those flags. Required lookups
 * collect their failures in one MultiStatus and make initialization throw APIBridgingException,
 * while LOCAL_FIRST_COMPARATOR, the profile-state methods, RepositoryTransport and the p2 UI
 * handles are optional and may stay null. Failures inside a target come back as
 * InvocationTargetException, which wrappers either unwrap into the checked exception they declare
 * or rewrap as APIBridgingException.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxManipulatorImpl;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorSelector;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorSelector.MirrorInfo;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.core.AgentLocation;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.ActionManager;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.engine.SurrogateProfileHandler;
import org.eclipse.equinox.internal.p2.engine.TouchpointManager;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.EclipseTouchpoint;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.LazyManipulator;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.PlatformConfigurationWrapper;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.actions.CollectAction;
import org.eclipse.equinox.internal.p2.update.Configuration;
import org.eclipse.equinox.internal.p2.update.ConfigurationParser;
import org.eclipse.equinox.internal.p2.update.ConfigurationWriter;
import org.eclipse.equinox.internal.p2.update.Site;
import org.eclipse.equinox.internal.provisional.configuratormanipulator.ConfiguratorManipulator;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorImpl;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.spi.Touchpoint;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.spi.AbstractRepository;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A class to provide convenient access to the APIs changing between Eclipse 3.6 and Eclipse 3.7.
 */
public class P2Accessor extends APIAccessor {

    /**
     * Guards the lazy lookup in initialize(). It is read without a lock on the fast path and
     * written true only after every handle below is assigned and all required ones were found, so
     * a thread that sees true also sees the handles. It stays false when initialization throws, so
     * the next call retries the whole lookup.
     */
    private static volatile boolean isInitialized = false;

    /**
     * Handles to MirrorRequest internals; target and descriptor are fields read and written
     * directly by the MirrorRequest_* wrappers.
     */
    private static Field mirrorRequest_target;
    private static Field mirrorRequest_descriptor;
    /**
     * Bound to whichever getDestinationDescriptor signature initialize() found; the flag below
     * tells the wrapper whether to pass a trailing true.
     */
    private static Method mirrorRequest_getDestinationDescriptor;
    /**
     * True when getDestinationDescriptor takes a trailing boolean (p2 2.x).
     */
    private static boolean mirrorRequest_getDestinationDescriptorWithFlag;
    /**
     * extractRootCause on MirrorRequest, taking and returning an IStatus.
     */
    private static Method mirrorRequest_extractRootCause;

    /**
     * locationString and initialRank of MirrorSelector.MirrorInfo; initialRank is an int field, so
     * its getter unboxes the Integer the reflective read yields.
     */
    private static Field mirrorInfo_location;
    private static Field mirrorInfo_initialRank;

    /**
     * mirrors array and baseURI of a MirrorSelector; the mirrors field is also where the void form
     * of initMirrors leaves its result.
     */
    private static Field mirrorSelector_mirrors;
    private static Field mirrorSelector_baseURI;

    /**
     * Constructor for CompositeArtifactRepository; the flag after it records whether the bound
     * constructor takes a trailing IProgressMonitor, which decides the argument list in
     * CompositeArtifactRepository_new. The metadata pair below follows the same rule for
     * CompositeMetadataRepository_new.
     */
    private static Constructor<CompositeArtifactRepository> compositeArtifactRepository;
    private static boolean compositeArtifactRepositoryWithProgress;
    private static Constructor<CompositeMetadataRepository> compositeMetadataRepository;
    private static boolean compositeMetadataRepositoryWithProgress;
    private static Field compositeArtifactRepository_loadedRepos;
    /**
     * Constructor of the ChildInfo inner type of CompositeArtifactRepository that takes one
     * IArtifactRepository; it stays null when the inner type is not found.
     */
    private static Constructor<Object> compositeArtifactRepository_childInfo_new;

    private static Method collectAction_collect;

    private static Field abstractRepository_properties;

    private static Field abstractRepository_location;

    /**
     * getOperands() on ProvisioningPlan, whereas plan_operands further down is the List field
     * written by ProvisioningPlan_setOperands.
     */
    private static Method plan_getOperands;

    private static Method simplePlanner_gatherAvailableInstallableUnits;
    /**
     * True when gatherAvailableInstallableUnits takes a List and returns a Collection (p2 2.x).
     */
    private static boolean simplePlanner_gatherAvailableInstallableUnitsFromList;

    private static Method provisioningContext_getLoadedMetadataRepositories;
    private static Field provisioningContext_metadataRepositories;
    private static Field provisioningContext_artifactRepositories;
    /**
     * Static comparator on ProvisioningContext, looked up as optional; when it is null, the local
     * LOCAL_FIRST comparator sorts artifact URIs instead.
     */
    private static Field provisioningContext_LOCAL_FIRST_COMPARATOR;

    /**
     * getManipulator and getPlatformConfigurationWrapper are invoked with a null receiver, and
     * manipulators and wrappers are read with a null target, so all four are used as static
     * members of EclipseTouchpoint.
     */
    private static Method eclipseTouchpoint_getManipulator;
    private static Field eclipseTouchpoint_manipulators;
    /**
     * A SoftReference to the manager's list of unavailable repository URIs, used by
     * AbstractRepositoryManager_clearNotFound.
     */
    private static Field abstractRepositoryManager_unavailableRepositories;

    /**
     * The manager's repositories map and the object named as its lock; the two selective clear
     * methods synchronise on repositoryLock before touching the map.
     */
    private static Field abstractRepositoryManager_repositories;
    private static Field abstractRepositoryManager_repositoryLock;
    /**
     * profile field of ProvisioningPlan, rewritten by ProvisioningPlan_reparentToProfile.
     */
    private static Field plan_profile;

    /**
     * Static parse on ConfigurationParser taking a File and a URL and returning a Configuration.
     */
    private static Method configurationParser_parse;

    private static Field lazyManipulator_manipulator;

    private static Method eclipseTouchpoint_getPlatformConfigurationWrapper;

    /**
     * loadDelegate takes no arguments, and configuration and manipulator are fields read from the
     * same PlatformConfigurationWrapper; site_list is the List field of a Site.
     */
    private static Method platformConfigurationWrapper_loadDelegate;
    private static Field platformConfigurationWrapper_configuration;
    private static Field site_list;

    private static Method configurationWriter_save;
    private static Field eclipseTouchpoint_wrappers;
    private static Field platformConfigurationWrapper_manipulator;

    /**
     * store is the registry's File and self a String field; both are read directly, and self is
     * also written by SimpleProfileRegistry_setSelf.
     */
    private static Field simpleProfileRegistry_store;
    private static Field simpleProfileRegistry_self;

    /**
     * Constructor of the Parser inner type of SimpleProfileRegistry, with or without a
     * BundleContext argument, as the flag below records.
     */
    private static Constructor<? extends Object> simpleProfileRegistry_parser_new;
    /**
     * True when the Parser constructor takes no BundleContext (p2 2.x).
     */
    private static boolean simpleProfileRegistry_parser_newWithoutContext;
    private static Method simpleProfileRegistry_parser_parse;
    private static Method simpleProfileRegistry_parser_addProfilePlaceHolder;
    private static Method simpleProfileRegistry_parser_getProfileMap;
    /**
     * Optional profile-state methods; initialize() probes them against a status that is only
     * logged, so each stays null when missing and its wrapper then throws instead of invoking.
     */
    private static Method simpleProfileRegistry_getProfileStateProperties_long;
    private static Method simpleProfileRegistry_getProfileStateProperties_String;
    private static Method simpleProfileRegistry_removeProfileStateProperties;
    private static Method simpleProfileRegistry_setProfileStateProperty;
    private static Method simpleProfileRegistry_setProfileStateProperties;

    private static Field agentLocation_location;

    /**
     * Non-public AbstractRepositoryManager methods, invoked on a manager instance passed by the
     * caller.
     */
    private static Method abstractRepositoryManager_checkValidLocation;

    private static Method abstractRepositoryManager_addRepository;

    /**
     * Three steps of one call chain used by ProvisioningOperationRunner_suppressRestarts; all stay
     * null when the p2 UI bundle is absent.
     */
    private static Method provisioningUI_getDefaultUI;

    private static Method provisioningUI_getOperationRunner;

    private static Method provisioningOperationRunner_suppressRestart;

    private static Field surrogateProfileHandler_profileRegistry;

    /**
     * downloadArtifact on SimpleArtifactRepository, writing into an OutputStream and returning an
     * IStatus.
     */
    private static Method simpleArtifactRepository_downloadArtifact;

    /**
     * Fields of EquinoxManipulatorImpl holding a ServiceTracker and a ConfiguratorManipulator,
     * overwritten by the setter wrappers.
     */
    private static Field equinoxManipulatorImpl_cmTracker;

    private static Field equinoxManipulatorImpl_configuratorManipulator;

    /**
     * Members of the simpleconfigurator manipulator; getConfigFile and writeConfiguration are
     * invoked with a null receiver, the other two on an instance.
     */
    private static Method simpleConfiguratorManipulatorImpl_divideBundleInfos;

    private static Method simpleConfiguratorManipulatorImpl_getConfigFile;

    private static Method simpleConfiguratorManipulatorImpl_orderingInitialConfig;

    private static Method simpleConfiguratorManipulatorUtils_writeConfiguration;

    private static Field plan_operands;

    /**
     * Constructor taking an IProfile on whichever ProfileChangeRequest class initialize() loaded
     * from the director bundle; it stays null when that bundle is absent.
     */
    private static Constructor<?> profileChangeRequest_new;

    private static Field profileChangeRequest_profile;

    /**
     * Despite its name this holds the touchpointManager Field of ActionManager, which
     * ActionManager_getTouchpointManager reads.
     */
    private static Field actionManager_getTouchpointManager;

    private static Method touchpointManager_getTouchpointEntries;
    // TouchpointEntry inner class
    private static Class<? extends Object> touchpointEntry_class;
    /**
     * Fields of a TouchpointEntry instance: the Touchpoint it holds and its createdExtension
     * boolean.
     */
    private static Field touchpointEntry_touchpoint;
    private static Field touchpointEntry_createdExtension;

    /**
     * Static methods of RepositoryStatusHelper, loaded from the ECF transport bundle when it is
     * installed and otherwise from the p2 repository bundle.
     */
    private static Method repositoryStatusHelper_checkPermissionDenied;

    private static Method repositoryStatusHelper_checkFileNotFound;

    private static Method repositoryStatusHelper_unwind;

    private static Method repositoryStatusHelper_unwindCoreException;

    private static Method repositoryStatusHelper_wrap;

    /**
     * The Transport class from the p2 repository bundle. It is kept only when MirrorSelector has a
     * constructor accepting it; null selects the single-argument MirrorSelector constructor.
     */
    private static Class<?> transportClass;

    private static Constructor<MirrorSelector> mirrorSelector_new;

    /**
     * Bound to the initMirrors variant initialize() found; with the flag below set, the call
     * returns nothing and the wrapper reads the mirrors field instead.
     */
    private static Method mirrorSelector_initMirrors;
    /**
     * True when initMirrors returns nothing and fills the mirrors field (p2 2.x).
     */
    private static boolean mirrorSelector_initMirrorsFillsField;

    /**
     * Used where ProvisioningContext no longer has LOCAL_FIRST_COMPARATOR: file: URIs first.
     */
    private static final Comparator<URI> LOCAL_FIRST = new Comparator<URI>() {
        public int compare(URI u1, URI u2) {
            return Boolean.compare(!"file".equals(u1.getScheme()), !"file".equals(u2.getScheme())); //$NON-NLS-1$ //$NON-NLS-2$
        }
    };

    /**
     * read36 takes a URL; read37 takes a URI plus a trailing boolean and is looked up only when
     * the read36 lookup fails. SimpleArtifactRepositoryIO_read uses read36 whenever it is
     * non-null.
     */
    private static Method simpleArtifactRepositoryIO_read36;
    private static Method simpleArtifactRepositoryIO_read37;

    /**
     * getExtraRequirements and clearExtraRequirements on the ProfileChangeRequest class loaded in
     * initialize().
     */
    private static Method profileChangeRequest_getExtraRequirements;

    private static Method profileChangeRequest_clearExtraRequirements;

    /**
     * RepositoryTransport class with its stream and getLastModified methods and no-argument
     * constructor; all stay null when the class cannot be loaded.
     */
    private static Class<?> repositoryTransportClass;
    private static Method repositoryTransport_stream;
    private static Method repositoryTransport_getLastModified;
    private static Constructor<?> repositoryTransport_new;
    /**
     * Transport instance created on first use by either transport wrapper and reused by later
     * calls; volatile so a created instance is visible to other threads.
     */
    private static volatile Object repositoryTransport_instance;

    /**
     * Resolves every reflective handle once. The fast path returns without locking when the flag
     * is set; otherwise the class monitor serialises callers, and the flag is checked again inside
     * it so only the first thread performs the lookups.
     */
    private static void initialize() {
        if (isInitialized == true) {
            return;
        }
        synchronized (P2Accessor.class) {
            if (isInitialized == true) {
                return;
            }
            // Collects each failed required lookup. The getRequired* calls add to the status they
            // are given, and the whole set is reported by one APIBridgingException at the end
            // instead of stopping at the first gap.
            MultiStatus status =
                    new MultiStatus("com.privavik.pulse2.client.common", 0, "Could not find required API", null);
            // In the getRequiredMethod calls below, the class after the member name is the return
            // type and the rest are parameter types, as void.class shows for
            // configurationWriter_save; getRequiredField takes the field's type.
            abstractRepository_properties =
                    getRequiredField(status, AbstractRepository.class, "properties", Map.class);
            abstractRepository_location =
                    getRequiredField(status, AbstractRepository.class, "location", URI.class);
            abstractRepositoryManager_unavailableRepositories =
                    getRequiredField(status, AbstractRepositoryManager.class, "unavailableRepositories",
                            SoftReference.class);
            abstractRepositoryManager_repositoryLock =
                    getRequiredField(status, AbstractRepositoryManager.class, "repositoryLock", Object.class);
            abstractRepositoryManager_repositories =
                    getRequiredField(status, AbstractRepositoryManager.class, "repositories", Map.class);
            abstractRepositoryManager_checkValidLocation =
                    getRequiredMethod(status, AbstractRepositoryManager.class, "checkValidLocation", URI.class,
                            URI.class);
            abstractRepositoryManager_addRepository =
                    getRequiredMethod(status, AbstractRepositoryManager.class, "addRepository", boolean.class,
                            URI.class, boolean.class, boolean.class);
            actionManager_getTouchpointManager =
                    getRequiredField(status, ActionManager.class, "touchpointManager", TouchpointManager.class);
            agentLocation_location =
                    getRequiredField(status, AgentLocation.class, "location", URI.class);
            collectAction_collect =
                    getRequiredMethod(status, CollectAction.class, "collect", IArtifactRequest[].class,
                            IProvisioningAgent.class, IProfile.class, IInstallableUnit.class);

            // Probe pattern: the first signature is tried against a scratch MultiStatus built like
            // the main one, so a miss there does not fail initialization. If the probe is not OK,
            // the alternate signature is looked up against the main status, where a second miss
            // does count, and the flag records which form was bound.
            MultiStatus compositeArtifactProbe =
                    new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
            compositeArtifactRepository =
                    getRequiredConstructor(compositeArtifactProbe, CompositeArtifactRepository.class,
                            IArtifactRepositoryManager.class, CompositeRepositoryState.class);
            if (compositeArtifactProbe.isOK() == false) {
                compositeArtifactRepository =
                        getRequiredConstructor(status, CompositeArtifactRepository.class,
                                IArtifactRepositoryManager.class, CompositeRepositoryState.class,
                                IProgressMonitor.class);
                // Tells CompositeArtifactRepository_new to pass the caller's monitor as a third
                // argument.
                compositeArtifactRepositoryWithProgress = true;
            } else {
                compositeArtifactRepositoryWithProgress = false;
            }

            MultiStatus compositeMetadataProbe =
                    new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
            compositeMetadataRepository =
                    getRequiredConstructor(compositeMetadataProbe, CompositeMetadataRepository.class,
                            IMetadataRepositoryManager.class, CompositeRepositoryState.class);
            if (compositeMetadataProbe.isOK() == false) {
                compositeMetadataRepository =
                        getRequiredConstructor(status, CompositeMetadataRepository.class,
                                IMetadataRepositoryManager.class, CompositeRepositoryState.class,
                                IProgressMonitor.class);
                compositeMetadataRepositoryWithProgress = true;
            } else {
                compositeMetadataRepositoryWithProgress = false;
            }

            compositeArtifactRepository_loadedRepos =
                    getRequiredField(status, CompositeArtifactRepository.class, "loadedRepos", List.class);
            // The ChildInfo constructor is looked up only when the inner type resolved, leaving
            // the handle null otherwise.
            Class childInfoType =
                    getRequiredInnerType(status, CompositeArtifactRepository.class, "ChildInfo");
            if (childInfoType != null) {
                compositeArtifactRepository_childInfo_new =
                        getRequiredConstructor(status, childInfoType, IArtifactRepository.class);
            }
            configurationParser_parse =
                    getRequiredMethod(status, ConfigurationParser.class, "parse", Configuration.class, File.class,
                            URL.class);
            configurationWriter_save =
                    getRequiredMethod(status, ConfigurationWriter.class, "save", void.class, Configuration.class,
                            File.class, URL.class);
            // getManipulator returns a LazyManipulator and takes the agent and the profile.
            eclipseTouchpoint_getManipulator =
                    getRequiredMethod(status, EclipseTouchpoint.class, "getManipulator", LazyManipulator.class,
                            IProvisioningAgent.class, IProfile.class);
            eclipseTouchpoint_manipulators =
                    getRequiredField(status, EclipseTouchpoint.class, "manipulators", Map.class);
            eclipseTouchpoint_getPlatformConfigurationWrapper =
                    getRequiredMethod(status, EclipseTouchpoint.class, "getPlatformConfigurationWrapper",
                            PlatformConfigurationWrapper.class, IProvisioningAgent.class, IProfile.class,
                            LazyManipulator.class);
            eclipseTouchpoint_wrappers =
                    getRequiredField(status, EclipseTouchpoint.class, "wrappers", Map.class);
            lazyManipulator_manipulator =
                    getRequiredField(status, LazyManipulator.class, "manipulator", Manipulator.class);
            // The MirrorInfo location is read from a String field named locationString.
            mirrorInfo_location =
                    getRequiredField(status, MirrorInfo.class, "locationString", String.class);
            mirrorInfo_initialRank =
                    getRequiredField(status, MirrorInfo.class, "initialRank", int.class);
            mirrorRequest_target =
                    getRequiredField(status, MirrorRequest.class, "target", IArtifactRepository.class);
            mirrorRequest_descriptor =
                    getRequiredField(status, MirrorRequest.class, "descriptor", IArtifactDescriptor.class);
            MultiStatus destinationDescriptorProbe =
                    new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
            mirrorRequest_getDestinationDescriptor =
                    getRequiredMethod(destinationDescriptorProbe, MirrorRequest.class, "getDestinationDescriptor",
                            IArtifactDescriptor.class, IArtifactDescriptor.class);
            // A failed probe means the two-argument form is absent; the three-argument form
            // becomes required and the wrapper supplies true for its boolean.
            mirrorRequest_getDestinationDescriptorWithFlag = destinationDescriptorProbe.isOK() == false;
            if (mirrorRequest_getDestinationDescriptorWithFlag) {
                mirrorRequest_getDestinationDescriptor =
                        getRequiredMethod(status, MirrorRequest.class, "getDestinationDescriptor",
                                IArtifactDescriptor.class, IArtifactDescriptor.class, boolean.class);
            }
            mirrorRequest_extractRootCause =
                    getRequiredMethod(status, MirrorRequest.class, "extractRootCause", IStatus.class, IStatus.class);

            // Transport is loaded through the repository bundle's class loader. Any failure,
            // including a missing class, leaves transportClass null and selects the
            // single-argument MirrorSelector constructor.
            Bundle repositoryBundle = Platform.getBundle("org.eclipse.equinox.p2.repository");
            if (repositoryBundle != null) {
                try {
                    transportClass = repositoryBundle.loadClass("org.eclipse.equinox.internal.p2.repository.Transport");
                } catch (Exception e) {
                    // let's see what happens
                }
            }

            // The constructor taking a Transport is tried first. If it is missing, transportClass
            // is cleared so MirrorSelector_new will not pass a Transport to the single-argument
            // constructor.
            MultiStatus mirrorSelectorProbe = null;
            if (transportClass != null) {
                mirrorSelectorProbe =
                        new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
                mirrorSelector_new =
                        getRequiredConstructor(mirrorSelectorProbe, MirrorSelector.class, IRepository.class, transportClass);
                if (mirrorSelectorProbe.isOK() == false) {
                    transportClass = null;
                }
            }
            // The fallback constructor is recorded against the main status. When it is also
            // missing, the earlier probe's failures are merged in so the report lists both
            // attempted signatures.
            if (transportClass == null) {
                mirrorSelector_new =
                        getRequiredConstructor(status, MirrorSelector.class, IRepository.class);
                if (mirrorSelector_new == null) {
                    status.merge(mirrorSelectorProbe);
                }
            }
            mirrorSelector_mirrors =
                    getRequiredField(status, MirrorSelector.class, "mirrors", MirrorInfo[].class);
            mirrorSelector_baseURI =
                    getRequiredField(status, MirrorSelector.class, "baseURI", URI.class);
            MultiStatus initMirrorsProbe =
                    new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
            mirrorSelector_initMirrors =
                    getRequiredMethod(initMirrorsProbe, MirrorSelector.class, "initMirrors", MirrorInfo[].class,
                            IProgressMonitor.class);
            // When the array-returning initMirrors is missing, the void form is bound and
            // MirrorSelector_initMirrors reads the mirrors field after the call.
            mirrorSelector_initMirrorsFillsField = initMirrorsProbe.isOK() == false;
            if (mirrorSelector_initMirrorsFillsField) {
                mirrorSelector_initMirrors =
                        getRequiredMethod(status, MirrorSelector.class, "initMirrors", void.class,
                                IProgressMonitor.class);
            }
            plan_getOperands = getRequiredMethod(status, ProvisioningPlan.class, "getOperands", Operand[].class);
            plan_profile = getRequiredField(status, ProvisioningPlan.class, "profile", IProfile.class);
            plan_operands = getRequiredField(status, ProvisioningPlan.class, "operands", List.class);
            platformConfigurationWrapper_loadDelegate =
                    getRequiredMethod(status, PlatformConfigurationWrapper.class, "loadDelegate", void.class);
            platformConfigurationWrapper_configuration =
                    getRequiredField(status, PlatformConfigurationWrapper.class, "configuration",
                            Configuration.class);
            platformConfigurationWrapper_manipulator =
                    getRequiredField(status, PlatformConfigurationWrapper.class, "manipulator", Manipulator.class);
            provisioningContext_getLoadedMetadataRepositories =
                    getRequiredMethod(status, ProvisioningContext.class, "getLoadedMetadataRepositories", Set.class,
                            IProgressMonitor.class);
            provisioningContext_metadataRepositories =
                    getRequiredField(status, ProvisioningContext.class, "metadataRepositories", URI[].class);
            provisioningContext_artifactRepositories =
                    getRequiredField(status, ProvisioningContext.class, "artifactRepositories", URI[].class);
            // Gone from p2 2.x: optional, LOCAL_FIRST stands in for it.
            provisioningContext_LOCAL_FIRST_COMPARATOR =
                    getRequiredField(new MultiStatus(status.getPlugin(), 0, "", null), ProvisioningContext.class,
                            "LOCAL_FIRST_COMPARATOR", Comparator.class);
            // profileRegistry field of SurrogateProfileHandler, written by
            // SurrogateProfileHandler_setProfileRegistry.
            surrogateProfileHandler_profileRegistry =
                    getRequiredField(status, SurrogateProfileHandler.class, "profileRegistry",
                            SimpleProfileRegistry.class);

            // The p2 UI handles are optional as a group. With no UI bundle they stay null and
            // ProvisioningOperationRunner_suppressRestarts returns early. When the bundle is
            // present its classes are required, and a missing one throws at once instead of being
            // collected.
            Bundle uiBundle = Platform.getBundle("org.eclipse.equinox.p2.ui");
            if (uiBundle != null) {
                try {
                    Class c = uiBundle.loadClass("org.eclipse.equinox.p2.ui.ProvisioningUI");
                    Class c1 = uiBundle.loadClass("org.eclipse.equinox.internal.p2.ui.ProvisioningOperationRunner");
                    // getDefaultUI returns a ProvisioningUI and getOperationRunner returns a
                    // ProvisioningOperationRunner, per the return types passed here.
                    provisioningUI_getDefaultUI = getRequiredMethod(status, c, "getDefaultUI", c);
                    provisioningUI_getOperationRunner =
                            getRequiredMethod(status, c, "getOperationRunner", c1);
                    provisioningOperationRunner_suppressRestart =
                            getRequiredMethod(status, c1, "suppressRestart", void.class, boolean.class);
                } catch (ClassNotFoundException e) {
                    throw new APIBridgingException(
                            "Unable to find classes required as part of org.eclipse.equinox.p2.ui", e);
                }
            }

            // Needs downloadArtifact with a descriptor, an OutputStream and a monitor, returning
            // IStatus.
            simpleArtifactRepository_downloadArtifact =
                    getRequiredMethod(status, SimpleArtifactRepository.class, "downloadArtifact",
                            IStatus.class, IArtifactDescriptor.class, OutputStream.class, IProgressMonitor.class);

            // read36 keeps whatever the probe returned, so a miss leaves it null; only then is the
            // URI-and-boolean read looked up as required.
            MultiStatus readWithURLProbe =
                    new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);

            simpleArtifactRepositoryIO_read36 =
                    getRequiredMethod(readWithURLProbe, SimpleArtifactRepositoryIO.class, "read",
                            IArtifactRepository.class, URL.class, InputStream.class, IProgressMonitor.class);
            if (readWithURLProbe.isOK() == false) {
                simpleArtifactRepositoryIO_read37 =
                        getRequiredMethod(status, SimpleArtifactRepositoryIO.class, "read",
                                IArtifactRepository.class, URI.class, InputStream.class, IProgressMonitor.class,
                                boolean.class);
            }
            // Same probe pattern for gatherAvailableInstallableUnits: array in and array out
            // first, otherwise the form that takes a List and returns a Collection, which the
            // wrapper converts.
            MultiStatus gatherFromArrayProbe =
                    new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
            simplePlanner_gatherAvailableInstallableUnits =
                    getRequiredMethod(gatherFromArrayProbe, SimplePlanner.class, "gatherAvailableInstallableUnits",
                            IInstallableUnit[].class, IInstallableUnit[].class, ProvisioningContext.class,
                            IProgressMonitor.class);
            simplePlanner_gatherAvailableInstallableUnitsFromList = gatherFromArrayProbe.isOK() == false;
            if (simplePlanner_gatherAvailableInstallableUnitsFromList) {
                simplePlanner_gatherAvailableInstallableUnits =
                        getRequiredMethod(status, SimplePlanner.class, "gatherAvailableInstallableUnits",
                                Collection.class, List.class, ProvisioningContext.class, IProgressMonitor.class);
            }
            // store and self are fields of the registry instance, typed File and String.
            simpleProfileRegistry_store =
                    getRequiredField(status, SimpleProfileRegistry.class, "store", File.class);
            simpleProfileRegistry_self =
                    getRequiredField(status, SimpleProfileRegistry.class, "self", String.class);

            // Parser handles are resolved only when the inner type is found. The BundleContext
            // form is probed first, and the context-free form becomes required otherwise.
            Class parserType = getRequiredInnerType(status, SimpleProfileRegistry.class, "Parser");
            if (parserType != null) {
                MultiStatus parserWithContextProbe =
                        new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), null);
                simpleProfileRegistry_parser_new =
                        getRequiredConstructor(parserWithContextProbe, parserType, SimpleProfileRegistry.class,
                                BundleContext.class, String.class);
                simpleProfileRegistry_parser_newWithoutContext = parserWithContextProbe.isOK() == false;
                if (simpleProfileRegistry_parser_newWithoutContext) {
                    simpleProfileRegistry_parser_new =
                            getRequiredConstructor(status, parserType, SimpleProfileRegistry.class,
                                    String.class);
                }
                simpleProfileRegistry_parser_parse =
                        getRequiredMethod(status, parserType, "parse", void.class, File.class);
                simpleProfileRegistry_parser_addProfilePlaceHolder =
                        getRequiredMethod(status, parserType, "addProfilePlaceHolder", void.class,
                                String.class);
                simpleProfileRegistry_parser_getProfileMap =
                        getRequiredMethod(status, parserType, "getProfileMap", Map.class);
            }

            // Both EquinoxManipulatorImpl fields are required even though only the setters and one
            // getter use them.
            equinoxManipulatorImpl_configuratorManipulator =
                    getRequiredField(status, EquinoxManipulatorImpl.class, "configuratorManipulator",
                            ConfiguratorManipulator.class);
            equinoxManipulatorImpl_cmTracker =
                    getRequiredField(status, EquinoxManipulatorImpl.class, "cmTracker", ServiceTracker.class);

            // divideBundleInfos takes a Manipulator, two Lists and an int, and returns a boolean.
            simpleConfiguratorManipulatorImpl_divideBundleInfos =
                    getRequiredMethod(status, SimpleConfiguratorManipulatorImpl.class, "divideBundleInfos",
                            boolean.class, Manipulator.class, List.class, List.class, int.class);

            simpleConfiguratorManipulatorImpl_getConfigFile =
                    getRequiredMethod(status, SimpleConfiguratorManipulatorImpl.class, "getConfigFile", File.class,
                            Manipulator.class);

            simpleConfiguratorManipulatorImpl_orderingInitialConfig =
                    getRequiredMethod(status, SimpleConfiguratorManipulatorImpl.class, "orderingInitialConfig",
                            BundleInfo[].class, List.class);

            // writeConfiguration takes the BundleInfo array of the simpleconfigurator utils
            // package, a different type from the frameworkadmin BundleInfo imported at the top.
            simpleConfiguratorManipulatorUtils_writeConfiguration =
                    getRequiredMethod(
                            status,
                            org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorUtils.class,
                            "writeConfiguration", void.class,
                            org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo[].class, File.class);

            // Site.list is read raw and returned untyped by Site_getList.
            site_list = getRequiredField(status, Site.class, "list", List.class);

            // TouchpointEntry is an inner type of TouchpointManager; its touchpoint and
            // createdExtension fields are then looked up on that class.
            touchpointEntry_class =
                    getRequiredInnerType(status, TouchpointManager.class, "TouchpointEntry");
            touchpointManager_getTouchpointEntries =
                    getRequiredMethod(status, TouchpointManager.class, "getTouchpointEntries", Map.class);
            touchpointEntry_touchpoint =
                    getRequiredField(status, touchpointEntry_class, "touchpoint", Touchpoint.class);
            touchpointEntry_createdExtension =
                    getRequiredField(status, touchpointEntry_class, "createdExtension", boolean.class);

            // ProfileChangeRequest is tried first in the provisional package, then in the internal
            // director package. If neither loads, an error status is merged so initialization
            // fails with the other gaps. With no director bundle this block is skipped and the
            // constructor and profile field stay null.
            Bundle directorBundle = Platform.getBundle("org.eclipse.equinox.p2.director");
            if (directorBundle != null) {
                Class c = null;
                try {
                    c =
                            directorBundle.loadClass("org.eclipse.equinox.internal.provisional.p2.director.ProfileChangeRequest");
                } catch (Exception e) {
                    try {
                        c = directorBundle.loadClass("org.eclipse.equinox.internal.p2.director.ProfileChangeRequest");
                    } catch (Exception e1) {
                        status.merge(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
                                "Unable to load the ProfileChangeRequest class from p2.engine"));
                    }
                }
                if (c != null) {
                    profileChangeRequest_new =
                            getRequiredConstructor(status, c, IProfile.class);
                    profileChangeRequest_profile =
                            getRequiredField(status, c, "profile", IProfile.class);
                }
            }

            // RepositoryStatusHelper comes from the ECF transport bundle when it is installed,
            // otherwise from the p2 repository bundle. Unlike the collected lookups, a missing
            // class or the absence of both bundles throws immediately.
            Class c = null;
            try {
                Bundle ecfTransportBundle = Platform.getBundle("org.eclipse.equinox.p2.transport.ecf");
                if (ecfTransportBundle != null) {
                    c =
                            ecfTransportBundle.loadClass("org.eclipse.equinox.internal.p2.transport.ecf.RepositoryStatusHelper");
                } else if (repositoryBundle != null) {
                    c =
                            repositoryBundle.loadClass("org.eclipse.equinox.internal.p2.repository.RepositoryStatusHelper");
                }
            } catch (ClassNotFoundException e) {
                throw new APIBridgingException("Unable to find class required for transports", e);
            }
            if (c == null) {
                throw new APIBridgingException(
                        "No bundle containing RepositoryStatusHelper was found; unable to proceed", null);
            }

            // The ProfileChangeRequest class is loaded again here for the extra-requirements
            // methods, with the same two package names. This block requires it: a missing director
            // bundle or class throws at once.
            Class c1 = null;
            Bundle changeRequestBundle = Platform.getBundle("org.eclipse.equinox.p2.director");
            if (changeRequestBundle != null) {
                try {
                    c1 =
                            changeRequestBundle.loadClass("org.eclipse.equinox.internal.provisional.p2.director.ProfileChangeRequest");
                } catch (ClassNotFoundException e) {
                    // fall back to the non-provisional location below
                }
                if (c1 == null) {
                    try {
                        c1 = changeRequestBundle.loadClass("org.eclipse.equinox.internal.p2.director.ProfileChangeRequest");
                    } catch (ClassNotFoundException e) {
                        throw new APIBridgingException("Unable to find class required for profile change request", e);
                    }
                }
            }
            if (c1 == null) {
                throw new APIBridgingException("Unable to find class required for profile change request", null);
            }

            // getExtraRequirements returns a Collection, and clearExtraRequirements returns
            // nothing.
            profileChangeRequest_getExtraRequirements =
                    getRequiredMethod(status, c1, "getExtraRequirements", Collection.class);
            profileChangeRequest_clearExtraRequirements =
                    getRequiredMethod(status, c1, "clearExtraRequirements", void.class);
            // Each RepositoryStatusHelper method below is invoked with a null receiver by its
            // wrapper.
            repositoryStatusHelper_checkPermissionDenied =
                    getRequiredMethod(status, c, "checkPermissionDenied", void.class, Throwable.class);
            repositoryStatusHelper_checkFileNotFound =
                    getRequiredMethod(status, c, "checkFileNotFound", void.class, Throwable.class, URI.class);
            repositoryStatusHelper_unwind =
                    getRequiredMethod(status, c, "unwind", Throwable.class, Throwable.class);
            repositoryStatusHelper_unwindCoreException =
                    getRequiredMethod(status, c, "unwindCoreException", CoreException.class, CoreException.class);
            repositoryStatusHelper_wrap =
                    getRequiredMethod(status, c, "wrap", CoreException.class, Throwable.class);

            // RepositoryTransport follows the same bundle preference as RepositoryStatusHelper.
            // Load failures are swallowed and leave the class null, which the branch below turns
            // into an INFO log and null transport handles.
            Bundle ecfTransportBundle = Platform.getBundle("org.eclipse.equinox.p2.transport.ecf");
            if (ecfTransportBundle != null) {
                try {
                    repositoryTransportClass =
                            ecfTransportBundle.loadClass("org.eclipse.equinox.internal.p2.transport.ecf.RepositoryTransport");
                } catch (Exception e) {
                    // let's see what happens
                }
            } else {
                try {
                    repositoryTransportClass =
                            repositoryBundle.loadClass("org.eclipse.equinox.internal.p2.repository.RepositoryTransport");
                } catch (Exception e) {
                    // let's see what happens
                }
            }
            if (repositoryTransportClass != null) {
                // The no-argument constructor is what the transport wrappers call through
                // newInstance when creating the shared instance.
                repositoryTransport_new = getRequiredConstructor(status, repositoryTransportClass);
                repositoryTransport_stream =
                        getRequiredMethod(status, repositoryTransportClass, "stream", InputStream.class, URI.class,
                                IProgressMonitor.class);
                repositoryTransport_getLastModified =
                        getRequiredMethod(status, repositoryTransportClass, "getLastModified", long.class, URI.class,
                                IProgressMonitor.class);
            } else {
                Logger.getLogger(P2Accessor.class.getName()).log(
                        Level.INFO,
                        "Unable to find RepositoryTransport in E37 or E36 locations; no transport will be available.");
            }

            // test for optional profile methods added in E3.7 and ignore failures
            MultiStatus profileStateStatus = new MultiStatus("com.privavik.pulse2.client.common", 0, "", null);
            // These five lookups use their own status, which is only logged, so any of them can be
            // null after a successful initialize(); the matching wrappers check for null before
            // invoking.
            simpleProfileRegistry_getProfileStateProperties_long =
                    getRequiredMethod(profileStateStatus, SimpleProfileRegistry.class, "getProfileStateProperties", Map.class,
                            String.class, long.class);
            simpleProfileRegistry_getProfileStateProperties_String =
                    getRequiredMethod(profileStateStatus, SimpleProfileRegistry.class, "getProfileStateProperties", Map.class,
                            String.class, String.class);
            simpleProfileRegistry_removeProfileStateProperties =
                    getRequiredMethod(profileStateStatus, SimpleProfileRegistry.class, "removeProfileStateProperties",
                            IStatus.class, String.class, long.class, Collection.class);
            simpleProfileRegistry_setProfileStateProperties =
                    getRequiredMethod(profileStateStatus, SimpleProfileRegistry.class, "setProfileStateProperties", IStatus.class,
                            String.class, long.class, Map.class);
            simpleProfileRegistry_setProfileStateProperty =
                    getRequiredMethod(profileStateStatus, SimpleProfileRegistry.class, "setProfileStateProperty", IStatus.class,
                            String.class, long.class, String.class, String.class);
            if (profileStateStatus.isOK() == false) {
                Logger.getLogger(P2Accessor.class.getName()).log(Level.INFO,
                        "Unable to find 3.7+ SimpleProfileRegistry API, ignoring.");
            }
            // end of optional API

            if (status.isOK() == false) {
                // Thrown inside the lock and before the flag is set, so partly assigned handles
                // are never treated as ready; each later call repeats the lookup and throws again
                // while the API is still missing.
                throw new APIBridgingException(status);
            }
            // Volatile write done last, after all handle assignments, so readers on the
            // unsynchronised fast path see a complete set.
            isInitialized = true;
        }
    }

    /**
     * Overwrites the repository's private location field; the URI is not checked here.
     */
    public static void AbstractRepository_setLocation(AbstractRepository repository, URI location) {
        initialize();
        setFieldValue(abstractRepository_location, repository, location);
    }

    /**
     * Calls EclipseTouchpoint.getManipulator with a null receiver. An exception thrown inside it
     * arrives as InvocationTargetException and is rewrapped.
     */
    public static LazyManipulator EclipseTouchpoint_getManipulator(IProvisioningAgent agent, IProfile profile) {
        initialize();
        try {
            return (LazyManipulator) invokeMethod(eclipseTouchpoint_getManipulator, null, agent, profile);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}", mirrorRequest_getDestinationDescriptor,
                            agent), e);
        }
    }

    /**
     * Returns the static manipulators map as read from the field, typed by unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static Map<IProfile, LazyManipulator> EclipseTouchpoint_getManipulators() {
        initialize();
        return (Map<IProfile, LazyManipulator>) getFieldValue(eclipseTouchpoint_manipulators, null);
    }

    /**
     * Reads the mirror request's target repository from its field.
     */
    public static IArtifactRepository MirrorRequest_getTarget(MirrorRequest mirrorRequest) {
        initialize();
        return (IArtifactRepository) getFieldValue(mirrorRequest_target, mirrorRequest);
    }

    /**
     * Can return null when the context holds no metadata URIs; unlike the artifact variant there
     * is no fallback and no sorting.
     */
    public static URI[] ProvisioningContext_getMetadataRepositories(ProvisioningContext context) {
        initialize();
        return (URI[]) getFieldValue(provisioningContext_metadataRepositories, context);
    }

    /**
     * Reads the context's artifact URIs. When that field is null, it asks the agent's
     * IArtifactRepositoryManager for its known repositories with flag 0, which selects all of
     * them. The array is then sorted in place with local repositories first, using the context's
     * comparator when one was found, else LOCAL_FIRST.
     */
    public static URI[] ProvisioningContext_getArtifactRepositories(ProvisioningContext context) {
        initialize();
        URI[] result = (URI[]) getFieldValue(provisioningContext_artifactRepositories, context);
        if (result == null) {
            // just get all repos...
            IArtifactRepositoryManager artifactRepositoryManager =
                    (IArtifactRepositoryManager) P2Provider.getAgent().getService(IArtifactRepositoryManager.SERVICE_NAME);
            result = artifactRepositoryManager.getKnownRepositories(0);
        }
        Arrays.sort(result, provisioningContext_LOCAL_FIRST_COMPARATOR == null ? LOCAL_FIRST
                : (Comparator<? super URI>) getFieldValue(provisioningContext_LOCAL_FIRST_COMPARATOR, null));
        return result;
    }

    /**
     * Invokes getLoadedMetadataRepositories on the context with the caller's monitor and casts the
     * result to a Set.
     */
    public static Set<IMetadataRepository> ProvisioningContext_getLoadedMetadataRepositories(
            ProvisioningContext provisioningContext, IProgressMonitor monitor) {
        initialize();
        try {
            return (Set<IMetadataRepository>) invokeMethod(
                    provisioningContext_getLoadedMetadataRepositories, provisioningContext, monitor);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            provisioningContext_getLoadedMetadataRepositories, provisioningContext), e);
        }
    }

    /**
     * Removes the URI from the manager's list of unavailable repositories. Returns quietly when
     * the SoftReference field is null or its list was already collected; List.remove drops only
     * the first equal URI and does nothing when the URI is absent.
     */
    @SuppressWarnings("unchecked")
    public static void AbstractRepositoryManager_clearNotFound(
            AbstractRepositoryManager abstractRepositoryManager, URI repository) {
        initialize();
        try {
            SoftReference<List<URI>> unavailableRepositoriesRef =
                    (SoftReference<List<URI>>) abstractRepositoryManager_unavailableRepositories
                            .get(abstractRepositoryManager);
            if (unavailableRepositoriesRef == null) {
                return;
            }
            List<URI> unavailableRepositories = unavailableRepositoriesRef.get();
            if (unavailableRepositories == null) {
                return;
            }
            unavailableRepositories.remove(repository);
        } catch (IllegalArgumentException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_unavailableRepositories, abstractRepositoryManager), e);
        } catch (IllegalAccessException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_unavailableRepositories, abstractRepositoryManager), e);
        }
    }

    /**
     * Empties the manager's repositories map in place when the field holds a Map. A non-Map value
     * is replaced by null in the field, and null is left alone. Reflective access failures become
     * APIBridgingException.
     */
    public static void AbstractRepositoryManager_resetInMemoryRepos(
            AbstractRepositoryManager repositoryManager) {
        initialize();
        try {
            Object reposObj = abstractRepositoryManager_repositories.get(repositoryManager);
            if (reposObj instanceof Map<?, ?>) {
                Map<?, ?> reposMap = (Map<?, ?>) reposObj;
                reposMap.clear();
            } else if (reposObj != null) {
                abstractRepositoryManager_repositories.set(repositoryManager, null);
            }
        } catch (IllegalArgumentException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_unavailableRepositories, repositoryManager), e);
        } catch (IllegalAccessException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_unavailableRepositories, repositoryManager), e);
        }
    }

    /**
     * Clears the wrapped repository in the in-memory repository wrapper for the specified
     * repositories.
     * 
     * @param repositoryManager
     * @param uris
     */
    public static void AbstractRepositoryManager_clearSpecificInMemoryRepos(
            AbstractRepositoryManager repositoryManager, Collection<URI> uris) {
        initialize();
        try {
            // Locks on the object in the manager's repositoryLock field for the whole lookup and
            // update.
            Object lock = abstractRepositoryManager_repositoryLock.get(repositoryManager);
            synchronized (lock) {
                Map<?, ?> reposMap =
                        (Map<?, ?>) abstractRepositoryManager_repositories.get(repositoryManager);
                if (reposMap != null) {
                    for (URI uri : uris) {
                        // Each URI is turned into the map's key form by getKey, and entries not
                        // found are skipped. For a hit, the field named repository on the stored
                        // object is set to null while the entry itself stays in the map.
                        Object inMemRepo = reposMap.get(getKey(uri));
                        if (inMemRepo != null) {
                            // getField finds public fields only, inherited ones included; when the
                            // stored object has none named repository, NoSuchFieldException is
                            // rewrapped below.
                            Field repositoryField = inMemRepo.getClass().getField("repository");
                            repositoryField.setAccessible(true);
                            repositoryField.set(inMemRepo, null);
                        }
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        } catch (IllegalAccessException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        } catch (SecurityException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        } catch (NoSuchFieldException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        }
    }

    /**
     * Clears the wrapped repository for all repositories that are local (in the file system)
     * 
     * @param repositoryManager
     */
    public static void AbstractRepositoryManager_clearLocalInMemoryRepos(
            AbstractRepositoryManager repositoryManager) {
        initialize();
        try {
            // Same lock as the selective clear, held while the map is walked.
            Object lock = abstractRepositoryManager_repositoryLock.get(repositoryManager);
            synchronized (lock) {
                Map<?, ?> reposMap =
                        (Map<?, ?>) abstractRepositoryManager_repositories.get(repositoryManager);
                if (reposMap != null) {
                    for (Entry<?, ?> entry : reposMap.entrySet()) {
                        // Keys are cast to String and lowercased, so FILE: and file: both match.
                        // getKey keeps the scheme's colon, so a local entry still starts with
                        // file: or, for a jar URI, with jar:file:. Example: file:_home_u_repo
                        // matches, http:__host_repo does not.
                        String key = ((String) entry.getKey()).toLowerCase();
                        if (key.startsWith("file:") || key.startsWith("jar:file:")) {
                            Object inMemRepo = entry.getValue();
                            if (inMemRepo != null) {
                                Field repositoryField = inMemRepo.getClass().getField("repository");
                                repositoryField.setAccessible(true);
                                repositoryField.set(inMemRepo, null);
                            }
                        }
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        } catch (IllegalAccessException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        } catch (SecurityException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        } catch (NoSuchFieldException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            abstractRepositoryManager_repositories, repositoryManager), e);
        }
    }

    private static String getKey(URI uri) {
        String key = uri.toString().replace('/', '_');
        if (key.endsWith("_")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    /**
     * Invokes extractRootCause on the request with the given status and returns the IStatus it
     * produces.
     */
    public static IStatus MirrorRequest_extractRootCause(MirrorRequest mirrorRequest, IStatus result) {
        initialize();
        try {
            return (IStatus) invokeMethod(mirrorRequest_extractRootCause, mirrorRequest, result);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            mirrorRequest_getDestinationDescriptor, mirrorRequest), e);
        }
    }

    /**
     * Passes true as the extra boolean when only the three-argument form exists, otherwise calls
     * the two-argument form; the returned descriptor comes straight from p2.
     */
    public static IArtifactDescriptor MirrorRequest_getDestinationDescriptor(MirrorRequest mirrorRequest,
            IArtifactDescriptor sourceDescriptor) {
        initialize();
        try {
            if (mirrorRequest_getDestinationDescriptorWithFlag) {
                return (IArtifactDescriptor) invokeMethod(mirrorRequest_getDestinationDescriptor, mirrorRequest,
                        sourceDescriptor, true);
            }
            return (IArtifactDescriptor) invokeMethod(mirrorRequest_getDestinationDescriptor, mirrorRequest,
                    sourceDescriptor);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            mirrorRequest_getDestinationDescriptor, mirrorRequest), e);
        }
    }

    /**
     * Replaces the request's descriptor field directly rather than through any method on
     * MirrorRequest.
     */
    public static void MirrorRequest_setDescriptor(MirrorRequest mirrorRequest,
            IArtifactDescriptor descriptor) {
        initialize();
        setFieldValue(mirrorRequest_descriptor, mirrorRequest, descriptor);
    }

    public static IArtifactDescriptor MirrorRequest_getDescriptor(MirrorRequest mirrorRequest) {
        initialize();
        return (IArtifactDescriptor) getFieldValue(mirrorRequest_descriptor, mirrorRequest);
    }

    public static String MirrorInfo_getLocation(MirrorInfo mirrorInfo) {
        initialize();
        return (String) getFieldValue(mirrorInfo_location, mirrorInfo);
    }

    /**
     * Unboxes the Integer that the reflective read returns for the int field.
     */
    public static int MirrorInfo_getInitialRank(MirrorInfo mirrorInfo) {
        initialize();
        return ((Integer) getFieldValue(mirrorInfo_initialRank, mirrorInfo)).intValue();
    }

    /**
     * Reads the selector's mirrors field as currently set, without running initMirrors.
     */
    public static MirrorInfo[] MirrorSelector_getMirrors(MirrorSelector mirrorSelector) {
        initialize();
        return (MirrorInfo[]) getFieldValue(mirrorSelector_mirrors, mirrorSelector);
    }

    public static URI MirrorSelector_getBaseURI(MirrorSelector mirrorSelector) {
        initialize();
        return (URI) getFieldValue(mirrorSelector_baseURI, mirrorSelector);
    }

    /**
     * Uses the Transport-taking constructor whenever initialize() kept transportClass, passing the
     * service P2Provider returns for that class; otherwise it builds the selector from the
     * repository alone. Constructor failures are rewrapped.
     */
    public static MirrorSelector MirrorSelector_new(IArtifactRepository repository) {
        initialize();
        try {
            if (transportClass != null) {
                return invokeConstructor(mirrorSelector_new, repository, P2Provider.service(transportClass));
            } else {
                return invokeConstructor(mirrorSelector_new, repository);
            }
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke the constructor of {0}",
                    mirrorSelector_new), e);
        }
    }

    /**
     * Invokes initMirrors. In the void form the returned object is null, so the mirrors field,
     * just filled by the call, is read instead; either way callers get the array.
     */
    public static MirrorInfo[] MirrorSelector_initMirrors(MirrorSelector mirrorSelector, IProgressMonitor monitor) {
        initialize();
        try {
            Object mirrors = invokeMethod(mirrorSelector_initMirrors, mirrorSelector, monitor);
            return mirrorSelector_initMirrorsFillsField ? MirrorSelector_getMirrors(mirrorSelector) : (MirrorInfo[]) mirrors;
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    mirrorSelector_initMirrors, null), e);
        }
    }

    /**
     * Passes the monitor only when the bound constructor takes one; otherwise the monitor is
     * ignored.
     */
    public static CompositeMetadataRepository CompositeMetadataRepository_new(
            IMetadataRepositoryManager repositoryManager, CompositeRepositoryState state, IProgressMonitor monitor) {
        initialize();
        try {
            if (compositeMetadataRepositoryWithProgress) {
                return invokeConstructor(compositeMetadataRepository, repositoryManager, state, monitor);
            } else {
                return invokeConstructor(compositeMetadataRepository, repositoryManager, state);
            }
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke the constructor of {0}",
                    compositeArtifactRepository), e);
        }
    }

    /**
     * Same dispatch as CompositeMetadataRepository_new, on the artifact constructor and its flag.
     */
    public static CompositeArtifactRepository CompositeArtifactRepository_new(
            IArtifactRepositoryManager repositoryManager, CompositeRepositoryState state, IProgressMonitor monitor) {
        initialize();
        try {
            if (compositeArtifactRepositoryWithProgress) {
                return invokeConstructor(compositeArtifactRepository, repositoryManager, state, monitor);
            } else {
                return invokeConstructor(compositeArtifactRepository, repositoryManager, state);
            }
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke the constructor of {0}",
                    compositeArtifactRepository), e);
        }
    }

    /**
     * Returns the composite's loadedRepos list; elements are left as Object because their type is
     * only reached reflectively.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> CompositeArtifactRepository_getLoadedRepositories(
            CompositeArtifactRepository compositeArtifactRepository) {
        initialize();
        return (List<Object>) getFieldValue(compositeArtifactRepository_loadedRepos, compositeArtifactRepository);
    }

    /**
     * Creates a ChildInfo for the repository, returned as Object because ChildInfo is only
     * reachable reflectively.
     */
    public static Object CompositeArtifactRepository_ChildInfo_new(IArtifactRepository repository) {
        initialize();
        try {
            return invokeConstructor(compositeArtifactRepository_childInfo_new, repository);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke the constructor of {0}",
                    compositeArtifactRepository_childInfo_new), e);
        }
    }

    /**
     * Static CollectAction.collect call. A ProvisionException thrown inside is rethrown as is, so
     * callers handle it as with a direct call; anything else becomes APIBridgingException.
     */
    public static IArtifactRequest[] CollectAction_collect(IProvisioningAgent agent, IProfile profile,
            IInstallableUnit iu) throws ProvisionException {
        initialize();
        try {
            return (IArtifactRequest[]) invokeMethod(collectAction_collect, null, agent, profile, iu);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ProvisionException) {
                // special case the ProvisionException
                throw (ProvisionException) e.getCause();
            }
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}", collectAction_collect, null), e);
        }
    }

    /**
     * Reads the private properties field rather than a public getter, typed String to String by
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> AbstractRepository_getRawPropeties(
            AbstractRepository<IArtifactKey> abstractRepository) {
        initialize();
        return (Map<String, String>) getFieldValue(abstractRepository_properties, abstractRepository);
    }

    /**
     * Overload for the interface type; the cast throws ClassCastException when the plan is not a
     * ProvisioningPlan.
     */
    public static Operand[] ProvisioningPlan_getOperands(IProvisioningPlan provisioningPlan) {
        return ProvisioningPlan_getOperands((ProvisioningPlan) provisioningPlan);
    }

    /**
     * Invokes getOperands on the plan and casts the result to an Operand array.
     */
    public static Operand[] ProvisioningPlan_getOperands(ProvisioningPlan provisioningPlan) {
        initialize();
        try {
            return (Operand[]) invokeMethod(plan_getOperands, provisioningPlan);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    plan_getOperands, provisioningPlan), e);
        }
    }

    public static void ProvisioningPlan_setOperands(IProvisioningPlan provisioningPlan, List<Operand> newOperands) {
        ProvisioningPlan_setOperands((ProvisioningPlan) provisioningPlan, newOperands);
    }

    /**
     * Replaces the plan's operands List field with the given list.
     */
    public static void ProvisioningPlan_setOperands(ProvisioningPlan provisioningPlan, List<Operand> newOperands) {
        initialize();
        setFieldValue(plan_operands, provisioningPlan, newOperands);
    }

    /**
     * In the List form the array is wrapped with Arrays.asList, null staying null, and the
     * returned Collection is copied into a new array sized to it, so both forms give callers an
     * array. Example: three profile IUs go in as a three-element list, and a returned collection
     * of five IUs becomes an IInstallableUnit array of length five.
     */
    public static IInstallableUnit[] SimplePlanner_gatherAvailableInstallableUnits(SimplePlanner simplePlanner,
            IInstallableUnit[] profileIUs, ProvisioningContext provisioningContext, IProgressMonitor progress) {
        initialize();
        try {
            if (simplePlanner_gatherAvailableInstallableUnitsFromList) {
                Collection<?> ius = (Collection<?>) invokeMethod(simplePlanner_gatherAvailableInstallableUnits,
                        simplePlanner, profileIUs == null ? null : Arrays.asList(profileIUs), provisioningContext,
                        progress);
                return ius.toArray(new IInstallableUnit[ius.size()]);
            }
            return (IInstallableUnit[]) invokeMethod(simplePlanner_gatherAvailableInstallableUnits, simplePlanner,
                    profileIUs, provisioningContext, progress);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(
                    MessageFormat.format("Could not invoke {0} on object {1}",
                            simplePlanner_gatherAvailableInstallableUnits, simplePlanner), e);
        }
    }

    /**
     * Sets the plan's profile field; the interface-typed plan is used as the target directly, so
     * it must be an instance that has that field.
     */
    public static void ProvisioningPlan_reparentToProfile(IProvisioningPlan plan, IProfile profile) {
        initialize();
        setFieldValue(plan_profile, plan, profile);
    }

    /**
     * Calls the static ConfigurationParser.parse with the file and the platform root URL.
     */
    public static Configuration ConfigurationParser_parse(File file, URL platformRoot) {
        initialize();
        try {
            return (Configuration) invokeMethod(configurationParser_parse, null, file, platformRoot);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke static {0}",
                    configurationParser_parse), e);
        }
    }

    /**
     * Reads the Manipulator held inside the LazyManipulator's field.
     */
    public static Manipulator LazyManipulator_getManipulator(LazyManipulator lazyManipulator) {
        initialize();
        return (Manipulator) getFieldValue(lazyManipulator_manipulator, lazyManipulator);
    }

    /**
     * Static call returning the PlatformConfigurationWrapper for the agent, profile and
     * manipulator.
     */
    public static PlatformConfigurationWrapper EclipseTouchpoint_getPlatformConfigurationWrapper(
            IProvisioningAgent provisioningAgent, IProfile profile, LazyManipulator lazyManipulator) {
        initialize();
        try {
            return (PlatformConfigurationWrapper) invokeMethod(eclipseTouchpoint_getPlatformConfigurationWrapper,
                    null, provisioningAgent, profile, lazyManipulator);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke static {0}",
                    eclipseTouchpoint_getPlatformConfigurationWrapper), e);
        }
    }

    /**
     * Calls loadDelegate on the wrapper; it takes no arguments and returns nothing.
     */
    public static void PlatformConfigurationWrapper_loadDelegate(
            PlatformConfigurationWrapper platformConfigurationWrapper) {
        initialize();
        try {
            invokeMethod(platformConfigurationWrapper_loadDelegate, platformConfigurationWrapper);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    platformConfigurationWrapper_loadDelegate, platformConfigurationWrapper), e);
        }
    }

    /**
     * Reads the wrapper's configuration field directly.
     */
    public static Configuration PlatformConfigurationWrapper_getConfiguration(
            PlatformConfigurationWrapper platformConfigurationWrapper) {
        initialize();
        return (Configuration) getFieldValue(platformConfigurationWrapper_configuration, platformConfigurationWrapper);
    }

    @SuppressWarnings("rawtypes")
    public static List Site_getList(Site site) {
        initialize();
        return (List) getFieldValue(site_list, site);
    }

    /**
     * Static ConfigurationWriter.save of the configuration to the file, with the platform root
     * URL.
     */
    public static void ConfigurationWriter_save(Configuration config, File file, URL platformRoot) {
        initialize();
        try {
            invokeMethod(configurationWriter_save, null, config, file, platformRoot);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke static {0}",
                    configurationWriter_save), e);
        }
    }

    /**
     * Returns the static wrappers map of EclipseTouchpoint, typed by unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static Map<IProfile, PlatformConfigurationWrapper> EclipseTouchpoint_getWrappers() {
        initialize();
        return (Map<IProfile, PlatformConfigurationWrapper>) getFieldValue(eclipseTouchpoint_wrappers, null);
    }

    public static Manipulator PlatformConfigurationWrapper_getManipulator(
            PlatformConfigurationWrapper wrapper) {
        initialize();
        return (Manipulator) getFieldValue(platformConfigurationWrapper_manipulator, wrapper);
    }

    public static File SimpleProfileRegistry_getStore(SimpleProfileRegistry simpleProfileRegistry) {
        initialize();
        return (File) getFieldValue(simpleProfileRegistry_store, simpleProfileRegistry);
    }

    public static String SimpleProfileRegistry_getSelf(SimpleProfileRegistry simpleProfileRegistry) {
        initialize();
        return (String) getFieldValue(simpleProfileRegistry_self, simpleProfileRegistry);
    }

    /**
     * Overwrites the registry's self field.
     */
    public static void SimpleProfileRegistry_setSelf(SimpleProfileRegistry simpleProfileRegistry, String self) {
        initialize();
        setFieldValue(simpleProfileRegistry_self, simpleProfileRegistry, self);
    }

    /**
     * The BundleContext is dropped when only the context-free Parser constructor exists, so its
     * value does not matter in that case. The parser is returned as Object because its type is
     * only reached reflectively.
     */
    public static Object SimpleProfileRegistry_Parser_new(SimpleProfileRegistry registry, BundleContext context,
            String defaultProfile) {
        initialize();
        try {
            if (simpleProfileRegistry_parser_newWithoutContext) {
                return invokeConstructor(simpleProfileRegistry_parser_new, registry, defaultProfile);
            }
            return invokeConstructor(simpleProfileRegistry_parser_new, registry, context, defaultProfile);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke the constructor of {0}",
                    simpleProfileRegistry_parser_new), e);
        }
    }

    /**
     * An IOException raised by the parser is rethrown unchanged, matching the checked exception
     * declared here; other failures are rewrapped.
     */
    public static void SimpleProfileRegistry_Parser_parse(Object parser, File store) throws IOException {
        initialize();
        try {
            invokeMethod(simpleProfileRegistry_parser_parse, parser, store);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    simpleProfileRegistry_parser_parse, parser), e);
        }
    }

    /**
     * Adds a placeholder entry for the profile id through the parser.
     */
    public static void SimpleProfileRegistry_Parser_addProfilePlaceHolder(Object parser, String profileId) {
        initialize();
        try {
            invokeMethod(simpleProfileRegistry_parser_addProfilePlaceHolder, parser, profileId);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    simpleProfileRegistry_parser_addProfilePlaceHolder, parser), e);
        }
    }

    /**
     * Returns the parser's profile map, keyed by String and cast to Profile values.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Profile> SimpleProfileRegistry_Parser_getProfileMap(Object parser) {
        initialize();
        try {
            return (Map<String, Profile>) invokeMethod(simpleProfileRegistry_parser_getProfileMap, parser);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    simpleProfileRegistry_parser_getProfileMap, parser), e);
        }
    }

    /**
     * Overwrites the agent location's private URI field.
     */
    public static void AgentLocation_setLocation(AgentLocation agentLocation, URI location) {
        initialize();
        setFieldValue(agentLocation_location, agentLocation, location);
    }

    /**
     * Returns whatever checkValidLocation yields for the location on this manager.
     */
    public static URI AbstractRepositoryManager_checkValidLocation(
            AbstractRepositoryManager<?> manager, URI location) {
        initialize();
        try {
            return (URI) invokeMethod(abstractRepositoryManager_checkValidLocation, manager, location);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    abstractRepositoryManager_checkValidLocation, manager), e);
        }
    }

    /**
     * Invokes addRepository with the URI and two booleans, passed through in order, and unboxes
     * its boolean result.
     */
    public static boolean AbstractRepositoryManager_addRepository(AbstractRepositoryManager<?> manager,
            URI location, boolean arg1, boolean arg2) {
        initialize();
        try {
            return (Boolean) invokeMethod(abstractRepositoryManager_addRepository, manager, location, arg1, arg2);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    abstractRepositoryManager_addRepository, manager), e);
        }
    }

    /**
     * Returns without effect when the p2 UI bundle was absent. Otherwise it follows the static
     * getDefaultUI, then the UI's getOperationRunner, then suppressRestart on that runner,
     * rewrapping a failure at any step.
     */
    public static void ProvisioningOperationRunner_suppressRestarts(boolean suppress) {
        initialize();
        if (provisioningUI_getDefaultUI == null) {
            return;
        }
        Object defaultUiObj = null;
        try {
            defaultUiObj = invokeMethod(provisioningUI_getDefaultUI, null);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    provisioningUI_getDefaultUI), e);
        }
        Object operationRunnerObj = null;
        try {
            operationRunnerObj =
                    invokeMethod(provisioningUI_getOperationRunner, defaultUiObj);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    provisioningUI_getOperationRunner, defaultUiObj), e);
        }
        try {
            // The flag is boxed explicitly for the reflective call.
            invokeMethod(provisioningOperationRunner_suppressRestart, operationRunnerObj,
                    Boolean.valueOf(suppress));
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    provisioningOperationRunner_suppressRestart, operationRunnerObj), e);
        }
    }

    /**
     * Points the handler's profileRegistry field at the given registry.
     */
    public static void SurrogateProfileHandler_setProfileRegistry(
            SurrogateProfileHandler handler,
            SimpleProfileRegistry profileRegistry) {
        initialize();
        setFieldValue(surrogateProfileHandler_profileRegistry, handler, profileRegistry);
    }

    /**
     * Invokes downloadArtifact on the repository and returns the IStatus it reports.
     */
    public static IStatus SimpleArtifactRepository_downloadArtifact(SimpleArtifactRepository repo,
            IArtifactDescriptor destinationDescriptor, OutputStream destinationStream,
            IProgressMonitor monitor) {
        initialize();
        try {
            return (IStatus) invokeMethod(simpleArtifactRepository_downloadArtifact, repo, destinationDescriptor,
                    destinationStream, monitor);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    simpleArtifactRepository_downloadArtifact, repo), e);
        }
    }

    /**
     * modType passes through as an int, and the boolean result is unboxed.
     */
    public static boolean SimpleConfiguratorManipulatorImpl_divideBundleInfos(
            SimpleConfiguratorManipulatorImpl impl, Manipulator manipulator, List bundleInfos,
            List currentBundleInfos, int modType) {
        initialize();
        try {
            return (Boolean) invokeMethod(simpleConfiguratorManipulatorImpl_divideBundleInfos, impl, manipulator,
                    bundleInfos, currentBundleInfos, modType);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    simpleConfiguratorManipulatorImpl_divideBundleInfos, impl), e);
        }
    }

    /**
     * Static call with a null receiver, returning the File the manipulator's configuration lives
     * in.
     */
    public static File SimpleConfiguratorManipulatorImpl_getConfigFile(Manipulator manipulator) {
        initialize();
        try {
            return (File) invokeMethod(simpleConfiguratorManipulatorImpl_getConfigFile, null, manipulator);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    simpleConfiguratorManipulatorImpl_getConfigFile), e);
        }
    }

    /**
     * Returns the BundleInfo array that orderingInitialConfig produces from the list.
     */
    public static BundleInfo[] SimpleConfiguratorManipulatorImpl_orderingInitialConfig(
            SimpleConfiguratorManipulatorImpl impl, List bundleInfos) {
        initialize();
        try {
            return (BundleInfo[]) invokeMethod(simpleConfiguratorManipulatorImpl_orderingInitialConfig, impl,
                    bundleInfos);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    simpleConfiguratorManipulatorImpl_orderingInitialConfig, impl), e);
        }
    }

    /**
     * Static writeConfiguration of the utils BundleInfo array to the file.
     */
    public static void SimpleConfiguratorManipulatorUtils_writeConfiguration(
            org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo[] list, File file) {
        initialize();
        try {
            invokeMethod(simpleConfiguratorManipulatorUtils_writeConfiguration, null, list, file);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    simpleConfiguratorManipulatorUtils_writeConfiguration), e);
        }
    }

    /**
     * Reads, and the next two methods overwrite, fields of EquinoxManipulatorImpl directly.
     */
    public static ConfiguratorManipulator EquinoxManipulatorImpl_getConfiguratorManipulator(
            EquinoxManipulatorImpl impl) {
        initialize();
        return (ConfiguratorManipulator) getFieldValue(equinoxManipulatorImpl_configuratorManipulator, impl);
    }

    public static void EquinoxManipulatorImpl_setConfiguratorManipulator(EquinoxManipulatorImpl manipulator,
            ConfiguratorManipulator configuratorManipulator) {
        initialize();
        setFieldValue(equinoxManipulatorImpl_configuratorManipulator, manipulator, configuratorManipulator);
    }

    public static void EquinoxManipulatorImpl_setCmTracker(EquinoxManipulatorImpl manipulator,
            ServiceTracker cmTracker) {
        initialize();
        setFieldValue(equinoxManipulatorImpl_cmTracker, manipulator, cmTracker);
    }

    /**
     * Constructs the ProfileChangeRequest class loaded in initialize() for the profile and returns
     * it as the interface type.
     */
    public static IProfileChangeRequest IProfileChangeRequest_new(IProfile profile) {
        initialize();
        try {
            return (IProfileChangeRequest) invokeConstructor(profileChangeRequest_new, profile);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke the constructor of {0}",
                    profileChangeRequest_new), e);
        }
    }

    /**
     * Reads the request's profile field rather than calling an accessor.
     */
    public static IProfile IProfileChangeRequest_getProfile(IProfileChangeRequest profileChangeRequest) {
        initialize();
        return (IProfile) getFieldValue(profileChangeRequest_profile, profileChangeRequest);
    }

    /**
     * Reads the touchpointManager field of the ActionManager.
     */
    public static TouchpointManager ActionManager_getTouchpointManager(ActionManager actionManager) {
        initialize();
        return (TouchpointManager) getFieldValue(actionManager_getTouchpointManager, actionManager);
    }

    /**
     * Returns the manager's touchpoint entries, keyed by String; values are TouchpointEntry
     * instances typed as Object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> TouchpointManager_getTouchpointEntries(
            TouchpointManager touchpointManager) {
        initialize();
        try {
            return (Map<String, Object>) invokeMethod(touchpointManager_getTouchpointEntries, touchpointManager);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on {1}",
                    touchpointManager_getTouchpointEntries, touchpointManager), e);
        }
    }

    /**
     * Swaps in a different Touchpoint and sets createdExtension to true, both written directly on
     * the entry object.
     */
    public static void TouchpointEntry_replaceTouchpointImpl(Object touchpointEntry, Touchpoint impl) {
        initialize();
        setFieldValue(touchpointEntry_touchpoint, touchpointEntry, impl);
        setFieldValue(touchpointEntry_createdExtension, touchpointEntry, true);
    }

    /**
     * An AuthenticationFailedException thrown by the helper is rethrown as the declared exception;
     * any other failure is rewrapped.
     */
    public static void RepositoryStatusHelper_checkPermissionDenied(Throwable toRethrow)
            throws AuthenticationFailedException {
        initialize();
        try {
            invokeMethod(repositoryStatusHelper_checkPermissionDenied, null, toRethrow);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof AuthenticationFailedException) {
                throw (AuthenticationFailedException) e.getCause();
            }
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    repositoryStatusHelper_checkPermissionDenied), e);
        }
    }

    /**
     * A FileNotFoundException thrown by the helper for this location is rethrown as the declared
     * exception; any other failure is rewrapped.
     */
    public static void RepositoryStatusHelper_checkFileNotFound(Throwable toRethrow, URI location)
            throws FileNotFoundException {
        initialize();
        try {
            invokeMethod(repositoryStatusHelper_checkFileNotFound, null, toRethrow, location);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) e.getCause();
            }
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    repositoryStatusHelper_checkFileNotFound), e);
        }
    }

    /**
     * Returns the Throwable the helper unwinds the given one to.
     */
    public static Throwable RepositoryStatusHelper_unwind(Throwable t) {
        initialize();
        try {
            return (Throwable) invokeMethod(repositoryStatusHelper_unwind, null, t);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    repositoryStatusHelper_unwind), e);
        }
    }

    /**
     * Returns the CoreException the helper unwinds the given one to.
     */
    public static CoreException RepositoryStatusHelper_unwindCoreException(CoreException exception) {
        initialize();
        try {
            return (CoreException) invokeMethod(repositoryStatusHelper_unwindCoreException, null, exception);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    repositoryStatusHelper_unwindCoreException), e);
        }
    }

    /**
     * Returns the CoreException the helper wraps the throwable in.
     */
    public static CoreException RepositoryStatusHelper_wrap(Throwable t) {
        initialize();
        try {
            return (CoreException) invokeMethod(repositoryStatusHelper_wrap, null, t);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    repositoryStatusHelper_wrap), e);
        }
    }

    /**
     * Uses the URL-taking read when it was found, converting the URI with URIUtil.toURL, which can
     * throw MalformedURLException; compress is unused in that branch. Otherwise the URI form
     * receives compress as its trailing argument. A ProvisionException from p2 is rethrown
     * unchanged.
     */
    public static IArtifactRepository SimpleArtifactRepositoryIO_read(SimpleArtifactRepositoryIO simpleIO, URI uri,
            InputStream input, IProgressMonitor monitor, boolean compress) throws MalformedURLException, ProvisionException {
        initialize();
        try {
            if (simpleArtifactRepositoryIO_read36 != null) {
                return (IArtifactRepository) invokeMethod(simpleArtifactRepositoryIO_read36, simpleIO, URIUtil.toURL(uri), input, monitor);
            } else {
                return (IArtifactRepository) invokeMethod(simpleArtifactRepositoryIO_read37, simpleIO, uri, input, monitor, compress);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof ProvisionException) {
                throw (ProvisionException) e.getCause();
            }
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    repositoryStatusHelper_wrap), e);
        }
    }

    /**
     * Returns the request's extra requirements as a Collection of IRequirement, by unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static Collection<IRequirement> ProfileChangeRequest_getExtraRequirements(
            IProfileChangeRequest changeRequest) {
        initialize();
        try {
            return (Collection<IRequirement>) invokeMethod(profileChangeRequest_getExtraRequirements, changeRequest);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    profileChangeRequest_getExtraRequirements), e);
        }
    }

    /**
     * Invokes clearExtraRequirements on the request.
     */
    public static void ProfileChangeRequest_clearExtraRequirements(IProfileChangeRequest changeRequest) {
        initialize();
        try {
            invokeMethod(profileChangeRequest_clearExtraRequirements, changeRequest);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0}",
                    profileChangeRequest_clearExtraRequirements), e);
        }
    }

    /**
     * Returns 0 without contacting anything when no RepositoryTransport was found. Otherwise the
     * shared transport is created on first use, and a CoreException, FileNotFoundException or
     * AuthenticationFailedException from the call is rethrown as declared; reflection errors
     * become APIBridgingException.
     */
    public static long RepositoryTransport_getLastModified(URI alternateToTry, IProgressMonitor monitor)
            throws CoreException, FileNotFoundException, AuthenticationFailedException {
        initialize();

        // The stream handle stands for the whole transport here, as it is set only together with
        // the constructor and getLastModified.
        if (repositoryTransport_stream == null) {
            return 0;
        }

        try {
            // newInstance uses the no-argument constructor found in initialize(); the instance is
            // then shared with RepositoryTransport_stream.
            if (repositoryTransport_instance == null) {
                repositoryTransport_instance = repositoryTransport_new.newInstance();
            }
            return (Long) invokeMethod(repositoryTransport_getLastModified, repositoryTransport_instance,
                    alternateToTry, monitor);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof CoreException) {
                throw (CoreException) e.getCause();
            } else if (e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) e.getCause();
            } else if (e.getCause() instanceof AuthenticationFailedException) {
                throw (AuthenticationFailedException) e.getCause();
            }
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        } catch (IllegalArgumentException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        } catch (InstantiationException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        } catch (IllegalAccessException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        }
    }

    /**
     * Same shared-instance path as getLastModified, but a missing transport raises a CoreException
     * with an ERROR status instead of returning a default, since there is no stream to hand back.
     */
    public static InputStream RepositoryTransport_stream(URI alternateToTry, IProgressMonitor monitor)
            throws FileNotFoundException, CoreException, AuthenticationFailedException {
        initialize();
        if (repositoryTransport_stream == null) {
            throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
                    "RepositoryTransport is not available; unable to open stream"));
        }

        try {
            // Creates the shared transport on first use if getLastModified has not already done
            // so.
            if (repositoryTransport_instance == null) {
                repositoryTransport_instance = repositoryTransport_new.newInstance();
            }
            return (InputStream) invokeMethod(repositoryTransport_stream, repositoryTransport_instance,
                    alternateToTry, monitor);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof CoreException) {
                throw (CoreException) e.getCause();
            } else if (e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) e.getCause();
            } else if (e.getCause() instanceof AuthenticationFailedException) {
                throw (AuthenticationFailedException) e.getCause();
            }
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        } catch (IllegalArgumentException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        } catch (InstantiationException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        } catch (IllegalAccessException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    repositoryTransport_getLastModified, repositoryTransport_instance), e);
        }
    }

    /**
     * Fails fast with an UnsatisfiedLinkError cause when the optional method was not found;
     * otherwise returns the properties for the profile id and timestamp.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> SimpleProfileRegistry_getProfileStateProperties(
            SimpleProfileRegistry registry, String profileId, long timestamp) {
        initialize();
        if (simpleProfileRegistry_getProfileStateProperties_long == null) {
            throw new APIBridgingException(
                    MessageFormat.format("Attempt to call {0} which is missing in this Eclipse.",
                            "SimpleProfileRegistry#getProfileStateProperties(String,long)"), new UnsatisfiedLinkError());
        }

        try {
            return (Map<String, String>) invokeMethod(simpleProfileRegistry_getProfileStateProperties_long, registry,
                    profileId, timestamp);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    simpleProfileRegistry_getProfileStateProperties_long, registry), e);
        }
    }

    /**
     * Same guard for the overload that selects properties by key instead of timestamp.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> SimpleProfileRegistry_getProfileStateProperties(
            SimpleProfileRegistry profileRegistry, String profileId,
            String key) {
        initialize();
        if (simpleProfileRegistry_getProfileStateProperties_String == null) {
            throw new APIBridgingException(
                    MessageFormat.format("Attempt to call {0} which is missing in this Eclipse.",
                            "SimpleProfileRegistry#getProfileStateProperties(String,String)"), new UnsatisfiedLinkError());
        }

        try {
            return (Map<String, String>) invokeMethod(simpleProfileRegistry_getProfileStateProperties_String,
                    profileRegistry, profileId, key);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    simpleProfileRegistry_getProfileStateProperties_String, profileRegistry), e);
        }
    }

    /**
     * Same guard; when present, removes the given keys for the profile and timestamp and returns
     * the IStatus from p2.
     */
    public static IStatus SimpleProfileRegistry_removeProfileStateProperties(
            SimpleProfileRegistry profileRegistry, String profileId,
            long timestamp, Collection<String> keys) {
        initialize();
        if (simpleProfileRegistry_removeProfileStateProperties == null) {
            throw new APIBridgingException(
                    MessageFormat.format("Attempt to call {0} which is missing in this Eclipse.",
                            "SimpleProfileRegistry#removeProfileStateProperties(String,long,Collection<String>)"),
                    new UnsatisfiedLinkError());
        }

        try {
            return (IStatus) invokeMethod(simpleProfileRegistry_removeProfileStateProperties, profileRegistry,
                    profileId, timestamp, keys);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    simpleProfileRegistry_removeProfileStateProperties, profileRegistry), e);
        }
    }

    /**
     * Same guard; when present, sets the map of properties for the profile and timestamp and
     * returns the IStatus from p2.
     */
    public static IStatus SimpleProfileRegistry_setProfileStateProperties(
            SimpleProfileRegistry profileRegistry, String profileId,
            long timestamp, Map<String, String> properties) {
        initialize();
        if (simpleProfileRegistry_setProfileStateProperties == null) {
            throw new APIBridgingException(
                    MessageFormat.format("Attempt to call {0} which is missing in this Eclipse.",
                            "SimpleProfileRegistry#setProfileStateProperties(String,long,Map<String,String>)"),
                    new UnsatisfiedLinkError());
        }

        try {
            return (IStatus) invokeMethod(simpleProfileRegistry_setProfileStateProperties, profileRegistry, profileId,
                    timestamp, properties);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    simpleProfileRegistry_setProfileStateProperties, profileRegistry), e);
        }
    }

    /**
     * Same guard; when present, sets one key and value for the profile and timestamp and returns
     * the IStatus from p2.
     */
    public static IStatus SimpleProfileRegistry_setProfileStateProperty(
            SimpleProfileRegistry profileRegistry, String profileId,
            long timestamp, String key, String value) {
        initialize();
        if (simpleProfileRegistry_setProfileStateProperty == null) {
            throw new APIBridgingException(
                    MessageFormat.format("Attempt to call {0} which is missing in this Eclipse.",
                            "SimpleProfileRegistry#setProfileStateProperty(String,long,String,String)"),
                    new UnsatisfiedLinkError());
        }

        try {
            return (IStatus) invokeMethod(simpleProfileRegistry_setProfileStateProperty, profileRegistry, profileId,
                    timestamp, key, value);
        } catch (InvocationTargetException e) {
            throw new APIBridgingException(MessageFormat.format("Could not invoke {0} on object {1}",
                    simpleProfileRegistry_setProfileStateProperty, profileRegistry), e);
        }
    }
}
