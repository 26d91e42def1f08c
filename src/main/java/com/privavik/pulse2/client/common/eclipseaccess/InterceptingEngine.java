/*
 * Wraps another IEngine: createPlan passes straight through, while perform adds work around the
 * delegate's own perform. Before delegating, perform fetches the change request that
 * InterceptingPlanner stored for the plan, and records the profile's current -vm path from its
 * launcher configuration in a static map keyed by profile id. When a request exists, it locks the
 * profile and checks that no other process holds it. For install phases it also notifies an
 * external update handler both before and after the delegate runs. It then stamps the plan, adds a
 * run-once operand if none is present, suppresses restarts and delegates. The lock is released in
 * all cases.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.osgi.framework.Bundle;

public class InterceptingEngine implements IEngine {

	private IEngine delegate;
	/**
	 * Shared by every instance and by the static accessors; every read and write synchronizes on
	 * the map itself.
	 */
	private static Map<String, File> profileIdToVMArg = new HashMap<String, File>();

	public InterceptingEngine(IEngine delegate) {
		this.delegate = delegate;
	}

	public IProvisioningPlan createPlan(IProfile profile,
			ProvisioningContext context) {
		return delegate.createPlan(profile, context);
	}

	/**
	 * A null vmArg removes the entry, so a later lookup for that profile returns null instead of a
	 * stale file.
	 */
	public static void workaroundSetVMForProfileID(String profileID, File vmArg) {
		synchronized (profileIdToVMArg) {
			if (vmArg == null) {
				profileIdToVMArg.remove(profileID);
			} else {
				profileIdToVMArg.put(profileID, vmArg);
			}
		}
	}

	public static File workwaroundGetVMForProfileID(String profileID) {
		synchronized (profileIdToVMArg) {
			return profileIdToVMArg.get(profileID);
		}
	}

	@SuppressWarnings("resource")
    public IStatus perform(IProvisioningPlan plan, IPhaseSet phaseSet,
			IProgressMonitor monitor) {

		IProfileChangeRequest request;
		// The planner's map is shared, so it is read under its own lock; request stays null when
		// the plan has no entry there, which skips locking and the handler entirely.
		synchronized (InterceptingPlanner.mappingRequests) {
			request = InterceptingPlanner.mappingRequests.get(plan);
		}

		// The old entry is removed first so that a config without -vm leaves no stale path.
		// Readers holding the same lock see either the old mapping or the finished new one.
		synchronized (profileIdToVMArg) {
			profileIdToVMArg.remove(plan.getProfile().getProfileId());
			File vm = findVMForProfile(plan.getProfile());
			if (vm != null) {
				profileIdToVMArg.put(plan.getProfile().getProfileId(), vm);
			}
		}

		IExternalProfileUpdateHandler handler = null;
		// Out of 10 units, the delegate normally gets all 10; when a handler is used it gets 9 and
		// the handler's post-update call gets the remaining 1.
		int totalWork = 10;
		SubMonitor mon = SubMonitor.convert(monitor, totalWork);
		ProfileLock profileLock = null;
		try {
			if (request != null) {
				try {
					String profileLocation = plan.getProfile().getProperty(
							IProfile.PROP_INSTALL_FOLDER);
					// A LockFailedException is turned into an ERROR status rather than thrown to
					// the caller.
					profileLock = ProfileLock.getProfileLock(new File(
							profileLocation), 2);

				} catch (LockFailedException e) {
					return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
							"Unable to obtain profile lock", e);
				}

				// profileLock is already non-null here, so returning early on a failed check still
				// releases the lock in the finally block.
				OnlyLockResult ol = profileLock.verifyOnlyLock();
				if (!ol.isOK()) {
					String message = OnlyLockResultLocalizer.localize(ol);
					String ctm = "Update could not be completed for "
							+ plan.getProfile().getProperty(IProfile.PROP_NAME)
							+ ".  "
							+ message
							+ "  Please shut down other processes using this profile or perform the update from the other process.";
					return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common",
							ctm, null);
				}
				if (containsPhase(phaseSet, PhaseSetFactory.PHASE_INSTALL)) {
					// lookupHandler throws IllegalStateException when no handler is contributed;
					// that escapes perform after the finally block releases the lock.
					handler = lookupHandler();
					IStatus status = handler
							.profileToBeUpdatedExternally(
									request,
									plan);
					if (!status.isOK()) {
						return status;
					}
					totalWork = 9;
				}
			}

			// mark the time of last operation
			plan.setProfileProperty("pulse.provisioned.timestamp", String
					.valueOf(System.currentTimeMillis()));

			// schedule run-once operand unless the plan already has one
			Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(plan);
			// Stays true only if no RunOncePerPhaseOperand was found, so performing the same plan
			// again does not add a second one.
			boolean hasAction = true;
			for (Operand operand : operands) {
				if (operand instanceof RunOncePerPhaseOperand) {
					hasAction = false;
					break;
				}
			}
			if (hasAction) {
				List<Operand> nops = new ArrayList<Operand>(
						operands.length + 1);
				nops.addAll(Arrays.asList(operands));
				nops.add(new RunOncePerPhaseOperand());
				P2Accessor.ProvisioningPlan_setOperands(plan, nops);
			}

			P2Accessor.ProvisioningOperationRunner_suppressRestarts(true);
			IStatus status = delegate.perform(plan, phaseSet,
					mon.newChild(totalWork));

			// Only ERROR severity is excluded, so OK, INFO, WARNING and CANCEL results all go on
			// to the post-update handler call.
			if (!status.matches(IStatus.ERROR)) {
				if (handler != null) {
					handler.profileUpdatedExternally(request,
							plan, status,
							mon.newChild(1));

					// Looking the class up by name keeps this code free of a compile-time
					// reference to the UI bundle. When that bundle is absent no dialog is shown,
					// and any reflective failure is only logged, leaving the returned status
					// unchanged.
					Bundle workbenchBundle = Platform
							.getBundle("com.privavik.pulse.client.common.ui");
					if (workbenchBundle != null) {
						try {
							Class<?> klass = workbenchBundle
									.loadClass("com.privavik.pulse.client.common.ui.RestartWorkbenchDialog");
							Method restartDialog = klass.getMethod("showRestartWorkbenchDialog");
							restartDialog.invoke(null);
						} catch (Exception e) {
							Logger.getLogger(InterceptingEngine.class.getName()).log(Level.WARNING, "Unable to open reflected workbench restart dialog", e);
						}
					}
				}
			}

			return status;
		} finally {
			if (profileLock != null) {
				profileLock.release();
			}
		}

	}

	/**
	 * Returns the path on the line right after the first line equal to -vm once trimmed, whatever
	 * that next line holds, or null when the file is missing, has no -vm, or cannot be read.
	 */
	private File findVMForProfile(IProfile profile) {
		File configIniFile = P2LauncherServices.getDefault()
				.getLauncherConfigurationFile(profile);
		if (!configIniFile.exists()) {
			return null;
		}
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(configIniFile));
			try {
				// detect an encoding marker at the start of the file
				in.mark(100);
				byte[] leadBytes = new byte[5];
				int nRead = in.read(leadBytes);
				in.reset();
				String encoding = null;
				// A file shorter than five bytes yields a shorter string that matches neither
				// marker. An empty file makes nRead -1, the String constructor throws, and the
				// catch returns null.
				if ("#ansi".equals(new String(leadBytes, 0, nRead, "ISO-8859-1"))) {
					encoding = "ISO-8859-1";
				} else if ("#utf8".equals(new String(leadBytes, 0, nRead,
						"UTF-8"))) {
					encoding = "UTF-8";
				}

				BufferedReader reader;
				if (encoding == null) {
					// Without a marker the platform default charset is used.
					reader = new BufferedReader(new InputStreamReader(in));
				} else {
					reader = new BufferedReader(new InputStreamReader(in, encoding));
				}

				String line;
				boolean next = false;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.equals("-vm")) {
						next = true;
					} else if (next) {
						File f = new File(line);
						Logger.getLogger(InterceptingEngine.class.getName()).log(
								Level.INFO, "Profile is currentlying using VM: " + f);
						return f;
					}
				}
				return null;
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			Logger.getLogger(InterceptingEngine.class.getName()).log(
					Level.WARNING,
					"Unable to parse profile's config.ini to read current value for -vm", t);
			return null;
		}
	}

	/**
	 * Only the first contributed element is used. A missing contribution or a failed instantiation
	 * both surface as IllegalStateException.
	 */
	private IExternalProfileUpdateHandler lookupHandler() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry
				.getConfigurationElementsFor("com.privavik.pulse2.client.common.externalProfileUpdateHandler");
		if (elements != null && elements.length != 0) {
			try {
				IExternalProfileUpdateHandler handler = (IExternalProfileUpdateHandler) elements[0]
						.createExecutableExtension("class");
				return handler;
			} catch (CoreException e) {
				throw new IllegalStateException(
						"Could not instantiate the instance of IExternalProfileUpdateHandler",
						e);
			}
		} else {
			throw new IllegalStateException(
					"Could not find an implementation of IExternalProfileUpdateHandler");
		}
	}

	private boolean containsPhase(IPhaseSet phaseSet, String phaseId) {
		return Arrays.asList(phaseSet.getPhaseIds()).contains(phaseId);
	}

	public IStatus perform(IProvisioningPlan plan, IProgressMonitor monitor) {
		return perform(plan, new PulseDefaultPhaseSet(new String[] {}, false),
				monitor);
	}

}
