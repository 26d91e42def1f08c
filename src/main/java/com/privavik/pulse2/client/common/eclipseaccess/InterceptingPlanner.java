package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

/**
 * Planner installed on the shared agent. It can plan through a solver-stopping planner and
 * remembers which request produced each plan.
 */
public class InterceptingPlanner extends SimplePlanner {
	// enables planning through a planner that stops the solver after resolving
	static final boolean stopSolver = "true".equals(System.getProperty("com.privavik.pulse.deliery.cancel.solver.after.resolve")); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Weak keys let an entry disappear once its plan is no longer referenced. Access is
	 * synchronized because WeakHashMap is not thread-safe.
	 */
	static WeakHashMap<IProvisioningPlan,IProfileChangeRequest> mappingRequests = new WeakHashMap<IProvisioningPlan, IProfileChangeRequest>();
	
	public InterceptingPlanner() {
		super(P2Provider.getAgent());
	}
	
	/**
	 * Plans through a planner with solver stop when enabled and available, and records the requests of non-pulse callers.
	 */
	public IProvisioningPlan getProvisioningPlan(IProfileChangeRequest request,
			ProvisioningContext context, IProgressMonitor monitor) {
		IPlannerWithSolverStop alternativePlanner = null;
		if(stopSolver) {
			ClientCommonActivator activator = ClientCommonActivator.getDefault();
			alternativePlanner = activator.getPlannerWithSolverStop();
			// Without one, planning falls back to the regular planner below.
			if(alternativePlanner == null) {
				Logger.getLogger(getClass().getName()).log(Level.INFO, "Can not find a planner with solver Stop"); //$NON-NLS-1$
			}
		}
		
		IProvisioningPlan result;
		if(alternativePlanner != null)
			result = alternativePlanner.getProvisioningPlanWithSolverStop(this, request, context, monitor);
		else 
			result = super.getProvisioningPlan(request, context, monitor);
		
		//we only record requests in non-pulse cases
		if(!isCalledFromPulse(Thread.currentThread().getStackTrace())) {
			synchronized(mappingRequests) {
				mappingRequests.put(result, request);
			}
		}
		
		return result;
	}

	private boolean isCalledFromPulse(StackTraceElement[] stackTrace) {
		// The trace is taken in getProvisioningPlan: frame 0 is Thread.getStackTrace, 1
		// getProvisioningPlan, so 2 is the planner's caller.
		if(stackTrace[2].getClassName().startsWith("com.privavik.pulse")) //$NON-NLS-1$
			return true;
			
		return false;
	}
}
