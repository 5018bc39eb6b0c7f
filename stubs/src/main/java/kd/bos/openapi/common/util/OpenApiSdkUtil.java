/*
 * Stand-in for the OpenAPI server, written from the project's calls. It serves the two URLs the
 * project calls, doing the work on the database (through DB, values as parameters):
 * - /v2/pm/pm_purapplybill/purApplySaveForAI saves a purchase apply bill from body.data (billno,
 *   org_id, istax, currency_name, billentry rows with applyqty, price, priceandtax, unit_name,
 *   material_masterid_id, supplier_id or supplier_name) into t_pm_purapplybill and
 *   t_pm_purapplybill_billentry, and answers an ApiSaveResult: success count 1 and the bill's id, or
 *   0 and the errors (a billno already taken, an unknown org or currency; per row an unknown
 *   material, unit or supplier or a bad number). A row without unit_name takes the material's base
 *   unit. Nothing is saved when there is an error.
 * - /v2/pm/pm_purapplybill/searchPurApply finds the apply bills numbered body.data.billno (page
 *   pageNo/pageSize) and answers {rows:[{billNo, orgName, bizTypeName}]}.
 * Any other URL answers status false.
 */
package kd.bos.openapi.common.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * invoke picks the handler by exact URL match and reads an empty map when body has no data map; a
 * SQLException becomes errorCode 500 and an unknown URL errorCode 404. save is synchronized and
 * checks everything before writing. Bill-level messages go into the first error item and each
 * failing row gets its own item; all messages are also joined with "; " into the message under
 * errorCode 400. The writes run as one transaction on DB's shared connection, with auto-commit
 * restored afterwards. A name lookup takes the lowest fid among equal names, and a missing
 * quantity or price is stored as zero. In search, pageNo 3 with pageSize 20 gives offset 40; a
 * missing or non-positive page size means 20, and a missing or non-positive page number means 1.
 */
public class OpenApiSdkUtil {
    private static final DBRoute ROUTE = DBRoute.of("scm");
    private static final String SAVE_URL = "/v2/pm/pm_purapplybill/purApplySaveForAI";
    private static final String SEARCH_URL = "/v2/pm/pm_purapplybill/searchPurApply";

