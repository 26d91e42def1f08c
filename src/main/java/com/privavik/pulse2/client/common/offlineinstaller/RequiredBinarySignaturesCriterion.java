package com.privavik.pulse2.client.common.offlineinstaller;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Matches when every signature the criterion lists (its signature children's value attributes)
 * is the value of some signature element below the required IU element.
 */
public class RequiredBinarySignaturesCriterion implements IMaynstallRequestMatchCriterion {

	private final Set<String> signatures = new HashSet<String>();

	public RequiredBinarySignaturesCriterion(Element element) {
		signatures.addAll(signatureValues(element));
	}

	public boolean isMatch(Element requiredIU) {
		return signatureValues(requiredIU).containsAll(signatures);
	}

	private static Set<String> signatureValues(Element element) {
		Set<String> result = new HashSet<String>();
		NodeList nodes = element.getElementsByTagName("signature"); //$NON-NLS-1$
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(((Element) nodes.item(i)).getAttribute("value")); //$NON-NLS-1$
		return result;
	}
}
