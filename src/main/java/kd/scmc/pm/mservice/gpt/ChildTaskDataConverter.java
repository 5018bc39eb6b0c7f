/*
 * Turns loosely typed tool results into view data for child-task cards: a material summary table,
 * a merged and time-sorted price history, a monthly average-price list, a supplier price history,
 * and the first row of a purchase-apply response. Each price method follows the same path: take
 * the first result object, or the object itself, then its priceInfo map, then one list under it.
 * The toMap, toListOfMap and toListOfListOfMap helpers accept either fastjson values or plain Java
 * maps and lists. Each public method catches any exception, logs it and falls back to an empty
 * list, an empty map, or a view map whose dataList is empty.
 */
package kd.scmc.pm.mservice.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 子任务数据转换工具类
 * <p>
 * 根据子任务类型，从 Tool 接口返回值中提取数据，
 * 并转换为统一的展示数据格式。
 * </p>
 */
public class ChildTaskDataConverter {

    private static final Log log = LogFactory.getLog(ChildTaskDataConverter.class);

    /**
     * 私有构造器，工具类不允许实例化
     */
    private ChildTaskDataConverter() {
    }

    /**
     * 转换物料概要表格数据
     * <p>
     * 提取 priceInfo.analyzeStatisticDataList
     * </p>
     *
     * @param materialResult Tool 接口返回结果
     * @return 物料概要表格数据列表，若提取失败返回空列表
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> convertMaterialTable(Object materialResult) {
        // Each missing level returns an immutable empty list. If analyzeStatisticDataList is
        // present but is neither a JSONArray nor a List, toListOfMap yields null and that value is
        // returned as is.
        try {
            // 1. 解析 JSON 为 Map 对象
            Map<String, Object> firstItem = extractFirstItem(materialResult);
            if (firstItem == null) {
                return Collections.emptyList();
            }

            // 2. 提取 priceInfo
            Map<String, Object> priceInfo = toMap(firstItem.get("priceInfo"));
            if (priceInfo == null) {
                return Collections.emptyList();
            }

            // 3. 提取 analyzeStatisticDataList
            Object analyzeData = priceInfo.get("analyzeStatisticDataList");
            if (analyzeData == null) {
                return Collections.emptyList();
            }

            // 4. 转换为 List<Map<String, Object>>
            return toListOfMap(analyzeData);

        } catch (Exception e) {
            log.error("convertMaterialTable 转换异常", e);
            return Collections.emptyList();
        }
    }

    /**
     * 转换物料报价历史表格数据
     * <p>
     * 合并 priceInfo.historyPriceDataList 的所有子数组，并按时间升序排列
     * </p>
     *
     * @param materialResult Tool 接口返回结果
     * @return 包含 type 和 dataList 的视图数据，若提取失败 dataList 为空列表
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertPriceHistory(Object materialResult) {
        // 视图模型数据
        Map<String, Object> result = new HashMap<>(4);
        // Callers can tell the view apart by this fixed type value.
        result.put("type", "priceHistory");
        // dataList starts as an immutable empty list, so every early return and the catch path
        // still carry both keys.
        result.put("dataList", Collections.emptyList());
        try {
            // 1. 提取 historyPriceDataList
            List<List<Map<String, Object>>> historyData = extractHistoryPriceDataList(materialResult);
            if (historyData == null || historyData.isEmpty()) {
                return result;
            }

            // 2. 数据重构：将二维数组的子数组合并为一维数组
            List<Map<String, Object>> mergedData = new ArrayList<>();
            // A new formatter is built on each call, so no formatter state is shared between
            // calls. It prints UTC time with a literal T and Z, and it is passed down to
            // convertToIsoString for every record.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // 遍历二维数组的每个子数组，将其元素合并到一维数组中
            for (List<Map<String, Object>> subArray : historyData) {
                if (subArray == null) {
                    continue;
                }
                for (Map<String, Object> item : subArray) {
                    if (item == null) {
                        continue;
                    }

                    // 创建新的Map副本，避免修改原数据
                    Map<String, Object> record = new HashMap<>(item);

                    // 3. 字段转换：将entryCreateTime转换为ISO 8601格式
                    Object timeObj = record.get("entryCreateTime");
                    // Only a present, non-null time is rewritten. A record without entryCreateTime
                    // keeps no such key and still joins the merged list.
                    if (timeObj != null) {
                        record.put("entryCreateTime", convertToIsoString(timeObj, isoFormat));
                    }

                    // 添加到结果列表
                    mergedData.add(record);
                }
            }

            // 4. 排序：按时间升序排列（最早的在前，最晚的在后）
            mergedData.sort(Comparator.comparing(
                    m -> String.valueOf(m.getOrDefault("entryCreateTime", "")),
                    Comparator.naturalOrder()));

            // By this point mergedData has been sorted by entryCreateTime compared as text. ISO
            // strings of the same shape sort chronologically. A record without the key sorts as an
            // empty string ahead of all others. Unparsed strings sort by their raw characters.
            // List.sort is stable, so ties keep their merge order.
            result.put("dataList", mergedData);
        } catch (Exception e) {
            log.error("convertPriceHistory 转换异常", e);
        }
        return result;
    }

    /**
     * 转换物料报价历史平均价数据。
     * <p>
     * 提取 priceInfo.everyMonthAvgList[0]
     * </p>
     *
     * @param materialResult Tool 接口返回结果
     * @return 包含 type 和 dataList 的视图数据，若提取失败 dataList 为空列表
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertAvgPriceHistory(Object materialResult) {
        // 视图模型数据
        Map<String, Object> result = new HashMap<>(4);
        // This uses the same preset pair as convertPriceHistory, with a different type value.
        result.put("type", "avgPriceHistory");
        result.put("dataList", Collections.emptyList());

        try {
            // 1. 提取 priceInfo
            Map<String, Object> firstItem = extractFirstItem(materialResult);
            if (firstItem == null) {
                return result;
            }
            Map<String, Object> priceInfo = toMap(firstItem.get("priceInfo"));
            if (priceInfo == null) {
                return result;
            }

            // 2. 提取 everyMonthAvgList
            Object everyMonthAvgObj = priceInfo.get("everyMonthAvgList");
            // everyMonthAvgList is nested one level deeper than needed. Only its first inner list
            // is used below; later inner lists are ignored.
            List<List<Map<String, Object>>> everyMonthAvgList = toListOfListOfMap(everyMonthAvgObj);
            if (everyMonthAvgList == null || everyMonthAvgList.isEmpty()) {
                return result;
            }

            // 3. 提取每月平均价数据（索引0）
            List<Map<String, Object>> monthlyAvgPriceData = everyMonthAvgList.get(0);
            if (monthlyAvgPriceData == null || monthlyAvgPriceData.isEmpty()) {
                return result;
            }

            // 4. 创建新列表，避免修改原数据
            List<Map<String, Object>> dataList = new ArrayList<>();
            // Each record is copied shallowly into a new HashMap, so adding unitName does not
            // touch the source list. Null entries become empty maps, so positions are kept.
            for (Map<String, Object> item : monthlyAvgPriceData) {
                dataList.add(item != null ? new HashMap<>(item) : new HashMap<>());
            }

            // 5. 提取物料单位并添加到数据中
            // 从 historyPriceDataList[0][0].unitName 提取单位
            String unitName = extractUnitName(priceInfo);
            // The unit is read from historyPriceDataList[0][0], not from the average data, and is
            // written only into the first record. For example, with three monthly records only
            // dataList[0] gains unitName.
            if (unitName != null && !dataList.isEmpty()) {
                dataList.get(0).put("unitName", unitName);
            }
            result.put("dataList", dataList);
        } catch (Exception e) {
            log.error("convertAvgPriceHistory 转换异常", e);
        }

        return result;
    }

    /**
     * 转换供应商报价历史表格数据
     * <p>
     * 提取 priceInfo.historyPriceDataList
     * </p>
     *
     * @param supplierResult Tool 接口返回结果
     * @return 包含 type 和 dataList 的视图数据，若提取失败 dataList 为空列表
     */
    public static Map<String, Object> convertSupPriceHistory(Object supplierResult) {
        // 视图模型数据
        Map<String, Object> result = new HashMap<>(4);
        result.put("type", "supPriceHistory");
        result.put("dataList", Collections.emptyList());

        try {
            // 1. 提取 historyPriceDataList
            List<List<Map<String, Object>>> historyData = extractHistoryPriceDataList(supplierResult);
            if (historyData == null) {
                return result;
            }
            // Unlike convertPriceHistory, the nested list is stored as it comes back from
            // toListOfListOfMap. It is not merged, not sorted, and its entryCreateTime values are
            // not converted. An empty outer list is stored as well, because only null is rejected.
            result.put("dataList", historyData);
        } catch (Exception e) {
            log.error("convertSupPriceHistory 转换异常", e);
        }
        return result;
    }

