package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Matches when any updateSite element below the required IU element has attribute name equal to
 * value.
 */
public class UpdateSiteMetaMatchCriterion implements IMaynstallRequestMatchCriterion {

	private final String name;
	private final String value;

	public UpdateSiteMetaMatchCriterion(Element element) {
		name = element.getAttribute("name"); //$NON-NLS-1$
		value = element.getAttribute("value"); //$NON-NLS-1$
	}

	public boolean isMatch(Element requiredIU) {
		NodeList sites = requiredIU.getElementsByTagName("updateSite"); //$NON-NLS-1$
		for (int i = 0; i < sites.getLength(); i++) {
			if (value.equals(((Element) sites.item(i)).getAttribute(name)))
				return true;
		}
		return false;
	}
}
