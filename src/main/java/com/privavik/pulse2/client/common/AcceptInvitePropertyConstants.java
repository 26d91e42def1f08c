/*
 * Holds the property keys and file name used to save and restore accept-invite state, such as the
 * invite ID, the wizard position and size, and whether the welcome was shown.
 */
package com.privavik.pulse2.client.common;

public class AcceptInvitePropertyConstants {

	public static final String FILE_NAME = "accept-invite.properties";
	public static final String INVITE_ID = "invite.id";
	public static final String WIZARD_X = "wizard.x";
	public static final String WIZARD_Y = "wizard.y";
	public static final String WIZARD_WIDTH = "wizard.width";
	public static final String WIZARD_HEIGHT = "wizard.height";
	public static final String REALM_MEMBER_BLUEPRINT_ID = "realm.member.blueprint.id";
	public static final String HAS_SHOWN_WELCOME = "has.shown.welcome";

	public static final String CREDENTIALS = "credentials";

}
