/*
 * Matches an element by one of its own attributes: the attribute must equal the stored value, or,
 * when the value is null, must be absent. The name and value come from a criterion element's name
 * and value attributes, from the two-argument constructor, or from the setters.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;

public class RootLevelAttributeMatchCriterion implements IMaynstallRequestMatchCriterion{
	private String name;
	private String value;
	
	public RootLevelAttributeMatchCriterion(Element element) {
		name = element.getAttribute("name");
		
		if (name == null) {
			throw new IllegalArgumentException("Attribute name cannot be null.");
		}
		value = element.getAttribute("value");
	}

	public RootLevelAttributeMatchCriterion() {
	}

	public RootLevelAttributeMatchCriterion(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	/**
	 * Only attributes of the given element itself are read; its children are not searched.
	 */
	public boolean isMatch(Element element) {
		if (value == null) {
			//without a value, matches when the attribute is absent
			return !element.hasAttribute(name);
		}
		
		return value.equals(element.getAttribute(name));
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
