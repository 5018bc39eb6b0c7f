/*
 * Stand-in for the platform's serialization, written from the project's calls: JSON by fastjson,
 * map keys sorted so equal maps give equal text.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.DisableCircularReferenceDetect);
    }
}
