/*
 * Checks the query factories and helpers P2Provider offers for installable units, artifact keys
 * and filters, plus LatestIUCollector. One test queries a fixed collection of five units,
 * including a target configuration feature group and a fragment, and compares the ids each query
 * selects. The other feeds versions to the collector and round-trips an LDAP filter. Results are
 * compared as sorted id strings, so the order in which a query returns units never matters.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import static com.privavik.pulse2.client.common.host.TestRepositories.iu;
import static com.privavik.pulse2.client.common.host.TestRepositories.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privavik.pulse2.client.common.host.InHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitFragmentDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InHost.class)
class P2QueriesTest {

	@Test
	void queriesPickTheRightUnits() {
		IArtifactKey a = key("a"), b = key("b");
		// bare has no artifact, so no descriptor query can select it.
		IInstallableUnit unitA = iu("unit.a", a), unitB = iu("unit.b", b), bare = iu("unit.bare");
		// Only this unit carries an id of the target configuration form, so it is the single
		// expected match of createTargetCfgQuery.
		IInstallableUnit targetCfg = iu("com.privavik.pulse2.client.targetcfg.x.feature.group");
		// A fragment built directly, so the fragment query has exactly one candidate among
		// otherwise plain units.
		InstallableUnitFragmentDescription fragmentDescription = new InstallableUnitFragmentDescription();
		fragmentDescription.setId("unit.fragment");
		fragmentDescription.setVersion(Version.create("1.0.0"));
		IInstallableUnit fragment = MetadataFactory.createInstallableUnitFragment(fragmentDescription);
		IQueryable<IInstallableUnit> units = new CollectionResult<IInstallableUnit>(
				Arrays.asList(unitA, unitB, bare, targetCfg, fragment));

		// The descriptor for key a selects only the unit that references a.
		assertEquals(ids(unitA), ids(units, P2Provider.createIUsForDescriptorQuery(new ArtifactDescriptor(a))));
		// Performed over keys a and b, the intersection with the set {b} yields only b; the
		// result's toString is compared with a one-element list string.
		assertEquals("[" + b + "]", P2Provider.createIntersectingArtifactKeysQuery(Collections.singleton(b))
				.perform(Arrays.asList(a, b).iterator()).toUnmodifiableSet().toString());
		assertEquals(ids(targetCfg), ids(units, P2Provider.createTargetCfgQuery()));
		assertEquals(ids(fragment), ids(units, P2Provider.createSimpleIUFragmentQuery()));

		// Requirements on the ids unit.a and unit.b with no filter, not optional and not multiple;
		// the match below shows that emptyRange accepts the versions iu gives.
		IRequirement needsA = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "unit.a",
				VersionRange.emptyRange, null, false, false);
		IRequirement needsB = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "unit.b",
				VersionRange.emptyRange, null, false, false);
		AnyRequirementQuery any = P2Provider.createIUsForRequirementsQuery(Arrays.asList(needsA, needsB));
		// Any requirement may match: both required units are found, and both requirements are
		// reported as matched.
		assertEquals(ids(unitA, unitB), ids(units, any));
		assertEquals(new HashSet<IRequirement>(Arrays.asList(needsA, needsB)), any.getMatchedRequirements());
		// Passing unitB as the second argument takes it and needsB out of the outcome: only unitA
		// is found, and only needsA is reported as matched.
		AnyPotentialRequirementQuery potential = P2Provider.createIUsForPotentialRequirementsQuery(
				Arrays.asList(needsA, needsB), Collections.singleton(unitB));
		assertEquals(ids(unitA), ids(units, potential));
		assertEquals(Collections.singleton(needsA), potential.getMatchedRequirements());
	}

	@Test
	void latestCollectorKeepsHighestVersionAndLdapStringIsNormalized() {
		LatestIUCollector collector = new LatestIUCollector();
		// 2.1.0 arrives before 2.0.5 yet stays latest, so the collector compares versions rather
		// than keeping the last one seen.
		for (String version : new String[] { "1.0.0", "2.1.0", "2.0.5" })
			collector.accept(unit("x", version));
		// A lower version of another id leaves x 2.1.0 as the latest unit, while y still joins the
		// names.
		collector.accept(unit("y", "1.5.0"));
		assertEquals(Version.create("2.1.0"), collector.getLatestIU().getVersion());
		assertEquals(new HashSet<String>(Arrays.asList("x", "y")), collector.getNames());

		// A parsed filter converts back to the same LDAP text, and a null filter yields null.
		assertEquals("(osgi.os=linux)",
				P2Provider.getLDAPString(InstallableUnit.parseFilter("(osgi.os=linux)")));
		assertNull(P2Provider.getLDAPString(null));
	}

	private static IInstallableUnit unit(String id, String version) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * A TreeSet sorts the ids, so ids(unitB, unitA) and ids(unitA, unitB) both give "[unit.a,
	 * unit.b]".
	 */
	private static String ids(IInstallableUnit... units) {
		Set<String> result = new TreeSet<String>();
		for (IInstallableUnit unit : units)
			result.add(unit.getId());
		return result.toString();
	}

	/**
	 * Runs the query without a progress monitor and reuses the varargs form on the matched units.
	 */
	private static String ids(IQueryable<IInstallableUnit> units, IQuery<IInstallableUnit> query) {
		List<IInstallableUnit> found = Arrays.asList(units.query(query, null).toArray(IInstallableUnit.class));
		return ids(found.toArray(new IInstallableUnit[found.size()]));
	}
}
