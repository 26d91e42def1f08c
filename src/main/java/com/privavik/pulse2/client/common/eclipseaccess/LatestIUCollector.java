/*
 * Query collector that keeps the unit with the highest version seen and the set of all unit IDs
 * offered. On equal versions the first unit stays, and accept always returns true, so collection
 * never stops early.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;

public class LatestIUCollector extends Collector<IInstallableUnit> {

	private IInstallableUnit latest = null;
	private Set<String> names = new HashSet<String>();

	@Override
	public boolean accept(IInstallableUnit iu) {
		if (latest == null
				|| (iu.getVersion().compareTo(latest.getVersion()) > 0)) {
			latest = iu;
		}
		names.add(iu.getId());
		return true;
	}

	public IInstallableUnit getLatestIU() {
		return latest;
	}

	public Set<String> getNames() {
		return names;
	}
}
