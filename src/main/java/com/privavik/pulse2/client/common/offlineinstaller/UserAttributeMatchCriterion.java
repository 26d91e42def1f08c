/*
 * Matches an element when any user element beneath it carries the named attribute with the stored
 * value. The name and value come from a criterion element's name and value attributes, from the
 * two-argument constructor, or from the setters.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserAttributeMatchCriterion implements IMaynstallRequestMatchCriterion {
	private String name;
	private String value;
	
	public UserAttributeMatchCriterion(Element element) {
		name = element.getAttribute("name");
		
		if (name == null) {
			throw new IllegalArgumentException("Attribute name cannot be null.");
		}
		value = element.getAttribute("value");
		if (value == null) {
			throw new IllegalArgumentException("Attribute value cannot be null");
		}
	}

	public UserAttributeMatchCriterion() {
	}

	public UserAttributeMatchCriterion(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	/**
	 * getElementsByTagName searches descendants at any depth, not just direct children, and
	 * returns only elements, so the cast holds. The first matching user ends the search, and with
	 * no user elements the result is false. Value must be non-null here.
	 */
	public boolean isMatch(Element element) {
		NodeList userNodes = element.getElementsByTagName("user");
		for (int k = 0; k < userNodes.getLength(); k++) {
			Element userElement = (Element) userNodes.item(k);
			if (value.equals(userElement.getAttribute(name))) {
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
