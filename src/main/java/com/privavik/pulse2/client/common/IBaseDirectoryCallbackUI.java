/*
 * Callbacks that let base-directory selection ask whether to pick another path, keep a restricted
 * location, or prompt for a directory.
 */
package com.privavik.pulse2.client.common;

import java.io.File;

public interface IBaseDirectoryCallbackUI {
	public boolean shouldChooseAlternatePath(File proposedBaseDir);

	public boolean shouldContinueUsingRestrictedLocation(File proposedBaseDir);

	public File promptForBaseDirectoryForPulse(File defaultProposedDir);
}
