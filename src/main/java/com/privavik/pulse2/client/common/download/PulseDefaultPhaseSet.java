/*
 * Builds the phase list p2 runs for a plan. It checks the common cache, then collects with Pulse's
 * own phase, then runs p2's standard trust, unconfigure, uninstall, property, install and
 * configure phases, and ends by logging the cache. PulseCollect replaces p2's own downloading with
 * a single PulseDownloadStrategy run over every artifact request the Collect phase gathered for
 * the plan.
 */
package com.privavik.pulse2.client.common.download;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.phases.CheckTrust;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.internal.p2.engine.phases.Configure;
import org.eclipse.equinox.internal.p2.engine.phases.Install;
import org.eclipse.equinox.internal.p2.engine.phases.Property;
import org.eclipse.equinox.internal.p2.engine.phases.Unconfigure;
import org.eclipse.equinox.internal.p2.engine.phases.Uninstall;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

/**
 * p2's default phases, with the check of the common cache before Collect, a Collect whose
 * downloads run through PulseDownloadStrategy, and a log of the cache at the end.
 */
@SuppressWarnings("restriction")
public class PulseDefaultPhaseSet extends PhaseSet {

	public PulseDefaultPhaseSet(String[] idsToIgnore, boolean fullValidate) {
		// Phases run in array order. PulseCollect's weight of 100 is the largest given, so
		// downloading takes the biggest share of the progress monitor.
		super(new Phase[] { new VerifyCommonCachePhase("verifyCommonCache", 10, idsToIgnore, fullValidate), //$NON-NLS-1$
				new PulseCollect(100), new CheckTrust(10), new Unconfigure(10, false), new Uninstall(50, false),
				new Property(1), new Install(50), new Configure(10), new LogCommonCache("Common cache") }); //$NON-NLS-1$
	}

	/**
	 * Collects the artifacts that the plan's units need with PulseDownloadStrategy.
	 */
	static class PulseCollect extends Collect {

		PulseCollect(int weight) {
			super(weight);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, Map<String, Object> parameters) {
			// Cancellation is checked only before the strategy is created; after start, stopping
			// is up to the strategy.
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			// The list that Collect gathered earlier in the phase; the cast is unchecked because
			// the parameter map is untyped.
			List<IArtifactRequest[]> requests = (List<IArtifactRequest[]>) parameters.get("artifactRequests"); //$NON-NLS-1$
			// With nothing to fetch the phase succeeds without creating a strategy.
			if (requests == null || requests.isEmpty())
				return Status.OK_STATUS;
			PulseDownloadStrategy strategy = new PulseDownloadStrategy(
					(ProvisioningContext) parameters.get("context")); //$NON-NLS-1$
			// Every request array goes into one strategy so they are scheduled together; its
			// status becomes the phase's result.
			for (IArtifactRequest[] request : requests)
				strategy.add(request);
			return strategy.start(monitor);
		}
	}
}
