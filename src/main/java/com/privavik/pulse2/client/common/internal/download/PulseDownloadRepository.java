/*
 * Wraps an artifact repository with whether it is local and with the hosts it can be fetched from.
 * A repository counts as local when it has no location or PulseURIUtil judges the location not
 * remote. Mirrors are resolved on first use and cached. hasMirrors, getBestRate and
 * comparePriorityTo are all derived from that cached list or the local flag.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorSelector;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorSelector.MirrorInfo;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * An artifact repository that downloads draw from, with the mirrors it can be fetched from.
 */
@SuppressWarnings("restriction")
public class PulseDownloadRepository {

	private final IArtifactRepository repository;
	private final boolean local;
	/**
	 * Null until the first getMirrors call, and guarded by this object's lock.
	 */
	private List<PulseMirror> mirrors;

	public PulseDownloadRepository(IArtifactRepository repository) {
		this.repository = repository;
		URI location = repository.getLocation();
		// A null location counts as local, so getMirrors never calls getHost on it.
		this.local = location == null || !PulseURIUtil.isRemote(location);
	}

	public IArtifactRepository getArtifactRepository() {
		return repository;
	}

	/**
	 * Resolved once: PulseMirror.LOCAL for a local repository, else the repository's own host
	 * followed by the mirrors its p2.mirrorsURL lists.
	 */
	public synchronized List<PulseMirror> getMirrors() {
		if (mirrors != null)
			return mirrors;
		List<PulseMirror> result = new ArrayList<PulseMirror>();
		if (local) {
			result.add(PulseMirror.LOCAL);
		} else {
			// The repository's own host goes first, so the list is never empty.
			result.add(new PulseMirror(repository.getLocation().getHost()));
			try {
				MirrorSelector selector = P2Accessor.MirrorSelector_new(repository);
				MirrorInfo[] infos = P2Accessor.MirrorSelector_initMirrors(selector, new NullProgressMonitor());
				if (infos != null) {
					for (MirrorInfo info : infos)
						result.add(new PulseMirror(selector, info, null));
				}
			} catch (RuntimeException e) {
				// A failed mirror lookup is logged and the list keeps only the host. That result
				// is cached, so the lookup is not retried.
				Logger.getLogger(PulseDownloadRepository.class.getName()).log(Level.WARNING,
						"Could not resolve mirrors of " + repository.getLocation(), e); //$NON-NLS-1$
			}
		}
		mirrors = result;
		return mirrors;
	}

	public boolean hasMirrors() {
		// More than one, because the first entry is always the repository itself or LOCAL.
		return getMirrors().size() > 1;
	}

	public boolean isLocal() {
		return local;
	}

	public double getBestRate() {
		// Starts at 0, so a result of 0 means no mirror reported a rate above 0.
		double best = 0;
		for (PulseMirror mirror : getMirrors())
			best = Math.max(best, mirror.getRate());
		return best;
	}

	/**
	 * Local repositories come before remote ones; otherwise neither has priority.
	 */
	public int comparePriorityTo(PulseDownloadRepository other) {
		// Boolean.compare(false, true) is -1, so a local repository (false) sorts first. Two
		// locals or two remotes give 0.
		return Boolean.compare(!isLocal(), !other.isLocal());
	}

	@Override
	public String toString() {
		return String.valueOf(repository.getLocation());
	}
}
