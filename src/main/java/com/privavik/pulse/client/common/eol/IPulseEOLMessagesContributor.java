/*
 * Declares one no-argument callback through which implementors start their EOL messages.
 */
package com.privavik.pulse.client.common.eol;

public interface IPulseEOLMessagesContributor {
  
	public void startEOLMessages();

}
