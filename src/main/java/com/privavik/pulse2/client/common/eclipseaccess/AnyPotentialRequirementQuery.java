package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * An expanded version of {@link AnyRequirementQuery} which indicates an IU is
 * "matched" iff it is <em>not</em> in the given set of potential IUs and
 * it satisfies one or more requirements.
 */
public class AnyPotentialRequirementQuery extends AnyRequirementQuery {
	private final Set<IInstallableUnit> potentialIUs;

	public AnyPotentialRequirementQuery(Collection<IRequirement> required, Set<IInstallableUnit> potentialIUs) {
		super(required);
		this.potentialIUs = potentialIUs;
	}

	@Override
	public boolean isMatch(IInstallableUnit candidate) {
		// A unit in potentialIUs never matches and never adds to the matched requirements, even if
		// it satisfies one.
		if (potentialIUs.contains(candidate))
			return false;
		return super.isMatch(candidate);
	}

}
