package kd.scmc.pm;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/**
 * Starts each test from a fresh database holding the schema and the given data files of examples/,
 * with a request context for the given user and org.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(long userId, long orgId, String... exampleFiles) {
        DB.reset();
        for (String file : exampleFiles) {
            DB.runScript("examples/" + file);
        }
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userId));
        context.setUserName("tester");
        context.setOrgId(orgId);
        context.setTenantId("tenant");
        context.setAccountId("account");
        RequestContext.set(context);
    }

    /** A map of the given key/value pairs, as the services take their parameters. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
