/*
 * Stand-in for the platform's service dispatch, written from the project's calls: the service
 * name is looked up in the classpath resource pm-services.properties (name=implementation class),
 * one instance per service, and the public method is found by name and argument count.
 */
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        // The cloud and app arguments are ignored in this stub, and the service is found by its
        // name alone, unlike the platform, which routes the call to the service of the named cloud
        // and app.
        Object target = getService(service);
        Object[] values = args == null ? new Object[0] : args;
        Method found = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == values.length && !candidate.isBridge()
                    && (found == null || accepts(candidate, values))) {
                found = candidate;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + method + " with " + values.length + " arguments in " + service);
        }
        try {
            return found.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.<RuntimeException>rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host glue: the one instance of a registered service. */
    public static Object getService(String service) {
        return SERVICES.computeIfAbsent(service, name -> {
            Properties registry = new Properties();
            try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("pm-services.properties")) {
                registry.load(in);
                String type = registry.getProperty(name);
                if (type == null) {
                    throw new IllegalArgumentException("no service " + name + " in pm-services.properties");
                }
                return Class.forName(type.trim()).getConstructor().newInstance();
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException("cannot create service " + name + ": " + e, e);
            }
        });
    }

    private static boolean accepts(Method method, Object[] values) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null && !types[i].isPrimitive() && !types[i].isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
