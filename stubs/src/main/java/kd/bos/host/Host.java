/*
 * Stand-in for the platform's part that starts the project, and no more: it opens the database,
 * runs the SQL files named on the command line, then reads standard input, one command a line
 * (blank lines and lines starting with # are skipped):
 *   context {json}                    sets the request context (userId, userName, orgId, tenantId,
 *                                     tenantCode, accountId, traceId)
 *   <Service> <method> [json args]    calls the service through DispatchServiceHelper (a kdtx service
 *                                     gets doExecute(new CommonParam(the one map argument), null))
 *                                     and prints "=> <result as JSON>", or "!! <exception>".
 * In arguments whole numbers become Long, other numbers BigDecimal, strings shaped yyyy-MM-dd or
 * yyyy-MM-dd HH:mm:ss become Date; objects become HashMap and arrays ArrayList.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class Host {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        DB.getConnection();
        for (String file : args) {
            DB.runScript(file);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                run(line);
            } catch (Throwable e) {
                e.printStackTrace();
                System.out.println("!! " + e);
            }
        }
        System.out.flush();
    }

    @SuppressWarnings("unchecked")
    private static void run(String line) {
        String[] parts = line.split("\\s+", 3);
        if ("context".equals(parts[0])) {
            JSONObject values = JSON.parseObject(line.substring("context".length()).trim());
            RequestContext context = new RequestContext();
            context.setUserId(values.getString("userId"));
            context.setUserName(values.getString("userName"));
            context.setOrgId(values.getLong("orgId"));
            context.setTenantId(values.getString("tenantId"));
            context.setTenantCode(values.getString("tenantCode"));
            context.setAccountId(values.getString("accountId"));
            context.setTraceId(values.getString("traceId"));
            RequestContext.set(context);
            return;
        }
        if (parts.length < 2) {
            throw new IllegalArgumentException("expected: <Service> <method> <json array of arguments>");
        }
        List<Object> arguments = parts.length > 2 ? (List<Object>) convert(JSON.parseArray(parts[2])) : new ArrayList<>();
        Object service = DispatchServiceHelper.getService(parts[0]);
        Object result = service instanceof BaseECService
                ? ((BaseECService) service).doExecute(new CommonParam((Map<String, Object>) arguments.get(0)), null)
                : DispatchServiceHelper.invokeBizService("scmc", "pm", parts[0], parts[1], arguments.toArray());
        System.out.println("=> " + JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    private static Object convert(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), convert(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(convert(v)));
            return list;
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            SimpleDateFormat format = new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                return text;
            }
        }
        return value;
    }
}
