/*
 * Wraps an offline artifact repository as a download repository with a single mirror, so offline
 * transfers can go through the same content processing as online downloads; the mirror and its
 * list are built once in the constructor.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRepository;
import com.privavik.pulse2.client.common.internal.download.PulseMirror;

import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

public class OfflineDownloadRepository extends PulseDownloadRepository {
	private OfflineArtifactRepository offlineArtifactRepository;
	private OfflinePulseMirror offlinePulseMirror;
	private List<PulseMirror> mirrors;
	
	public OfflineDownloadRepository() throws Exception {
		super(new OfflineArtifactRepository(P2Provider.getAgent()));
		// Keeps the typed instance passed to super so getArtifactRepository can return it without
		// casting again.
		this.offlineArtifactRepository = (OfflineArtifactRepository) super.getArtifactRepository();		
		this.offlinePulseMirror = new OfflinePulseMirror();
		// Arrays.asList gives a fixed-size list, so callers of getMirrors cannot add or remove
		// mirrors.
		this.mirrors = Arrays.asList(new PulseMirror[] { offlinePulseMirror });
	}
	
	public OfflinePulseMirror getPulseMirror() {
		return offlinePulseMirror;
	}
	
	@Override
	public IArtifactRepository getArtifactRepository() {
		return offlineArtifactRepository;
	}

	@Override
	public boolean hasMirrors() {
		return false;
	}

	@Override
	public double getBestRate() {
		return offlinePulseMirror.getRate();
	}

	@Override
	public synchronized List<PulseMirror> getMirrors() {
		 return this.mirrors;
	}
	
	@Override
	public boolean isLocal() {
		return false;
	}
	
	@Override
	public String toString() {
		return "failsafe repository";
	}
}
