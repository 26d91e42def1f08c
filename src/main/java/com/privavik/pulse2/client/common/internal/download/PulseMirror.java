package com.privavik.pulse2.client.common.internal.download;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorSelector;
import org.eclipse.equinox.internal.p2.core.helpers.Tracing;

/**
 * A download mirror that provides access to a few methods of PulseMirrorHost.
 * 
 */
@SuppressWarnings("restriction")
public class PulseMirror {
	/**
	 * The associated mirror information.
	 */
	private final MirrorSelector.MirrorInfo mirrorInfo;

	/**
	 * The host underlying this object.
	 */
	private final PulseMirrorHost mirrorHost;

	/**
	 * The selector that created this mirror.
	 */
	private final MirrorSelector selector;

	/**
	 * Whether this mirror represents a non remote location.
	 */
	private final boolean local;

	/**
	 * Whether a result was reported by this mirror during the life of this VM.
	 */
	private boolean hasResultThisVM = false;

	/**
	 * Number of successful downloads from this VM
	 */
	private int successesThisVM = 0;

	/**
	 * Number of unsuccessful downloads from this VM
	 */
	private int failuresThisVM = 0;

	/** reusable instance that represents a no-mirror setting */
	public static final PulseMirror LOCAL = new PulseMirror(true);

	private final String serverName;
	private URI location;

	/**
	 * Builds a mirror with no mirror info, host or selector. toString gives "direct" and
	 * getMirrorLocation returns its input unchanged.
	 */
	protected PulseMirror(boolean local) {
		this.mirrorInfo = null;
		this.mirrorHost = null;
		this.selector = null;
		this.local = local;
		this.location = null;
		this.serverName = null;
	}

	/**
	 * No mirror info is kept, so getRate, getConnectTime and getInitialRank return their fixed
	 * defaults. Results still go to the host record shared by every mirror on remoteHost.
	 */
	public PulseMirror(String remoteHost) {
		this.mirrorInfo = null;
		this.selector = null;
		this.local = false;
		this.mirrorHost = PulseMirrorHost.getMirrorHost(remoteHost);
		this.serverName = remoteHost;
		this.location = null;
	}

	/**
	 * serverName comes from the mirror info location. Host statistics and the rewrite target come
	 * from baseURI when one is given. A non-remote location gets no host, so its results are only
	 * counted on this object.
	 */
	public PulseMirror(MirrorSelector selector, MirrorSelector.MirrorInfo mirrorInfo, URI baseURI) {
		this.selector = selector;
		this.mirrorInfo = mirrorInfo;
		this.local = false;
		try {
			URI loc = URIUtil.fromString(P2Accessor.MirrorInfo_getLocation(mirrorInfo));
			this.serverName = loc.getHost();
			URI mirrorLocation = baseURI == null ? loc : baseURI;
			if (PulseURIUtil.isRemote(mirrorLocation)) {
				this.mirrorHost = PulseMirrorHost.getMirrorHost(mirrorLocation.getHost());
			} else {
				this.mirrorHost = null;
			}
			this.location = baseURI == null ? mirrorLocation : baseURI;
		} catch (URISyntaxException e) {
			// A malformed mirror location fails construction instead of producing a mirror without
			// a server name.
			throw new IllegalStateException("Expected to find a valid mirror for the repository");
		}
	}

	@Override
	public String toString() {
		if (mirrorInfo == null)
			return "direct";
		return P2Accessor.MirrorInfo_getLocation(mirrorInfo);
	}

	/**
	 * Maps an artifact URI under the selector's base onto this mirror. For example, with base
	 * ".../repo/", the input ".../repo/plugins/x.jar" relativizes to "plugins/x.jar", which is
	 * appended to this mirror's location.
	 */
	public URI getMirrorLocation(URI ivInput) {
		if (mirrorInfo == null) {
			return ivInput;
		}
		if (ivInput == null)
			return null;
		URI baseLocation = P2Accessor.MirrorSelector_getBaseURI(selector);
		if (baseLocation == null) {
			// no base location to relativize against, so keep the original
			return ivInput;
		}

		URI location = baseLocation.relativize(ivInput);
		// URI.relativize returns the input itself when the base is not its prefix, so artifacts
		// outside the base keep their original location.
		if (location == null || location.isAbsolute()) {
			return ivInput;
		}
		if (Tracing.DEBUG_MIRRORS)
			Tracing.debug("Selected mirror for artifact " + ivInput + ": " + mirrorInfo);

		return URIUtil.append(this.location, location.getPath());
	}

