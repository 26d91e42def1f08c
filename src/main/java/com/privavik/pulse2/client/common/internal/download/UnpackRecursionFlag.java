/*
 * Holds a one-way flag that, once marked as recursed, stays set.
 */
package com.privavik.pulse2.client.common.internal.download;

public class UnpackRecursionFlag {
	
	private boolean recursed = false;

	public void markRecursed()
	{
		recursed = true;
	}
	
	public boolean hasRecursed()
	{
		return recursed;
	}

}
