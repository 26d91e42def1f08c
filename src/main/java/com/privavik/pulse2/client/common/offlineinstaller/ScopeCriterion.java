/*
 * Matches an element by its first direct child element named scope. That child's type attribute
 * must equal the stored scope. Each non-null blueprint, branding, realm and user id must equal the
 * child's blueprint_id, product, realm_id and user_id attribute. Null ids are skipped, and the
 * static factories rely on this to build criteria that check only the ids they name.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScopeCriterion implements IMaynstallRequestMatchCriterion {

	private String scope;
	private String blueprintId;
	private String brandingId;
	private String realmId;
	private String userId;
	
	public ScopeCriterion() {
		super();
	}

	public ScopeCriterion(String scope, String blueprintId, String brandingId,
			String realmId, String userId) {
		super();
		this.scope = scope;
		this.blueprintId = blueprintId;
		this.brandingId = brandingId;
		this.realmId = realmId;
		this.userId = userId;
	}

	/**
	 * Reads the five fields from same-named attributes of a criterion element, which differ from
	 * the scope child's attribute names used in isMatch.
	 */
	public ScopeCriterion(Element element) {
		this.scope = element.getAttribute("scope");
		this.blueprintId = element.getAttribute("blueprintId");
		this.brandingId = element.getAttribute("brandingId");
		this.realmId = element.getAttribute("realmId");
		this.userId = element.getAttribute("userId");
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getBlueprintId() {
		return blueprintId;
	}

	public void setBlueprintId(String blueprintId) {
		this.blueprintId = blueprintId;
	}

	public String getBrandingId() {
		return brandingId;
	}

	public void setBrandingId(String brandingId) {
		this.brandingId = brandingId;
	}

	public String getRealmId() {
		return realmId;
	}

	public void setRealmId(String realmId) {
		this.realmId = realmId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Scope must be non-null before matching, because it is compared whenever a scope child is
	 * found.
	 */
	public boolean isMatch(Element element) {
		NodeList scopeNodes = element.getChildNodes();
		// An element with no children cannot hold a scope child, so it does not match.
		if(scopeNodes == null || scopeNodes.getLength() == 0){
			return false;
		}
		
		for (int k = 0; k < scopeNodes.getLength(); k++) {
			Node curNode = scopeNodes.item(k);
			if (curNode instanceof Element) {
				// Only the first scope child decides the result, and any later scope children are
				// never examined.
				if ("scope".equals(curNode.getNodeName())) {
					Element scopeElement = (Element) curNode;
					if (!scope.equals(scopeElement.getAttribute("type"))) {
						return false;
					}

					if (blueprintId != null
							&& !blueprintId.equals(scopeElement
									.getAttribute("blueprint_id"))) {
						return false;
					}

					// The branding id is compared with the child's product attribute.
					if (brandingId != null
							&& !brandingId.equals(scopeElement
									.getAttribute("product"))) {
						return false;
					}
					if (realmId != null
							&& !realmId.equals(scopeElement
									.getAttribute("realm_id"))) {
						return false;
					}
					if (userId != null
							&& !userId.equals(scopeElement
									.getAttribute("user_id"))) {
						return false;
					}
					// For example, a realm criterion for realm r1 matches a scope child whose type
					// equals its scope and whose realm_id is r1, whatever its user_id, because the
					// user, blueprint and branding ids are null.
					return true;
				}
			}
		}
		
		// Reached when no direct child element is named scope.
		return false;
	}

	
	public static ScopeCriterion createBlueprintScope(String scope, String blueprintId) {
		return new ScopeCriterion(scope, blueprintId, null, null, null);
	}
	
	/**
	 * The argument order differs from the constructor's: branding comes before blueprint here.
	 */
	public static ScopeCriterion createInstallerScope(String scope, String brandingId, String blueprintId) {
		return new ScopeCriterion(scope, blueprintId, brandingId, null, null);
	}
	
	public static ScopeCriterion createRealmScope(String scope, String realmId) {
		return new ScopeCriterion(scope, null, null, realmId, null);
	}
	
	public static ScopeCriterion createUserScope(String scope, String userId) {
		return new ScopeCriterion(scope, null, null, null, userId);
	}
	
	public static ScopeCriterion createGeneralScope(String scope) {
		return new ScopeCriterion(scope, null, null, null, null);
	}
	


}
