/*
 * Stand-in for the platform's kdtx service base, written from the project's kdtx services that
 * extend it: the platform calls doExecute with the call's CommonParam and the previous result.
 */
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {
    public abstract DtxResponse doExecute(Object param, Object lastReturn);
}
