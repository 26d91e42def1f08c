/*
 * Contract for handlers of externally performed profile updates. One callback receives the change
 * request and plan and returns a status; the other receives them with a status and progress
 * monitor.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

public interface IExternalProfileUpdateHandler {
	public static final String EXTENSION_ID = "com.privavik.pulse2.client.common.externalProfileUpdateHandler"; //$NON-NLS-1$
	
	public IStatus profileToBeUpdatedExternally(IProfileChangeRequest request,
			IProvisioningPlan plan);

	public void profileUpdatedExternally(IProfileChangeRequest request,
			IProvisioningPlan plan, IStatus status, IProgressMonitor monitor);
}