    @SuppressWarnings("unchecked")
    public static OpenApiResult invoke(String url, Map<String, Object> body) {
        Map<String, Object> data = body != null && body.get("data") instanceof Map
                ? (Map<String, Object>) body.get("data") : Collections.emptyMap();
        OpenApiResult result = new OpenApiResult();
        try {
            if (SAVE_URL.equals(url)) {
                return save(data);
            }
            if (SEARCH_URL.equals(url)) {
                return search(data, body);
            }
            result.setErrorCode("404");
            result.setMessage("unknown url: " + url);
        } catch (SQLException e) {
            result.setErrorCode("500");
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static synchronized OpenApiResult save(Map<String, Object> data) throws SQLException {
        List<String> billErrors = new ArrayList<>();
        String billNo = str(data.get("billno"));
        if (billNo == null) {
            billErrors.add("单据编号不能为空");
        } else if (first("fid", "SELECT fid FROM t_pm_purapplybill WHERE fbillno = ?", billNo) != null) {
            billErrors.add("单据编号 " + billNo + " 已存在");
        }
        Long orgId = toLong(data.get("org_id"));
        if (orgId == null || first("fid", "SELECT fid FROM t_bos_org WHERE fid = ?", orgId) == null) {
            billErrors.add("组织 " + data.get("org_id") + " 不存在");
        }
        Long currencyId = null;
        String currencyName = str(data.get("currency_name"));
        if (currencyName != null) {
            currencyId = first("fid", "SELECT fid FROM t_bd_currency WHERE fname = ? ORDER BY fid", currencyName);
            if (currencyId == null) {
                billErrors.add("币别 " + currencyName + " 不存在");
            }
        }
        List<ApiSaveRowErrorData> errors = new ArrayList<>();
        if (!billErrors.isEmpty()) {
            errors.add(new ApiSaveRowErrorData(billErrors));
        }

        List<Object[]> rows = new ArrayList<>();
        List<Map<String, Object>> entries = data.get("billentry") instanceof List
                ? (List<Map<String, Object>>) data.get("billentry") : Collections.emptyList();
        for (int i = 0; i < entries.size(); i++) {
            Map<String, Object> entry = entries.get(i);
            String row = "第" + (i + 1) + "行：";
            List<String> messages = new ArrayList<>();
            Long material = toLong(entry.get("material_masterid_id"));
            Long unit = null;
            if (material == null || first("fid", "SELECT fid FROM t_bd_material WHERE fid = ?", material) == null) {
                messages.add(row + "物料 " + entry.get("material_masterid_id") + " 不存在");
            } else {
                unit = first("fbaseunit", "SELECT fbaseunit FROM t_bd_material WHERE fid = ?", material);
            }
            String unitName = str(entry.get("unit_name"));
            if (unitName != null) {
                unit = first("fid", "SELECT fid FROM t_bd_measureunits WHERE fname = ? ORDER BY fid", unitName);
                if (unit == null) {
                    messages.add(row + "计量单位 " + unitName + " 不存在");
                }
            }
            Long supplier = null;
            String supplierName = str(entry.get("supplier_name"));
            if (entry.get("supplier_id") != null) {
                supplier = toLong(entry.get("supplier_id"));
                if (supplier == null || first("fid", "SELECT fid FROM t_bd_supplier WHERE fid = ?", supplier) == null) {
                    messages.add(row + "供应商 " + entry.get("supplier_id") + " 不存在");
                }
            } else if (supplierName != null) {
                supplier = first("fid", "SELECT fid FROM t_bd_supplier WHERE fname = ? ORDER BY fid", supplierName);
                if (supplier == null) {
                    messages.add(row + "供应商 " + supplierName + " 不存在");
                }
            }
            BigDecimal qty = null;
            BigDecimal price = null;
            BigDecimal priceAndTax = null;
            try {
                qty = decimal(entry.get("applyqty"));
                price = decimal(entry.get("price"));
                priceAndTax = decimal(entry.get("priceandtax"));
            } catch (NumberFormatException e) {
                messages.add(row + "数量或单价不是数字");
            }
            if (messages.isEmpty()) {
                rows.add(new Object[]{material, unit, qty, price, priceAndTax, supplier});
            } else {
                errors.add(new ApiSaveRowErrorData(messages));
            }
        }

        ApiSaveItemData item = new ApiSaveItemData();
        item.setBillNo(billNo);
        ApiSaveResult saveResult = new ApiSaveResult();
        saveResult.getResult().add(item);
        OpenApiResult result = new OpenApiResult();
        result.setData(saveResult);
        if (!errors.isEmpty()) {
            item.setErrors(errors);
            List<String> all = new ArrayList<>();
            errors.forEach(error -> all.addAll(error.getRowMsg()));
            result.setErrorCode("400");
            result.setMessage(String.join("; ", all));
            return result;
        }

        long id = DB.genLongIds("t_pm_purapplybill", 1)[0];
        long[] entryIds = DB.genLongIds("t_pm_purapplybill_billentry", rows.size());
        Connection conn = DB.getConnection();
        conn.setAutoCommit(false);
        try {
            DB.execute(ROUTE, "INSERT INTO t_pm_purapplybill (fid, fbillno, forg, fistax, fcurrency) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{id, billNo, orgId, toBoolean(data.get("istax")), currencyId});
            for (int i = 0; i < rows.size(); i++) {
                Object[] r = rows.get(i);
                DB.execute(ROUTE, "INSERT INTO t_pm_purapplybill_billentry (fentryid, fid, fseq, fmaterial, funit, fapplyqty,"
                        + " fprice, fpriceandtax, fsupplier) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{entryIds[i], id, i + 1, r[0], r[1], r[2], r[3], r[4], r[5]});
            }
            conn.commit();
        } catch (SQLException | RuntimeException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
        item.setId(String.valueOf(id));
        saveResult.setSuccessCount(1);
        result.setStatus(true);
        return result;
    }

    private static OpenApiResult search(Map<String, Object> data, Map<String, Object> body) {
        Long size = toLong(body.get("pageSize"));
        Long page = toLong(body.get("pageNo"));
        long pageSize = size == null || size < 1 ? 20 : size;
        long pageNo = page == null || page < 1 ? 1 : page;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row bill : DB.queryDataSet(OpenApiSdkUtil.class.getName(), ROUTE, "SELECT b.fbillno, o.fname, b.fbiztypename"
                + " FROM t_pm_purapplybill b LEFT JOIN t_bos_org o ON o.fid = b.forg WHERE b.fbillno = ?"
                + " ORDER BY b.fid LIMIT ? OFFSET ?", new Object[]{str(data.get("billno")), pageSize, (pageNo - 1) * pageSize})) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("billNo", bill.getString("fbillno"));
            row.put("orgName", bill.getString("fname"));
            row.put("bizTypeName", bill.getString("fbiztypename"));
            rows.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("rows", rows);
        OpenApiResult result = new OpenApiResult();
        result.setStatus(true);
        result.setData(answer);
        return result;
    }

    /** The column of the first row as a Long (null: no row or a null value). */
    private static Long first(String column, String sql, Object param) {
        for (Row row : DB.queryDataSet(OpenApiSdkUtil.class.getName(), ROUTE, sql, new Object[]{param})) {
            return row.getLong(column);
        }
        return null;
    }

    private static String str(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    private static Long toLong(Object value) {
        try {
            return value instanceof Number ? Long.valueOf(((Number) value).longValue())
                    : str(value) == null ? null : Long.valueOf(str(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO
                : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }
}
