/*
 * Extension contribution that lets every external profile update go ahead. For each call it
 * appends a line to a static list that tests can inspect: "before <profile id>" before the update,
 * and "after <profile id> <true|false>" afterwards. The list is static so a test can read it
 * without access to the handler instance the extension mechanism creates.
 */
package com.privavik.pulse2.client.common.host;

import com.privavik.pulse2.client.common.eclipseaccess.IExternalProfileUpdateHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

/**
 * The tests' contribution to the externalProfileUpdateHandler extension point: it records the
 * profile of each call and agrees to every update.
 */
public class RecordingProfileUpdateHandler implements IExternalProfileUpdateHandler {

	/**
	 * A copy-on-write list lets a test iterate while other threads append, without
	 * ConcurrentModificationException; tests clear it themselves.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	public IStatus profileToBeUpdatedExternally(IProfileChangeRequest request, IProvisioningPlan plan) {
		calls.add("before " + plan.getProfile().getProfileId());
		// Returning OK is what lets the update proceed.
		return Status.OK_STATUS;
	}

	public void profileUpdatedExternally(IProfileChangeRequest request, IProvisioningPlan plan, IStatus status,
			IProgressMonitor monitor) {
		// The flag is the outcome status, as in "after example true".
		calls.add("after " + plan.getProfile().getProfileId() + " " + status.isOK());
	}
}