    /**
     * 转换创建采购申请单数据。
     * 提取 data.rows[0]
     *
     * @param response Tool 接口返回值
     * @return data.rows[0] 对应的数据对象，若不存在返回空 Map
     */
    public static Map<String, Object> convertCreatePurApply(Object response) {
        try {
            // The path walked here is response.data.rows[0]. A missing or non-object level at any
            // step yields an immutable empty map.
            if (response == null) {
                return Collections.emptyMap();
            }
            Map<String, Object> responseMap = toMap(response);
            if (responseMap == null) {
                return Collections.emptyMap();
            }
            Object dataObj = responseMap.get("data");
            Map<String, Object> dataMap = toMap(dataObj);
            if (dataMap == null) {
                return Collections.emptyMap();
            }
            Object rowsObj = dataMap.get("rows");
            // rows must be a JSONArray or a List. Any other value gives null and ends in an empty
            // map.
            List<Map<String, Object>> rows = toListOfMap(rowsObj);
            if (rows == null || rows.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, Object> firstRow = rows.get(0);
            // toListOfMap replaces unconvertible rows with empty maps, so an odd first row comes
            // back as an empty map rather than null.
            return firstRow != null ? firstRow : Collections.emptyMap();
        } catch (Exception e) {
            log.error("convertCreatePurApply 转换异常", e);
            return Collections.emptyMap();
        }
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 提取物料报价的第一个结果对象，返回 Map<String, Object>
     * <p>
     * 将结果转换为 JSON，若为数组取第一个元素，若为对象直接返回。
     *
     * @param materialResult 结果对象
     * @return 第一个结果对应的 Map，若不存在返回 null
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> extractFirstItem(Object materialResult) {
        if (materialResult == null) {
            return null;
        }
        // fastjson converts beans and maps to JSONObject and collections or arrays to JSONArray.
        // Strings and numbers match neither branch and give null.
        Object jsonObj = JSON.toJSON(materialResult);
        if (jsonObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) jsonObj;
            if (arr.isEmpty()) {
                return null;
            }
            Object first = arr.get(0);
            // Only the first element is considered, and only when it is an object. An array whose
            // first element is a number or a nested array gives null.
            return first instanceof JSONObject ? (JSONObject) first : null;
        } else if (jsonObj instanceof JSONObject) {
            return (JSONObject) jsonObj;
        }
        return null;
    }

    /**
     * 提取 priceInfo.historyPriceDataList
     * <p>
     * 用于物料报价历史表格、供应商报价历史表格
     * </p>
     *
     * @param materialResult Tool 接口返回结果
     * @return historyPriceDataList 对应的二维数组，若不存在返回 null
     */
    @SuppressWarnings("unchecked")
    private static List<List<Map<String, Object>>> extractHistoryPriceDataList(Object materialResult) {
        // Both convertPriceHistory and convertSupPriceHistory use this lookup, so a change to the
        // path here affects both views.
        Map<String, Object> firstItem = extractFirstItem(materialResult);
        if (firstItem == null) {
            return null;
        }

        Map<String, Object> priceInfo = toMap(firstItem.get("priceInfo"));
        if (priceInfo == null) {
            return null;
        }

        Object historyObj = priceInfo.get("historyPriceDataList");
        return toListOfListOfMap(historyObj);
    }

    /**
     * 从 historyPriceDataList[0][0].unitName 提取物料单位
     * <p>
     * 用于物料报价历史平均价卡片
     * </p>
     *
     * @param priceInfo priceInfo 对应的 Map 对象
     * @return 物料单位名称，若不存在返回 null
     */
    @SuppressWarnings("unchecked")
    private static String extractUnitName(Map<String, Object> priceInfo) {
        Object historyObj = priceInfo.get("historyPriceDataList");
        List<List<Map<String, Object>>> historyData = toListOfListOfMap(historyObj);

        if (historyData == null || historyData.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> firstGroup = historyData.get(0);
        if (firstGroup == null || firstGroup.isEmpty()) {
            return null;
        }

        Map<String, Object> firstRecord = firstGroup.get(0);
        if (firstRecord == null) {
            return null;
        }

        Object unitName = firstRecord.get("unitName");
        // String.valueOf turns a numeric or other non-string unit into its text form. Only a
        // missing or null value gives null.
        return unitName != null ? String.valueOf(unitName) : null;
    }

    /**
     * 将对象转换为 Map<String, Object>
     *
     * @param obj 待转换的对象
     * @return 转换后的 Map，若转换失败返回 null
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object obj) {
        if (obj == null) {
            return null;
        }
        // An existing Map is returned as the same instance through an unchecked cast. Its keys are
        // not checked to be strings.
        if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        // Beans become JSONObject. Scalars such as strings or numbers do not, and give null.
        Object jsonObj = JSON.toJSON(obj);
        if (jsonObj instanceof JSONObject) {
            return (JSONObject) jsonObj;
        }
        return null;
    }

    /**
     * 将对象转换为 List<Map<String, Object>>
     *
     * @param obj 待转换的对象
     * @return 转换后的 List，若转换失败返回 null
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toListOfMap(Object obj) {
        if (obj == null) {
            return null;
        }

        // The JSONArray branch runs first. Plain Lists, including other List implementations, fall
        // to the second branch, which applies the same element rules.
        if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray) obj;
            List<Map<String, Object>> list = new ArrayList<>(arr.size());
            for (int i = 0; i < arr.size(); i++) {
                Object item = arr.get(i);
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                } else {
                    Map<String, Object> map = toMap(item);
                    // Elements that convert to nothing, including nulls, become fresh empty
                    // HashMaps, so indexes still line up with the source.
                    list.add(map != null ? map : new HashMap<>());
                }
            }
            return list;
        } else if (obj instanceof List) {
            List<?> rawList = (List<?>) obj;
            List<Map<String, Object>> list = new ArrayList<>(rawList.size());
            for (Object item : rawList) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                } else {
                    Map<String, Object> map = toMap(item);
                    list.add(map != null ? map : new HashMap<>());
                }
            }
            return list;
        }

        // A value that is neither a JSONArray nor a List, such as a single object, is not wrapped
        // into a one-element list. It gives null.
        return null;
    }

    /**
     * 将对象转换为 List<List<Map<String, Object>>>
     *
     * @param obj 待转换的对象
     * @return 转换后的 List，若转换失败返回 null
     */
    @SuppressWarnings("unchecked")
    private static List<List<Map<String, Object>>> toListOfListOfMap(Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof JSONArray) {
            JSONArray outerArr = (JSONArray) obj;
            List<List<Map<String, Object>>> result = new ArrayList<>(outerArr.size());
            for (int i = 0; i < outerArr.size(); i++) {
                Object inner = outerArr.get(i);
                List<Map<String, Object>> innerList = toListOfMap(inner);
                // An inner value that is not a list becomes an empty list, so the outer length is
                // kept. For example, [[a], "x", null] becomes [[a], [], []].
                result.add(innerList != null ? innerList : new ArrayList<>());
            }
            return result;
        } else if (obj instanceof List) {
            List<?> outerList = (List<?>) obj;
            List<List<Map<String, Object>>> result = new ArrayList<>(outerList.size());
            for (Object inner : outerList) {
                List<Map<String, Object>> innerList = toListOfMap(inner);
                result.add(innerList != null ? innerList : new ArrayList<>());
            }
            return result;
        }

        return null;
    }

    /**
     * 将时间对象转换为ISO 8601格式的字符串
     *
     * @param timeObj 时间对象（可能是字符串、Date、Long等）
     * @param isoFormat ISO格式的SimpleDateFormat对象
     * @return ISO 8601格式的字符串（格式：yyyy-MM-dd'T'HH:mm:ss.SSS'Z'）
     */
    private static String convertToIsoString(Object timeObj, SimpleDateFormat isoFormat) {
        // The checks run in order Date, Long, then any other Number, then String. Numbers are read
        // as epoch milliseconds through longValue, so a fractional Double is truncated.
        if (timeObj instanceof Date) {
            // Date类型直接格式化
            return isoFormat.format((Date) timeObj);
        } else if (timeObj instanceof Long) {
            // Long类型（时间戳）转换为Date再格式化
            return isoFormat.format(new Date((Long) timeObj));
        } else if (timeObj instanceof Number) {
            // 其他Number类型转换为Date再格式化
            return isoFormat.format(new Date(((Number) timeObj).longValue()));
        } else if (timeObj instanceof String) {
            // 字符串类型：如果已经是ISO格式，直接返回
            String timeStr = (String) timeObj;
            // 检查是否已经是ISO格式（包含T和Z）
            if (timeStr.contains("T") && timeStr.endsWith("Z")) {
                return timeStr;
            }
            // 尝试解析常见格式（yyyy-MM-dd HH:mm:ss）
            try {
                // This parser uses the JVM default time zone while the output is UTC. In a UTC+8
                // zone, for example, a local time of 08:30:00 comes out as 00:30:00.000Z.
                // parse(String) ignores any text after a successful match.
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = parser.parse(timeStr);
                return isoFormat.format(date);
            } catch (Exception e) {
                // 解析失败，返回原字符串
                return timeStr;
            }
        } else {
            // 其他类型，转换为字符串
            return String.valueOf(timeObj);
        }
    }

}
