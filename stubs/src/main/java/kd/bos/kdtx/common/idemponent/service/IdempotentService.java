/*
 * Stand-in for the platform's kdtx idempotent service interface, written from the project's
 * kdtx services that implement it.
 */
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {
    IdempotentProperties getIdempotentProperties(Object param, Object lastReturn);
}
