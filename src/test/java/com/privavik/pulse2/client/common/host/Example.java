package com.privavik.pulse2.client.common.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.osgi.framework.Bundle;

/**
 * The README's example: starts Equinox with the bundle and, as the client would, installs every
 * unit of a p2 repository into a profile under the given base folder.
 * <p>
 * Arguments: the client's base folder and the repository URI.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Bundle bundle = OsgiHost.bundle();
		System.out.println("bundle " + bundle.getSymbolicName() + " " + (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : bundle.getState()));
		boolean ok = false;
		try {
			ok = (Boolean) bundle.loadClass(ExampleInstall.class.getName())
					.getMethod("run", File.class, URI.class)
					.invoke(null, new File(args[0]).getAbsoluteFile(), URI.create(args[1]));
		} catch (InvocationTargetException e) {
			// the framework's threads would keep the JVM alive
			e.getCause().printStackTrace();
		}
		System.exit(ok ? 0 : 1);
	}
}
