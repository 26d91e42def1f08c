/*
 * Maps each file-system root to the serial number that the native call returns for that root's
 * absolute path.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class VolumeInfo {
  
  private native long getVolumeSerialNumber(String path);
  
  public Map<File, Long> getVolumeSerialNumbers() {
    Map<File, Long> sn = new HashMap<File, Long>();
    File[] roots = File.listRoots();
    // listRoots returns null when the roots cannot be determined; an empty map is returned then.
    if (roots == null) {
      return sn;
    }
    for (File root: roots) {
      sn.put(root, getVolumeSerialNumber(root.getAbsolutePath()));
    }
    return sn;
  }

}
