package com.privavik.pulse.client.common.fileutil;

/**
 * Exception signifying that a process elevation request has been canceled
 * by the user.
 */
public class ElevationCanceledException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 9173870678178521670L;

}
