package com.privavik.pulse2.common;

/**
 * The interfaces whose annotated constants describe the client's property keys.
 */
public class AllConstantInterfaces {

	public static final Class<?>[] CONSTANTIFS = new Class<?>[] { IPulseClientPropertyConstants.class };
}
