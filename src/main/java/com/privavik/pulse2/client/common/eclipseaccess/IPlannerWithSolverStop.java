package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

/*
 * Implemented by a planner that computes the provisioning plan with a solver that is stopped once a solution is found.
 * See {@link InterceptingPlanner}
 */
public interface IPlannerWithSolverStop {
	/**
	 * Used instead of {@link SimplePlanner#getProvisioningPlan(IProfileChangeRequest, ProvisioningContext, IProgressMonitor)}.
	 * @param planner - the planner on whose behalf the plan is computed
	 */
	public IProvisioningPlan getProvisioningPlanWithSolverStop(SimplePlanner planner, IProfileChangeRequest request,
			ProvisioningContext context, IProgressMonitor monitor);
}
