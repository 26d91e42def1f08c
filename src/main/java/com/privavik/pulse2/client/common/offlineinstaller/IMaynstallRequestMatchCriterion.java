package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;

/**
 * This a common interface for the building blocks of rule-based IInstallableUnit/URL matching. 
 */
public interface IMaynstallRequestMatchCriterion {
	
   /**
    * Returns true when the given required IU element satisfies this criterion.
    */
   public boolean isMatch(Element requiredIU);

}
