/*
 * Reaches non-public fields and methods of ECF's HTTP-client file-transfer classes through
 * reflection and exposes them as typed static getters. Each nested accessor class resolves its
 * Field and Method handles once, in its own initialize, and caches a MultiStatus of the lookups.
 * Every public getter first calls the outer initialize, which reflectively runs all nested
 * initializers and throws APIBridgingException unless the merged status is OK. A getter therefore
 * only proceeds when no nested initializer reported a problem. It then reads a field or invokes a
 * method on the passed object, and any InvocationTargetException from the target is rewrapped as
 * APIBridgingException.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.internal.provider.filetransfer.httpclient.ConnectingSocketMonitor;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientFileSystemBrowser;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientRetrieveFileTransfer;

/**
 * "restriction" silences warnings about ECF's internal package, from which ConnectingSocketMonitor
 * is imported.
 */
@SuppressWarnings({ "unchecked", "restriction" })
public class ECFAccessor extends APIAccessor {
	// Runs the reflective initialize() of every nested accessor and fails if any required API is missing.
	private static void initialize() {
		// The status starts with code OK and no children; isOK turns false once a merged child
		// carries a worse severity.
		MultiStatus status = new MultiStatus(
				"com.privavik.pulse2.client.common", //$NON-NLS-1$
				IStatus.OK,
				"Could not find required API", null); //$NON-NLS-1$
		// Nested accessors are found by reflection, so a new nested class is picked up as long as
		// it declares a matching initialize method.
		Class<?>[] innerClasses = ECFAccessor.class.getDeclaredClasses();
		for (Class<?> clazz : innerClasses) {
			Method method = getRequiredMethod(status, clazz, "initialize", //$NON-NLS-1$
					IStatus.class);
			// A null handle means no matching initialize was found; nothing is invoked for that
			// class.
			if (method != null) {
				try {
					// Nested initialize methods are static, so the target is null. Each caches its
					// result, so calls after the first merge the same cached status again; this
					// outer method keeps no cache of its own and runs on every getter call.
					status.merge((IStatus) invokeMethod(method, null));
				} catch (InvocationTargetException e) {
					// An exception thrown inside a nested initializer becomes an ERROR child, so
					// it also makes the merged status fail.
					status.merge(new Status(IStatus.ERROR,
							"com.privavik.pulse2.client.common", //$NON-NLS-1$
							"Error during initialization of API", //$NON-NLS-1$
							e));
				}
			}
		}
		// Thrown on each call while any nested result is not OK, so a problem in one nested class
		// makes every getter in every nested class fail, not only the ones that use that member.
		if (!status.isOK())
			throw new APIBridgingException(status);
	}

	public static class AccessHttpClientFileSystemBrowser {
		private static Field connectingSockets;
		private static Field hostConfigHelper;
		private static Method getHostConfiguration;
		private static Method getLastModifiedTimeFromHeader;
		private static Method getProxy;
		private static Method getTargetRelativePath;
		/**
		 * Assigned last, after all handles; because it is volatile, a thread that sees it non-null
		 * also sees those handle assignments.
		 */
		private static volatile IStatus initializationResult;

		private static IStatus initialize() {
			// Fast path without locking once the lookups have run.
			if (initializationResult != null)
				return initializationResult;
			synchronized (AccessHttpClientFileSystemBrowser.class) {
				// Re-checked under the lock because another thread may have finished
				// initialization while this one waited.
				if (initializationResult != null)
					return initializationResult;

				MultiStatus status = new MultiStatus("com.privavik.pulse2.client.common", //$NON-NLS-1$
						IStatus.OK, "Could not find required API", null); //$NON-NLS-1$
				connectingSockets = getRequiredField(status,
						HttpClientFileSystemBrowser.class, "connectingSockets", //$NON-NLS-1$
						ConnectingSocketMonitor.class);
				getHostConfiguration = getRequiredMethod(status,
						HttpClientFileSystemBrowser.class,
						"getHostConfiguration", HostConfiguration.class); //$NON-NLS-1$
				getLastModifiedTimeFromHeader = getRequiredMethod(status,
						HttpClientFileSystemBrowser.class,
						"getLastModifiedTimeFromHeader", long.class); //$NON-NLS-1$
				getProxy = getRequiredMethod(status,
						HttpClientFileSystemBrowser.class, "getProxy", //$NON-NLS-1$
						Proxy.class);
				Class<?> hostConfigHelperType = getRequiredInnerType(status,
						HttpClientRetrieveFileTransfer.class,
						"HostConfigHelper"); //$NON-NLS-1$
				// If the inner type is not found, the two lookups that depend on it are skipped,
				// leaving getTargetRelativePath and hostConfigHelper null.
				if (hostConfigHelperType != null) {
					getTargetRelativePath = getRequiredMethod(status,
							hostConfigHelperType, "getTargetRelativePath", //$NON-NLS-1$
							String.class);
					hostConfigHelper = getRequiredField(status,
							HttpClientFileSystemBrowser.class,
							"hostConfigHelper", hostConfigHelperType); //$NON-NLS-1$
				}
				// Cached even when lookups failed, so missing members are not searched for again
				// on later calls.
				initializationResult = status;
				return status;
			}
		}

		public static ConnectingSocketMonitor getConnectingSockets(
				HttpClientFileSystemBrowser o) {
			// Must come before the field read: it triggers the lookups that fill
			// connectingSockets, and it stops with APIBridgingException when a nested initializer
			// reported a problem.
			ECFAccessor.initialize();
			return (ConnectingSocketMonitor) getFieldValue(connectingSockets, o);
		}

