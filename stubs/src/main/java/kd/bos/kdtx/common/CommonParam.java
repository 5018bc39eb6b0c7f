/*
 * Stand-in for the platform's kdtx parameter, written from the project's calls.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam {
    private final Map<String, Object> values;

    public CommonParam(Map<String, Object> values) {
        this.values = values == null ? new HashMap<>() : values;
    }

    public Map<String, Object> getAll() {
        return values;
    }
}
