package com.privavik.pulse2.common;

/**
 * OSGi-level service of the client that holds its public keys; only its name is used here.
 */
public interface IPulsePublicKeyService {
}
