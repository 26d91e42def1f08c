package com.privavik.pulse.client.common.fileutil;

/**
 * Interface implemented by different process spawning mechanisms.
 */
public interface IProcessSpawn {

    /**
     * Retrieves the exit value of a completed process.
     *
     * It is possible to call this method in case of processes which are still
     * running, however an exception will be thrown in this case. It is required
     * for the exit value of the process to be known in order for this method to
     * be called.
     *
     * @return exit value of process (process return code)
     * @throws IllegalThreadStateException if the process has not terminated
     */
    public abstract int exitValue();
    
	/**
     * Attempts to stop a currently executing child process.
     *
     * @return true if the process was destroyed successfully
     */
    public abstract boolean destroy();

}
