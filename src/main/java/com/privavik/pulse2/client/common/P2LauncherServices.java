/*
 * Works out which launcher executable and launcher .ini file belong to an installed p2 profile.
 * getExecutableFilename scans each unit's configure touchpoint instructions for a setLauncherName
 * call, keeps the first name found and defaults to eclipse. It then shapes that name for the OS
 * reported by the environment service. getLauncherConfigurationFile prefers the profile's
 * launcherConfiguration property and otherwise derives the .ini path from that executable name and
 * the install folder.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

@SuppressWarnings("restriction")
public class P2LauncherServices {

	/**
	 * Created when the class loads, so the environment service is fetched once and shared by every
	 * caller.
	 */
	private static final P2LauncherServices instance = new P2LauncherServices();

	private EnvironmentInfo info;

	private P2LauncherServices() {
		info = P2Provider.service(EnvironmentInfo.class);
	}

	public static P2LauncherServices getDefault() {
		return instance;
	}

	public String getExecutableFilename(IProfile profile, IProgressMonitor monitor) {
		final String[] name = new String[1];
		// The query is used only to visit every unit; isMatch always returns false, and the name
		// is passed out through the one-element array.
		profile.query(new MatchQuery<IInstallableUnit>() {
			@Override
			public boolean isMatch(IInstallableUnit candidate) {
				Collection<ITouchpointData> touchData = candidate.getTouchpointData();
				for (ITouchpointData touch : touchData) {
					ITouchpointInstruction instruction = touch.getInstructions().get("configure");
					if (instruction == null) {
						continue;
					}

					String body = instruction.getBody();
					if (body == null || body.trim().length() == 0) {
						continue;
					}

					String lName = readLauncherName(body);
					if (lName == null || lName.length() == 0) {
						continue;
					}

					// The first name found wins; a different later name is only logged.
					if (name[0] == null) {
						name[0] = lName;
					} else if (!name[0].equals(lName)) {
						Logger logger = Logger.getLogger(getClass().getName());
						logger.warning("Multiple IUs declared the launcher name.  Using " + name[0] + " but another option is " + lName);
					}
				}
				return false;
			}
		}, monitor);

		String launcher = name[0];
		if (launcher == null) {
			launcher = "eclipse";
		}
		
		// With launcher "myapp", Windows gives "myapp.exe", Linux gives "myapp" and macOS gives
		// "myapp.app/Contents/MacOS/myapp"; any other OS throws.
		if ("win32".equals(info.getOS())) {
			// assume exe
			if (launcher.endsWith(".exe")) {
				return launcher;
			} else {
				return launcher + ".exe";
			}
		} else if ("linux".equals(info.getOS())) {
			return launcher;
		} else if ("macosx".equals(info.getOS())) {
			if ("eclipse".equals(launcher)) {
				return "Eclipse.app/Contents/MacOS/eclipse";
			} else {
				return launcher + ".app/Contents/MacOS/" + launcher;
			}
		} else {
			throw new RuntimeException("Unrecognized OS for launching software: " + info.getOS());
		}
	}

	private String readLauncherName(String body) {
		int ix;
		if ((ix = body.indexOf("setLauncherName")) >= 0) {
			int oppen = body.indexOf('(', ix + 1);
			// Takes the text between the first parentheses after the call name, then looks for a
			// name:value pair. For "setLauncherName(name:myapp);" it returns "myapp", and a pair
			// without exactly one colon is skipped.
			String values = body.substring(oppen + 1, body.indexOf(')', oppen + 1));
			for (StringTokenizer st = new StringTokenizer(values, ","); st.hasMoreTokens();) {
				String token = st.nextToken();
				String[] values2 = token.split(":");
				if (values2.length != 2) {
					continue;
				}

				if ("name".equals(values2[0].trim())) {
					return values2[1].trim();
				}
			}
			return null;
		}

		return null;
	}

	public File getLauncherConfigurationFile(IProfile profile) {
		String launcherPath = profile.getProperty("org.eclipse.equinox.p2.launcherConfiguration");
		if (launcherPath != null) {
			return new File(launcherPath);
		}

		// Without the property, "myapp.exe" is trimmed to "myapp" and resolved as myapp.ini inside
		// the install folder.
		String exe = getExecutableFilename(profile, new NullProgressMonitor());
		if (exe.endsWith(".exe")) {
			exe = exe.substring(0, exe.length() - 4);
		}

		String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		return new File(installFolder, exe + ".ini");
	}

}
