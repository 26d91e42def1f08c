package com.privavik.pulse.client.common.fileutil;

/**
 * Static helper. The result has no "0x" prefix, and null means no address was found.
 */
class MACAddressParser {
	private MACAddressParser() { }
	
	static String parse(String stdout) {
	    String macString = stdout;
	    int etherIndex = -1;
	    int etherHexIndex = -1;

	    // attempt to find ETHER indicator; easier to parse results this way
	    etherHexIndex = macString.indexOf("0x");
	    etherIndex = macString.indexOf("ETHER");

	    // The hex form is used only when both "0x" and "ETHER" occur; otherwise the last
	    // colon-separated address is searched for.
	    if ((etherHexIndex == -1) || (etherIndex == -1)) {
	        // ether indicator missing; look for colon separated groups
	        // this may produce the last entry in a list of MAC addresses
	        // allow both colons and dashes
	        // begin by finding the last colon
	        int lastColon;
	        if (macString.indexOf('-') > -1) {
	            // Dashes become colons, so "00-1A-2B-3C-4D-5E" is returned as "00:1A:2B:3C:4D:5E".
	            macString = macString.replace('-', ':');
	        }
	        lastColon = macString.lastIndexOf(':');
	        // A colon in the last position, or empty input, gives null. Input with no colon also
	        // ends in null, since the loop below cannot start.
	        if (lastColon > macString.length() - 2) {
	            macString = null;
	        } else {
	            int extractEnd = lastColon;
	            int extractStart;
	            // End of the final group: up to two characters after the last colon.
	            int index = Math.min(macString.length(), extractEnd + 3);
	            int adjustableIndex = lastColon;
	            int digits = 1; // the last colon counts as the first one; find four more so six groups are covered
	            // Walks back over colons 2 or 3 apart (one or two characters per group) and stops
	            // after five, covering six groups. "addr 00:1A:2B:3C:4D:5E" yields
	            // "00:1A:2B:3C:4D:5E".
	            while ((digits != 5) && (lastColon != -1) && (lastColon > 1)) {
	                lastColon--;
	                lastColon = macString.lastIndexOf(':', lastColon);
	                if (((adjustableIndex - lastColon == 3) || (adjustableIndex - lastColon == 2))) {
	                    digits++;
	                    adjustableIndex = lastColon;
	                }
	            }
	            // Two characters must precede the first colon to hold the first group.
	            if ((digits == 5) && (adjustableIndex > 1)) {
	                extractStart = adjustableIndex - 2;
	                macString = macString.substring(extractStart, index).trim();
	            } else {
	                macString = null;
	            }
	        }
	    } else {
	        // found indicator; read the hex value up to the following whitespace or the end
            int etherSpaceIndex = etherHexIndex + 2;
            while (etherSpaceIndex < macString.length() && !Character.isWhitespace(macString.charAt(etherSpaceIndex)))
                etherSpaceIndex++;
            // Needs at least one character after "0x".
            if (etherSpaceIndex > etherHexIndex + 2) {
                macString = macString.substring(etherHexIndex, etherSpaceIndex);
            } else {
                macString = null;
            }
	    }
        // remove 0x if necessary
        if ((macString != null) && (macString.startsWith("0x"))) macString = macString.substring(2);
	    return macString;
	}
}