	public void reportDownloadAttempt(String location, IStatus result, String mirrorUrl) {
		hasResultThisVM = true;

		// A null result still marks this mirror as having reported, but counts as neither a
		// success nor a failure here.
		if (result != null) {
			if (result.isOK()) {
				successesThisVM++;
			} else {
				failuresThisVM++;
			}
		}

		// The selector only hears about results when there is a host, so only for remote mirrors.
		if (mirrorHost != null) {
			mirrorHost.reportResult(result, mirrorUrl);
			if (location != null && selector != null) {
				selector.reportResult(location, result);
			}
		}
	}

	public void reportPostProcessingFailure(String location, IStatus result) {
		hasResultThisVM = true;
		if (mirrorHost != null) {
			mirrorHost.reportPostProcessingFailure(result);
			if (location != null && selector != null)
				selector.reportResult(location, result);
		}
	}

	public String getHostName() {
		if (mirrorHost != null) {
			return mirrorHost.getHostname();
		}
		return "local";
	}

	public boolean isLocal() {
		return local;
	}

	/**
	 * Failures seen in this VM lower the host rate, but never below 10% of it. With host rate
	 * 1000, 3 successes and 1 failure: factor 0.333, rate 667. With no successes and 4 failures:
	 * factor 0.4, rate 600. With 11 or more failures and no success: rate 100.
	 */
	public double getRate() {
		if (mirrorInfo == null || mirrorHost == null) {
			// A fixed rate is used for mirrors without mirror info or host.
			return 10.0;
		}
		double rate = mirrorHost.getRate();
		// user quality. adjust by amount of failures registered in this VM
		double factor;
		if (successesThisVM > 0) {
			factor = Math.min(1.0, (double) failuresThisVM / successesThisVM);
		} else {
			factor = failuresThisVM > 10 ? 1.0 : (double) failuresThisVM / 10.0;
		}
		double penalty = rate * factor;
		rate = Math.max(rate - penalty, rate * 0.1);
		return rate;
	}

	public double getConnectTime() {
		if (mirrorInfo == null || mirrorHost == null) {
			// A fixed connect time is used for mirrors without mirror info or host.
			return 100.0;
		}
		double connectTime = mirrorHost.getConnectTime();
		// user quality. adjust by amount of failures registered in this VM
		double factor;
		if (successesThisVM > 0) {
			factor = Math.min(1.0, (double) failuresThisVM / successesThisVM);
		} else {
			factor = failuresThisVM > 10 ? 1.0 : (double) failuresThisVM / 10.0;
		}
		double penalty = connectTime * factor;
		connectTime = Math.min(connectTime + penalty, connectTime * 10.0);
		return connectTime;
	}

	public int getInitialRank() {
		if (mirrorInfo == null) {
			return 0;
		}
		return P2Accessor.MirrorInfo_getInitialRank(mirrorInfo);
	}

	public boolean isAdministrativelySkipped() {
		if (mirrorHost != null) {
			return mirrorHost.isAdministrativelySkipped();
		}
		return false;
	}

	public boolean hasResultThisVM() {
		// With a host, the flag is the one shared by every mirror on that host, not this mirror's
		// own.
		if (mirrorHost != null) {
			return mirrorHost.hasResultThisVM();
		}
		// this is for local only mode where we don't need to use mirror speeds
		return hasResultThisVM;
	}

	public void reportRate(double rate, long connectTime) {
		// The mirror info receives the rate truncated to whole bytes per second.
		if (mirrorInfo != null)
			mirrorInfo.setBytesPerSecond((long) rate);

		if (mirrorHost != null)
			mirrorHost.reportRate(rate, connectTime);

	}

	public String getServerName() {
		if (serverName != null) {
			return serverName;
		}
		return "local";
	}

	public int getFailuresFor(String url) {
		if (mirrorHost != null) {
			return mirrorHost.getFailuresFor(url);
		}
		return 0;
	}

	public int getNumberOfFailuresFromThisSessionFor(String key) {
		if (mirrorHost != null) {
			return mirrorHost.getNumberOfFailuresFromThisSessionFor(key);
		}
		return 0;
	}

}
