/*
 * Adapts a JDK Process to IProcessSpawn, handing exit value and destruction to it.
 */
package com.privavik.pulse.client.common.fileutil;

/** Process spawn backed by a JDK process.
 */
public class NativeProcessSpawn implements IProcessSpawn {

	private final Process process;
	
	public NativeProcessSpawn(Process process) {
		this.process = process;
	}
	
	/**
	 * @see com.privavik.pulse.client.common.fileutil.IProcessSpawn#exitValue()
	 */
	public int exitValue() {
		return this.process.exitValue();
	}
	
	/**
	 * @see com.privavik.pulse.client.common.fileutil.IProcessSpawn#destroy()
	 */
	public boolean destroy() {
		this.process.destroy();
		try {
			// exitValue throws while the process is still running, so false can simply mean
			// termination is still pending.
			this.process.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

}
