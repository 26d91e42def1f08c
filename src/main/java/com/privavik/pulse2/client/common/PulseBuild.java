/*
 * Works out the running build version by trying sources in order. First comes the
 * pulse.build.qualifier system property, then installable units in the p2 self profile, then OSGi
 * bundle versions. If none of these gives an answer, it logs a warning and returns 0.0.0.unknown.
 * The given ids are tried in the order passed at each stage, and the first match wins.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;

public class PulseBuild {

	private static final NullProgressMonitor NULL_MONITOR = new NullProgressMonitor();

	public static Version getVersion(String... ids) {
		// The whole property value is parsed as a version, so it must be a valid version string or
		// parsing will throw.
		String qualifier = System.getProperty("pulse.build.qualifier");
		if (qualifier != null)
			return Version.parseVersion(qualifier);

		IProfile profile = null;

		try {
			IProfileRegistry service = P2Provider.service(IProfileRegistry.class);
			profile = service.getProfile(IProfileRegistry.SELF);

			if (profile != null) {
				// Only the first unit from the first id with a non-empty query result is used; any
				// exception in the p2 lookup falls through to the bundle check.
				for (String string : ids) {
					IQueryResult queryResult = profile.query(QueryUtil
							.createIUQuery(string), NULL_MONITOR);
					if (!queryResult.isEmpty()) {
						IInstallableUnit unit = (IInstallableUnit) queryResult
								.iterator().next();
						return unit.getVersion();
					}
				}
			}
		} catch (Exception e) {
		}

		// fall back to the bundle versions
		for (String string : ids) {
			// Bundle versions are converted through their string form into a p2 Version so that
			// both paths return the same type.
			Bundle bundle = Platform.getBundle(string);
			if (bundle != null) {
				return org.eclipse.equinox.p2.metadata.Version
						.parseVersion(bundle.getVersion().toString());
			}
		}

		Logger
				.getLogger(PulseBuild.class.getName())
				.log(
						Level.WARNING,
						"Unable to determine build either from pulse.build.qualifier or IU/bundles {0}; found self profile {1}",
						new Object[] { Arrays.asList(ids), profile });
		return org.eclipse.equinox.p2.metadata.Version
				.parseVersion("0.0.0.unknown");
	}
}
