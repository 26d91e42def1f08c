/*
 * Installs every installable unit of one repository into a profile named "example" under the given
 * base folder. It points the client paths at the base folder, starts the p2 services, and creates
 * the profile on first use with install and cache folders from those paths. It then plans one
 * change request adding all units and performs the plan only when planning succeeded. Finally it
 * prints the status and the profile's units and reports success as a boolean to the reflective
 * caller.
 */
package com.privavik.pulse2.client.common.host;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * The client's part of the example, run inside the framework.
 */
public class ExampleInstall {

	public static boolean run(File base, URI repository) throws Exception {
		// The paths must be set before P2Provider starts, since the profile properties below are
		// read from them.
		PulseClientPaths.initializeDirect(base);
		P2Provider.initialize();
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile("example");
		// On a second run the existing profile is reused, so the same folders stay in effect.
		if (profile == null) {
			Map<String, String> properties = new HashMap<String, String>();
			// The install folder is <profiles base>/example, next to any other profiles the paths
			// define.
			properties.put(IProfile.PROP_INSTALL_FOLDER,
					new File(PulseClientPaths.getInstance().getProfilesBaseDirectory(), "example").getAbsolutePath());
			properties.put(IProfile.PROP_CACHE, PulseClientPaths.getInstance().getCacheBaseDirectory().getAbsolutePath());
			profile = registry.addProfile("example", properties);
		}
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		// An any-query takes every unit the repository holds, with no filtering by id or version.
		request.addAll(P2Provider.service(IMetadataRepositoryManager.class)
				.loadRepository(repository, new NullProgressMonitor()).query(QueryUtil.createIUAnyQuery(), null)
				.toUnmodifiableSet());
		// The same repository URI is both metadata and artifact source, so the plan can only draw
		// on that one repository.
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setMetadataRepositories(new URI[] { repository });
		context.setArtifactRepositories(new URI[] { repository });
		IProvisioningPlan plan = planner.getProvisioningPlan(request, context, new NullProgressMonitor());
		// A failed plan is never performed; its own status becomes the result.
		IStatus status = plan.getStatus().isOK()
				? P2Provider.service(IEngine.class).perform(plan, new NullProgressMonitor())
				: plan.getStatus();
		System.out.println("status " + status);
		// The profile is looked up again so the printout shows its state after perform.
		for (IInstallableUnit unit : registry.getProfile("example").query(QueryUtil.createIUAnyQuery(), null))
			System.out.println("installed " + unit.getId() + " " + unit.getVersion());
		// The process exit code of the caller follows this value.
		return status.isOK();
	}
}
