/*
 * A p2 provisioning phase that writes an inventory of the profile's aggregated bundle repository
 * to the log, with the on-disk state of each artifact's file. It has no per-operand actions, so
 * its work happens in completePhase. That method looks up the provisioning agent service, queries
 * all artifact descriptors, sorts them by their string form and writes one INFO record headed by
 * the title given at construction.
 */
package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.internal.ClientCommonActivator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;

public class LogCommonCache extends Phase {

	private String title;

	public LogCommonCache(String title) {
		super("logcache", 1); //$NON-NLS-1$
		this.title = title;
	}

	protected List<ProvisioningAction> getActions(Operand operand) {
		// Returning null supplies no actions, so nothing is done per operand.
		return null;
	}

	protected IStatus completePhase(IProgressMonitor monitor,
			IProfile profile, Map<String, Object> parameters) {
		Logger logger = Logger
				.getLogger("com.privavik.pulse2.client.common.p2"); //$NON-NLS-1$
		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(
				ClientCommonActivator.getDefault().getBundleContext(),
				IProvisioningAgent.SERVICE_NAME);		

		IFileArtifactRepository repository = Util.getAggregatedBundleRepository(agent, profile);
		Set<IArtifactDescriptor> descriptors = repository.descriptorQueryable().query(ArtifactDescriptorQuery.ALL_DESCRIPTORS, monitor).toSet();
		// A TreeMap keyed by toString sorts the log lines, and descriptors with identical strings
		// collapse to one entry, so the header count can be lower than the query's size.
		Map<String,IArtifactDescriptor> map = new TreeMap<String,IArtifactDescriptor>();
		for (IArtifactDescriptor descriptor : descriptors) {
			map.put(descriptor.toString(), descriptor);
		}
		
		StringBuffer sd = new StringBuffer(title + ": (" + map.size() + " artifacts)"); //$NON-NLS-1$ //$NON-NLS-2$
		for (IArtifactDescriptor descriptor : map.values()) {
			sd.append('\n');
			sd.append(descriptor.toString());
			File file = repository.getArtifactFile(descriptor);
			// Checks run in order: no file mapped, file missing on disk, directory (counting its
			// direct children), then regular file with its byte length.
			if (file == null)
				sd.append(" (no file found)"); //$NON-NLS-1$
			else if (!file.exists())
				sd.append(" (file does not exist)"); //$NON-NLS-1$
			else if (file.isDirectory())
				sd.append(" (directory with " + file.listFiles().length + " children)"); //$NON-NLS-1$ //$NON-NLS-2$
			else
				sd.append(" (file with " + file.length() + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$
		}			
		logger.log(Level.INFO, sd.toString());
		// The result is OK whatever the inventory shows.
		return Status.OK_STATUS;
	}	

}
