package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * An operand added once to each plan that InterceptingEngine performs, so that each phase runs
 * its per-operand step one extra time for the whole plan.
 */
@SuppressWarnings("restriction")
public class RunOncePerPhaseOperand extends Operand {

	public String toString() {
		return "[run once per phase]"; //$NON-NLS-1$
	}
}
