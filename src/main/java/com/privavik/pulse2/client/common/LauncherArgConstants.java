/*
 * Command-line switch names for the launcher: edit mode, skipping the Pulse update, uninstalling a
 * profile or Pulse itself, and passing an invite by ID or file.
 */
package com.privavik.pulse2.client.common;

public class LauncherArgConstants {

	public static final String EDIT_ARG = "-edit";
	public static final String NO_PULSE_UPDATE_ARG = "-noPulseUpdate";
	public static final String UNINSTALL_PROFILE_ARG = "-uninstallProfile";
	public static final String UNINSTALL_PULSE_ARG = "-uninstallPulse";
	
	public static final String INVITE_ID_ARG = "-inviteID";
	public static final String INVITE_FILE_ARG = "-inviteFile";

}
