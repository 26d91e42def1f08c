/*
 * Extends the native touchpoint so that each profile has a single backup store shared across
 * phases. The stores sit in a static WeakHashMap reached only through class-synchronized helpers.
 * initializePhase places that store, and the profile's product name if present, into the
 * touchpoint parameters. commit discards the store's contents, while rollback restores them and
 * then drops the map entry.
 */
package com.privavik.pulse2.client.common.internal;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.ClosedBackupStoreException;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.internal.p2.touchpoint.natives.Messages;
import org.eclipse.equinox.internal.p2.touchpoint.natives.NativeTouchpoint;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.osgi.util.NLS;

public class PulseNativeTouchpoint extends NativeTouchpoint
{
	/**
	 * Weak keys let an entry disappear once its profile is no longer reachable. All access goes
	 * through the static synchronized methods below.
	 */
	private static Map<IProfile, IBackupStore> backupsReplaced = new WeakHashMap<IProfile, IBackupStore>();
		
	private static final String PARAM_PRODUCT 		= "productName";

	@Override
	public IStatus initializePhase(IProgressMonitor monitor, IProfile profile, String phaseId,
			Map<String, Object> touchpointParameters)
	{
		IStatus status = super.initializePhase(monitor, profile, phaseId, touchpointParameters);
		// Every phase gets the same per-profile store under "backup", replacing the one that
		// super put under that key.
		touchpointParameters.put("backup", getBackupStore(profile));
		// The "productName" parameter is added only when the profile defines "product.name";
		// otherwise the key is left as it was.
		String productName = getProductNameProperty(profile, monitor);
		if( productName!=null )
			touchpointParameters.put(PARAM_PRODUCT, productName);
		return status;
	}
	
	public String getProductNameProperty(IProfile profile, IProgressMonitor monitor)
	{
		String productName = profile.getProperty("product.name");
		if( productName!=null )
		{
			return productName;
		}
		return null;
	}
	
	public IStatus commit(IProfile profile)
	{
		// commit keeps the map entry, so later phases for this profile get the same store object.
		getBackupStore(profile).discard();
		return Status.OK_STATUS;
	}

	public IStatus rollback(IProfile profile)
	{
		IStatus result = Status.OK_STATUS;
		
		IBackupStore backup = getBackupStore(profile);
		try
		{
			backup.restore();
		}
		catch (IOException e)
		{
			// Both IOException and ClosedBackupStoreException produce the same ERROR status,
			// naming the backup that failed.
			result = new Status(IStatus.ERROR, "org.eclipse.equinox.p2.touchpoint.natives", NLS.bind(Messages.failed_backup_restore, backup.getBackupName()), e); //$NON-NLS-1$
		}
		catch (ClosedBackupStoreException e)
		{
			result = new Status(IStatus.ERROR, "org.eclipse.equinox.p2.touchpoint.natives", NLS.bind(Messages.failed_backup_restore, backup.getBackupName()), e); //$NON-NLS-1$
		}

		// The entry is removed whether or not the restore succeeded, so the next getBackupStore
		// call for this profile creates a new store.
		clearProfileState(profile);
		
		return result;
	}
	
	private static synchronized void clearProfileState(IProfile profile)
	{
		backupsReplaced.remove(profile);
	}

	private static synchronized IBackupStore getBackupStore(IProfile profile)
	{
		IBackupStore backup = backupsReplaced.get(profile);
		if (backup == null)
		{
			// A new store is named after the escaped profile id and cached; calls with the same
			// profile object return it again.
			backup = new AlternateLazyBackupStore(escape(profile.getProfileId()));
			backupsReplaced.put(profile, backup);
		}
		return backup;
	}
	
}
