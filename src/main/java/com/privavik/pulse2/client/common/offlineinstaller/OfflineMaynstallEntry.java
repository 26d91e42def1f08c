/*
 * Holds one maynstall request from the bundle index: an action, a bundle-relative location and
 * optional match criteria. The package-private constructor builds it from a maynstall element for
 * the bundle service, while the other constructors and the setters build it by hand. openStream
 * reads the location through the bundle service singleton.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OfflineMaynstallEntry {
	
	// action="install" location="file1.jar"
	
	private String action;
	/**
	 * Path relative to the bundle root, passed unchanged to openEntry.
	 */
	private String location;
	/**
	 * Stays null when the element has no matchCriteria children or the no-argument constructor was
	 * used.
	 */
	private Set<IMaynstallRequestMatchCriterion> matchCriteria;
	
	
	public OfflineMaynstallEntry()
	{
	}
	
	public OfflineMaynstallEntry(String action, String location,
			Set<IMaynstallRequestMatchCriterion> matchCritieria) {
		super();
		this.action = action;
		this.location = location;
		this.matchCriteria = matchCritieria;
	}




	OfflineMaynstallEntry( Element root )
	{
		action = root.getAttribute( "action" ); //$NON-NLS-1$

		location = root.getAttribute( "location" ); //$NON-NLS-1$

		// getElementsByTagName searches all descendants, so nested matchCriteria elements count
		// too; the criteria from every such element merge into one set, and equal criteria
		// collapse.
		NodeList criteriaList = root.getElementsByTagName("matchCriteria"); //$NON-NLS-1$
		if ( criteriaList.getLength() > 0 ) {
			matchCriteria = new HashSet<IMaynstallRequestMatchCriterion>();
			for (int criteriaIndex = 0; criteriaIndex < criteriaList.getLength(); criteriaIndex++) {
				Node criteriaNode = criteriaList.item(criteriaIndex);
				matchCriteria.addAll( MatchCriteraFactory.createCriteria((Element) criteriaNode) );
			}
		}
	}
	
	public String getAction() {
		return action;
	}

	public InputStream openStream() throws FileNotFoundException, IOException {
		// The caller owns and must close the returned stream; a missing location gives
		// FileNotFoundException.
		return OfflineInstallerBundleService.getInstance().openEntry( location );
	}

	/**
	 * The location of this content within the bundle.
	 * 
	 * @return file location of this content within the bundle, relative to the
	 *         bundle
	 */
	public String getLocation() 
	{
		return location;
	}

    public void setLocation(String location) {
        this.location = location;
    }

	/**
	 * Match criteria for this maynstall request.
	 * 
	 * @return match criteria
	 */
	public Set<IMaynstallRequestMatchCriterion> getMatchCriteria() {
		return matchCriteria;
	}

    public void setMatchCriteria(Set<IMaynstallRequestMatchCriterion> matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public void setAction(String action) {
        this.action = action;
    }

}
