/*
 * Stand-in for the other app's (kd.mpscmm.msbd) kdtx idempotent properties helper, written from
 * the project's calls: the unique key is the SHA-256/Base64 of the parameters' JSON, the same key
 * the project's kdtx services record through IdempotentHelper.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class DefaultEcServiceIdempotentPropHelper {
    public static IdempotentProperties generate(String serviceClass, Object param) {
        Object values = param instanceof CommonParam ? ((CommonParam) param).getAll() : param;
        return new IdempotentProperties(serviceClass,
                CommonUtils.getSHA256Base64Str(SerializationUtils.toJsonString(values)));
    }
}
