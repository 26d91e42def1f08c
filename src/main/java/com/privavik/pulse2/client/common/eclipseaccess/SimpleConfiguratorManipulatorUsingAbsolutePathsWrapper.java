/*
 * Saves the Equinox simple-configurator bundle list with each bundle location copied as it stands.
 * save has P2Accessor split the manipulator's bundles into two lists and writes the non-simple
 * list to the configuration file through saveConfiguration. It then records that file's URL in the
 * config data and returns the ordered simple list. saveConfiguration can back up the old file,
 * converts the bundle infos with convertBundleInfos, then writes the file or deletes it.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.frameworkadmin.equinox.ParserUtils;
import org.eclipse.equinox.internal.frameworkadmin.utils.Utils;
import org.eclipse.equinox.internal.provisional.frameworkadmin.ConfigData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorImpl;
import org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorUtils;

public final class SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper
        extends SimpleConfiguratorManipulatorImpl {

    @Override
    public BundleInfo[] save(Manipulator manipulator, boolean backup)
            throws IOException {
        List<BundleInfo> simpleBundles = new LinkedList<BundleInfo>();
        List<BundleInfo> nonSimpleBundles = new LinkedList<BundleInfo>();

        ConfigData configData = manipulator.getConfigData();
        int defaultLevel =  configData.getInitialBundleStartLevel();
        // The accessor fills both lists as a side effect and returns whether a simple configurator
        // bundle was found.
        boolean simpleBundleInstalled = P2Accessor.SimpleConfiguratorManipulatorImpl_divideBundleInfos(this, manipulator,
        		simpleBundles, nonSimpleBundles, defaultLevel);
        
        // On this path no file is written and the config data keeps its properties unchanged.
        if (!simpleBundleInstalled) {
            // there is no SimpleConfigurator bundle. So just return the bundles.
            return configData.getBundles();
        }
        File config = P2Accessor.SimpleConfiguratorManipulatorImpl_getConfigFile(manipulator);

        // The OSGi install area comes from the launcher's program arguments, the config properties
        // and the launcher data, and is turned into a URI.
        URI baseLocation = ParserUtils.getOSGiInstallArea(
                Arrays.asList(manipulator.getLauncherData().getProgramArgs()),
                manipulator.getConfigData().getProperties(),
                manipulator.getLauncherData()).toURI();
        saveConfiguration(nonSimpleBundles
                .toArray(new BundleInfo[nonSimpleBundles.size()]), config,
                baseLocation, backup);
        // This property is set only after saveConfiguration returns, so a failed write leaves it
        // unset.
        configData
                .setProperty(
                        "org.eclipse.equinox.simpleconfigurator.configUrl", config.toURL().toExternalForm());//$NON-NLS-1$
        return P2Accessor.SimpleConfiguratorManipulatorImpl_orderingInitialConfig(this,simpleBundles);
    }

    private void saveConfiguration(BundleInfo[] bInfos, File file,
            URI base, boolean backup) throws IOException {
        // A failed rename throws IOException before anything is converted or written, so the
        // existing file is kept.
        if (backup && file.exists()) {
            File targetFile = Utils.getSimpleDataFormattedFile(file);
            if (!file.renameTo(targetFile))
                throw new IOException("Fail to rename from ("//$NON-NLS-1$
                        + file + ") to ("//$NON-NLS-1$
                        + targetFile + ")");//$NON-NLS-1$//$NON-NLS-2$
        }

        org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo[] simpleBundleInfos = convertBundleInfos(bInfos, base);

        // With no bundles to write, the file is removed, and then its parent directory;
        // File.delete fails quietly on a directory that is not empty.
        if (simpleBundleInfos == null || simpleBundleInfos.length == 0) {
            if (file.exists())
                file.delete();
            File parent = file.getParentFile();
            if (parent.exists())
                parent.delete();
        } else {
            SimpleConfiguratorManipulatorUtils.writeConfiguration(simpleBundleInfos, file);
        }
    }

    private org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo[] convertBundleInfos(
            BundleInfo[] bInfos, URI base) {
        org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo[] result = new org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo[bInfos.length];
        for (int i = 0; i < bInfos.length; i++) {
            BundleInfo bundleInfo = bInfos[i];
            URI location = bundleInfo.getLocation();
            // A bundle missing a name, version or location stops the whole save before the file is
            // written.
            if (bundleInfo.getSymbolicName() == null
                    || bundleInfo.getVersion() == null || location == null)
                throw new IllegalArgumentException(
                        "Cannot persist bundleinfo: " + bundleInfo.toString());//$NON-NLS-1$
            // The location is passed through as given and the base parameter is not applied, so
            // locations keep their original form.
            result[i] = new org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo(bundleInfo
                    .getSymbolicName(), bundleInfo.getVersion(), location,
                    bundleInfo.getStartLevel(), bundleInfo.isMarkedAsStarted());
            result[i].setBaseLocation(bundleInfo.getBaseLocation());
        }
        return result;
    }

}
