/*
 * Static helpers for service code: an emptiness test that understands text, collections and maps;
 * builders for the plain success/message map and for the distributed-transaction response; a loose
 * conversion to BigDecimal; and a JSON dump for logs.
 */
package kd.scmc.pm.mservice.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * 服务参数处理工具：空值判断、结果构造、数值转换、序列化
 */
public class DealServiceParamHelper {

    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    private DealServiceParamHelper() {
    }

    /**
     * null、空白文本、空集合、空 Map 视为空
     */
    public static boolean isNullValue(Object value) {
        // Types other than text, collections and maps are never empty, so an empty array or the
        // number 0 gives false.
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Whitespace-only text counts as empty: "  " gives true.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * 服务结果：{"success": success, "message": message}
     */
    public static Map<String, Object> buildResult(Boolean success, String message) {
        // A capacity of 4 holds the two entries without a resize.
        Map<String, Object> result = new HashMap<>(4);
        result.put(SUCCESS, success);
        result.put(MESSAGE, message);
        return result;
    }

    /**
     * 分布式事务服务结果；success 为 null 时按失败处理
     */
    public static DtxResponse buildDtxResult(Boolean success, String message) {
        DtxResponse response = new DtxResponse();
        // Boolean.TRUE.equals turns null into false without an unboxing NullPointerException.
        response.setSuccess(Boolean.TRUE.equals(success));
        response.setMessage(message);
        return response;
    }

    /**
     * null 或空白文本为 0，数值或数字文本转为 BigDecimal；其他文本抛出 NumberFormatException
     */
    public static BigDecimal getNotNullBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            // A BigDecimal is returned as it is, with its scale kept.
            return (BigDecimal) value;
        }
        // Any other value goes through toString: Long 12 gives "12" and Double 0.1 gives "0.1".
        // Scientific text such as "1.0E10" is also accepted by the BigDecimal constructor.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Non-numeric text such as "abc" throws NumberFormatException; nothing catches it here.
        return new BigDecimal(text);
    }

    /**
     * 转为 JSON 文本（日志用）
     */
    public static String serialization(Object value) {
        return JSON.toJSONString(value);
    }
}
