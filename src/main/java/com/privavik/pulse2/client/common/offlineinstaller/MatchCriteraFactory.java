/*
 * Builds the set of match criteria from the direct children of one XML element, mapping each
 * recognized element name to its criterion class. Text, comments and unrecognized elements are
 * skipped, and an element with no recognized children yields an empty set.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MatchCriteraFactory {

	public static Set<IMaynstallRequestMatchCriterion> createCriteria(Element xml) {		
		Set<IMaynstallRequestMatchCriterion> criteria = new HashSet<IMaynstallRequestMatchCriterion>();
		
		NodeList children = xml.getChildNodes();
		
		for (int i= 0; i < children.getLength(); i++) {
		
			Node node = children.item(i);
			
			String nodeName = node.getNodeName();
			
			if(node instanceof Element) {
				
				Element e = (Element) node;
								
				// Names are compared case-sensitively, and nested elements are not searched.
				if("rootLevelAttribute".equals(nodeName)) {
					criteria.add(new RootLevelAttributeMatchCriterion(e));
				} else 	if("scope".equals(nodeName)) {
					criteria.add(new ScopeCriterion(e));
				} else 	if("requiredBinarySignatures".equals(nodeName)) {
					criteria.add(new RequiredBinarySignaturesCriterion(e));
				} else 	if("updateSiteMeta".equals(nodeName)) {
					criteria.add(new UpdateSiteMetaMatchCriterion(e));
				}				
			}
		}	
		
		return criteria;
	}

}
