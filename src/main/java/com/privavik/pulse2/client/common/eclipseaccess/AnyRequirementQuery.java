package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;

/**
 * An IQuery which indicates a candidate IU is "matched" iff the IU satisfies any of the given
 * IRequirements. The first satisfied requirement is recorded.
 * 
 */
public class AnyRequirementQuery extends MatchQuery<IInstallableUnit> {

	private final Collection<IRequirement> required;
	/**
	 * Accumulates across all candidates this query instance is run against. It is never cleared.
	 */
	private Set<IRequirement> matchedRequirements;

	public AnyRequirementQuery(Collection<IRequirement> required) {
		this.required = required;
		this.matchedRequirements = new HashSet<IRequirement>();
	}

	/**
	 * Stops at the first satisfied requirement, so at most one requirement is recorded per
	 * candidate. Order follows the iteration order of required.
	 */
	public boolean isMatch(IInstallableUnit candidate) {
		for (IRequirement req : this.required) {
			if (req.isMatch(candidate)) {
				matchedRequirements.add(req);
				return true;
			}
		}
		return false;
	}

	public Set<IRequirement> getMatchedRequirements() {
		return matchedRequirements;
	}
}
