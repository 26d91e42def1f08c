/*
 * Activates the plug-in, keeps a static handle to the running instance and its bundle context, and
 * tracks an IPlannerWithSolverStop OSGi service. start opens a ServiceTracker with this object as
 * customizer, and its addingService and removedService callbacks set and clear a static field that
 * getPlannerWithSolverStop reads, which is null until a service is added. Separately, a static set
 * records string targets that callers mark and unmark for the pulse path and later test with
 * isForPulse. Every access to that set locks the set itself.
 */
package com.privavik.pulse2.client.common.internal;

import com.privavik.pulse2.client.common.eclipseaccess.IPlannerWithSolverStop;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class controls the plug-in life cycle
 */
public class ClientCommonActivator extends Plugin implements ServiceTrackerCustomizer {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common"; //$NON-NLS-1$

	// The shared instance
	private static ClientCommonActivator plugin;
	
	// tracker for the planner with solver stop support
	private ServiceTracker plannerWithSolverStopTracker;
	/**
	 * Static, but set and cleared only through the tracker callbacks on the instance; guarded by
	 * the class lock and null whenever no matching service is tracked.
	 */
	private static IPlannerWithSolverStop plannerWithStop;
	private BundleContext context;
	
	/**
	 * Holds exact strings, so a URL matches only when its toExternalForm output equals a stored
	 * entry character for character.
	 */
	private static Set<String> urlsForPulse = new HashSet<String>();

	/**
	 * The constructor
	 */
	public ClientCommonActivator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		this.context = context;
		// The context must be stored before the tracker opens, because opening can call
		// addingService at once, and that callback uses context.getService.
		plannerWithSolverStopTracker = new ServiceTracker(context, IPlannerWithSolverStop.class.getName(), this);
		plannerWithSolverStopTracker.open();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The tracker is closed before plugin is cleared, so tracking ends while the shared
		// instance is still reachable.
		plannerWithSolverStopTracker.close();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ClientCommonActivator getDefault() {
		return plugin;
	}
	
	public BundleContext getBundleContext() {
		return context;
	}
	
	public static void targetForPulse(URL url) {
		synchronized (urlsForPulse) {
			urlsForPulse.add(url.toExternalForm());
		}
	}
	
	public static void targetForPulse(String target) {
		synchronized (urlsForPulse) {
			urlsForPulse.add(target);
		}		
	}

	public static void clearForPulse(URL url) {
		synchronized (urlsForPulse) {
			urlsForPulse.remove(url.toExternalForm());
		}
	}

	public static void clearForPulse(String target) {
		synchronized (urlsForPulse) {
			urlsForPulse.remove(target);
		}		
	}
	
	/**
	 * Compares by external form, so it finds entries added by either targetForPulse overload.
	 */
	public static boolean isForPulse(URL url) {
		synchronized (urlsForPulse) {
			return urlsForPulse.contains(url.toExternalForm());
		}
	}
	
	public Object addingService(ServiceReference reference) {
		synchronized (ClientCommonActivator.class) {
			plannerWithStop = (IPlannerWithSolverStop) context.getService(reference);
		}
		return plannerWithStop;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		// nothing to do
	}

	public void removedService(ServiceReference reference, Object service) {
		synchronized (ClientCommonActivator.class) {
			plannerWithStop = null;
		}
	}
	
	public IPlannerWithSolverStop getPlannerWithSolverStop() {
		synchronized (ClientCommonActivator.class) {
			return plannerWithStop;
		}
	}
}
