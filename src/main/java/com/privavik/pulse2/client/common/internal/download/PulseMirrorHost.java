package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.CustomDownloadStatus;
import com.privavik.pulse2.client.common.download.MirrorPerformance;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;

/**
 * This class represents performance statistics for a host. <br>
 * <br>
 * It maintains a stateful record on how performant it is through reported
 * result objects.
 * 
 */
public class PulseMirrorHost {
	private MirrorPerformance performance;
	private boolean resultThisVM = false;

	/**
	 * Holds one instance per hostname for the life of the VM, so all mirrors on a host share its
	 * statistics and its resultThisVM flag. Access goes through the synchronized getMirrorHost.
	 */
	private static final Map<String, PulseMirrorHost> hosts = new HashMap<String, PulseMirrorHost>();

	private PulseMirrorHost(MirrorPerformance performance) {
		this.performance = performance;
	}

	/**
	 * Obtain a Mirror host for the given host.
	 * 
	 * @param hostname
	 *            the hostname
	 * @return the object representing the remote host.
	 */
	synchronized public static PulseMirrorHost getMirrorHost(String hostname) {
		// A null hostname yields no host, which PulseMirror treats as a non-remote mirror.
		if (hostname == null)
			return null;

		PulseMirrorHost host = hosts.get(hostname);
		if (host != null)
			return host;

		host = new PulseMirrorHost(MirrorsPerformanceRegistry.getInstance().getPerformanceForMirror(hostname));
		hosts.put(hostname, host);

		return host;
	}

	public void reportPostProcessingFailure(IStatus result) {
		resultThisVM = true;
		performance.failure();
	}

	public void reportResult(IStatus result, String mirrorUrl) {
		resultThisVM = true;
		if (result instanceof CustomDownloadStatus) {
			CustomDownloadStatus customStatus = (CustomDownloadStatus) result;
			// Both values are clamped to at least 1 before they are recorded.
			performance
					.updateRate(Math.max(1, customStatus.getTransferRate()), Math.max(1, customStatus.getConnectTime()));
			Throwable e = customStatus.getException();
			if (e instanceof IncomingFileTransferException) {
				// A 404 is recorded against the mirror URL as file-not-found. The status is still
				// counted as a success or failure below.
				if (((IncomingFileTransferException) e).getErrorCode() == 404) {
					// we check here the ok, not found condition
					performance.reportFileNotFound(mirrorUrl);
				}
			}
		}

		// result must not be null here, because it is dereferenced without a check.
		if (result.isOK() || result.getSeverity() == IStatus.INFO) {
			// informational results count as success
			performance.success();
		} else {
			performance.failure();
		}
	}

	public String getHostname() {
		return performance.getServerName();
	}

	public double getRate() {
		return performance.getRate();
	}
	
	public double getConnectTime() {
		return performance.getConnectTime();
	}

	public boolean isAdministrativelySkipped() {
		return this.performance.isAdministrativelyExcluded();
	}

	public boolean hasResultThisVM() {
		return this.resultThisVM;
	}

	public void reportRate(double rate, long connectTime) {
		resultThisVM = true;
		
		// The rate is truncated to a whole number before it is recorded.
		performance.updateRate((long)rate, connectTime);
	}

	public int getFailuresFor(String key) {
		return performance.getNumberOfFailuresFor(key);
	}

	public int getNumberOfFailuresFromThisSessionFor(String key){
		return performance.getNumberOfFailuresFromThisSessionFor(key);
	}
}