		public static HostConfiguration getHostConfiguration(
				HttpClientFileSystemBrowser o) {
			ECFAccessor.initialize();
			try {
				return (HostConfiguration) invokeMethod(getHostConfiguration, o);
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(MessageFormat.format(
						"Could not invoke {0} on object {1}", //$NON-NLS-1$
						getHostConfiguration, o),
						e);
			}
		}

		public static Long getLastModifiedTimeFromHeader(
				HttpClientFileSystemBrowser o) {
			ECFAccessor.initialize();
			try {
				// Reflection returns the result boxed, hence Long rather than long.
				return (Long) invokeMethod(getLastModifiedTimeFromHeader, o);
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(MessageFormat.format(
						"Could not invoke {0} on object {1}", //$NON-NLS-1$
						getLastModifiedTimeFromHeader, o),
						e);
			}
		}

		public static Proxy getProxy(HttpClientFileSystemBrowser o) {
			ECFAccessor.initialize();
			try {
				return (Proxy) invokeMethod(getProxy, o);
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(MessageFormat.format(
						"Could not invoke {0} on object {1}", //$NON-NLS-1$
						getProxy, o),
						e);
			}
		}

		public static String getHostConfigHelper_getTargetRelativePath(
				HttpClientFileSystemBrowser o) {
			ECFAccessor.initialize();
			try {
				// Two steps: read the helper object stored in the browser, then invoke
				// getTargetRelativePath on that helper rather than on the browser itself.
				Object hostConfig = getFieldValue(hostConfigHelper, o);
				return (String) invokeMethod(getTargetRelativePath, hostConfig);
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(
						MessageFormat
								.format("Could not get the target relative path from {0}", //$NON-NLS-1$
										o),
						e);
			}
		}
	}

	public static class AccessHttpClientRetrieveFileTransfer {
		private static Field httpClient;
		private static Field username;
		private static Field getMethod;
		private static Method getHostConfiguration;
		private static Method getHostFromURL;
		private static Method getPortFromURL;
		/**
		 * Guards the same once-only, double-checked initialization as in the browser accessor.
		 */
		private static volatile IStatus initializationResult;

		private static IStatus initialize() {
			if (initializationResult != null)
				return initializationResult;
			synchronized (AccessHttpClientRetrieveFileTransfer.class) {
				if (initializationResult != null)
					return initializationResult;

				MultiStatus status = new MultiStatus("com.privavik.pulse2.client.common", //$NON-NLS-1$
						IStatus.OK, "Could not find required API", null); //$NON-NLS-1$
				httpClient = getRequiredField(status,
						HttpClientRetrieveFileTransfer.class, "httpClient", //$NON-NLS-1$
						HttpClient.class);
				username = getRequiredField(status,
						HttpClientRetrieveFileTransfer.class, "username", //$NON-NLS-1$
						String.class);
				// "getMethod" is a field name here, typed as the nested GzipGetMethod, not a
				// reflective Method.
				getMethod = getRequiredField(status,
						HttpClientRetrieveFileTransfer.class, "getMethod", //$NON-NLS-1$
						HttpClientRetrieveFileTransfer.GzipGetMethod.class);
				getHostConfiguration = getRequiredMethod(status,
						HttpClientRetrieveFileTransfer.class,
						"getHostConfiguration", HostConfiguration.class); //$NON-NLS-1$
				getHostFromURL = getRequiredMethod(status,
						HttpClientRetrieveFileTransfer.class, "getHostFromURL", //$NON-NLS-1$
						String.class, String.class);
				getPortFromURL = getRequiredMethod(status,
						HttpClientRetrieveFileTransfer.class, "getPortFromURL", //$NON-NLS-1$
						int.class, String.class);
				initializationResult = status;
				return status;
			}
		}

		public static HttpClient getHttpClient(
				HttpClientRetrieveFileTransfer fileTransfer) {
			ECFAccessor.initialize();
			// The outer initialize has already checked that the lookups succeeded before
			// httpClient is read.
			return (HttpClient) getFieldValue(httpClient, fileTransfer);
		}

		public static String getUsername(
				HttpClientRetrieveFileTransfer fileTransfer) {
			ECFAccessor.initialize();
			return (String) getFieldValue(username, fileTransfer);
		}

		public static HttpClientRetrieveFileTransfer.GzipGetMethod getGetMethod(
				HttpClientRetrieveFileTransfer fileTransfer) {
			ECFAccessor.initialize();
			return (HttpClientRetrieveFileTransfer.GzipGetMethod) getFieldValue(getMethod, fileTransfer);
		}

		public static HostConfiguration getHostConfiguration(
				HttpClientRetrieveFileTransfer fileTransfer) {
			ECFAccessor.initialize();
			try {
				return (HostConfiguration) invokeMethod(getHostConfiguration,
						fileTransfer);
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(MessageFormat.format(
						"Could not invoke {0} on object {1}", //$NON-NLS-1$
						getHostConfiguration, fileTransfer),
						e);
			}
		}

		public static String getHostFromURL(String urlString) {
			ECFAccessor.initialize();
			try {
				// The target method is static, so the receiver is null and urlString is the sole
				// argument.
				return (String) invokeMethod(getHostFromURL, null, urlString);
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(MessageFormat.format(
						"Could not invoke static {0}", getHostFromURL), //$NON-NLS-1$
						e);
			}
		}

		public static int getPortFromURL(String urlString) {
			ECFAccessor.initialize();
			try {
				// Reflection boxes the int result as Integer; intValue unboxes it for the
				// primitive return type.
				return ((Integer) invokeMethod(getPortFromURL, null, urlString))
						.intValue();
			} catch (InvocationTargetException e) {
				throw new APIBridgingException(MessageFormat.format(
						"Could not invoke static {0}", getPortFromURL), //$NON-NLS-1$
						e);
			}
		}
	}
}
