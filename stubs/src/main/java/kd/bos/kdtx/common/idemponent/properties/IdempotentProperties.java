/*
 * Stand-in for the platform's kdtx idempotent properties, written from the project's use: the
 * service class and the unique key of one call.
 */
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {
    private final String serviceClass;
    private final String uniqueKey;

    public IdempotentProperties(String serviceClass, String uniqueKey) {
        this.serviceClass = serviceClass;
        this.uniqueKey = uniqueKey;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }
}
