/*
 * Answers lookups about materials, organizations, inventory settings, real-time stock, bill
 * permissions and the current user, returning each answer as a list of string-keyed maps. Each
 * public method reads optional keys from the caller's parameter map, picks one query path by which
 * keys are present, and copies the matching rows into new maps under the fixed key constants
 * below. getMaterialInvInfoAndInvQty is the one composite path: it resolves an organization, then
 * an inventory organization through the org relation service, then calls queryMaterialInvInfo and
 * queryMaterialInventoryQty and derives a recommendation flag from their results. The class keeps
 * no mutable state; default org, user, tenant and account values come from the current
 * RequestContext.
 */
package kd.scmc.pm.mservice.gpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.scmc.pm.helper.PmDbParamServiceHelper;
import kd.scmc.pm.mservice.api.BaseDataForAIService;

/**
 * Keys read from parameter maps and written to result maps all come from the constants below, so
 * callers must use exactly these spellings; most lookups that match nothing return an empty list
 * rather than throwing.
 */
public class BaseDataAIServiceImpl implements BaseDataForAIService {
    private static Log log = LogFactory.getLog(BaseDataAIServiceImpl.class);

    /**
     * Entity names passed as the form id to QueryServiceHelper for material and organization
     * lookups.
     */
    public static final String ENTITY_MATERIAL = "bd_material";
    public static final String ENTITY_ORG = "bos_org";

    // 组织相关
    private static final String KEY_ORG = "orgId";
    /**
     * Optional input to getMaterialInvInfoAndInvQty; when present it is used as the inventory
     * organization directly and no org function check or relation lookup runs.
     */
    private static final String KEY_INV_ORG_ID = "invOrgId";
    private static final String KEY_ORG_NUMBER = "orgNumber";
    private static final String KEY_ORGNAME = "orgName";
    /**
     * Serves as input and output: queryMaterialInvInfo filters createorg by it, and
     * queryMaterialInventoryQty binds it as the stock organization in its SQL.
     */
    private static final String KEY_CREATE_ORG_ID = "createOrgId";
    private static final String KEY_CREATE_ORG_NAME = "createOrgName";

    // 物料相关
    private static final String KEY_MATERIALID = "materialId";
    private static final String KEY_MATERIALNUMBER = "materialNumber";
    private static final String KEY_MATERIALNAME = "materialName";

    /**
     * Written only by getMaterialInvInfoAndInvQty, always as a Boolean.
     */
    private static final String KEY_IS_RECOMMEND = "isRecommended";

    // 物料库存信息相关
    private static final String KEY_INVENTORY_UNIT_ID = "inventoryUnitId";
    private static final String KEY_INVENTORY_UNIT_NAME = "inventoryUnitName";
    /**
     * Threshold quantities are returned as strings rounded to the inventory unit's precision;
     * consumption is the one value here kept as an unrounded BigDecimal.
     */
    private static final String KEY_MIN_INV_QTY = "minInvQty";
    private static final String KEY_MAX_INV_QTY = "maxInvQty";
    private static final String KEY_SAFTEY_INV_QTY = "safteyInvQty";
    private static final String KEY_REORDER_POINT_QTY = "reorderPointQty";
    private static final String KEY_REORDER_BATCH_QTY = "reorderBatchQty";
    private static final String KEY_CONSUMPTION = "consumption";

    // 物料库存相关
    private static final String KEY_TOTAL_QTY = "totalQty";
    /**
     * Stock totals written by queryMaterialInventoryQty as rounded strings; the can-use pair is
     * the total minus the locked amount.
     */
    private static final String KEY_TOTAL_BASE_QTY = "totalBaseQty";
    private static final String KEY_TOTAL_LOCK_QTY = "totalLockQty";
    private static final String KEY_TOTAL_LOCK_BASE_QTY = "totalLockBaseQty";
    private static final String KEY_TOTAL_CAN_USE_QTY= "totalCanUseQty";
    private static final String KEY_TOTAL_CAN_USE_BASE_QTY = "totalCanUseBaseQty";


    // 邮箱
    private static final String KEY_EMAIL = "email";
    // 手机号
    private static final String KEY_MOBILE = "mobile";
    // 用户名
    private static final String KEY_USERNAME = "username";
    //name
    private static final String KEY_NAME = "name";
    //id
    private static final String KEY_ID = "id";

    /**
     * Environment keys filled in by buildUser from the request context, the URL service and a PM
     * parameter.
     */
    private static final String KEY_ACCOUNT_ID = "accountId";
    private static final String KEY_BASE_URL = "baseUrl";
    private static final String KEY_PRICE_AI_WEB_SOCKET_URL = "webSocketUrl";

    //工号相关
    private static final String KEY_WORK_NUMBER = "workNumber";
    private static final String KEY_DEFAULTORGID = "defaultOrgId";
    /**
     * Parameter name passed to PmDbParamServiceHelper.getValue to look up the value returned under
     * webSocketUrl.
     */
    private static final String PM_PRICE_AI_URL = "pm_price_ai_websocketurl";

    /**
     * Inputs to checkHasPermission: userId is required, billNo identifies the bill for the search
     * checks, checkType selects which check runs.
     */
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_BILL_NO = "billNo";
    private static final String KEY_CHECK_TYPE = "checkType";

    // KERPSession前缀
    private static final String KEY_PERKERPSESSIONID = "tenantSessionKey";
    /**
     * Prefix that buildUser joins directly with the tenant code to form the tenantSessionKey
     * value.
     */
    private static final String CONSTANT_KERPSESSIONID = "KERPSESSIONID";
    private static final String KEY_TENANT_ID = "tenantId";

    /**
     * 根据传入的物料id，编码，名称获取物料基础数据
     * @param parameter
     * @return
     * @throws Exception
     */
    @Override
    public List<Map<String, Object>> queryMaterial(Map<String, Object> parameter) throws Exception {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // masterid is selected because buildMaterialResult reports it as materialId, and the id
        // branch below also filters on masterid, so an id returned here can be passed back in.
        String selectFields = "id,name,number,modelnum,org,org.name,masterid as masterid" ;
        // 物料名称 模糊查询，优先级低
        if (null == parameter.get(KEY_MATERIALID) && null == parameter.get(KEY_MATERIALNUMBER) && null != parameter.get(KEY_MATERIALNAME)) {
            // Name search runs only when neither id nor number is given; the "match" operator can
            // return many rows, each becoming one result map.
            QFilter nameFilter = new QFilter("name", "match", parameter.get(KEY_MATERIALNAME));
            DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_MATERIAL, selectFields, new QFilter[]{nameFilter});
            buildMaterialResult(collection, resultList);
        } else {
            // 物料id 等值查询
            if (null != parameter.get(KEY_MATERIALID)) {
                // Id takes priority over number when both are present; if none of the three keys
                // is present, neither branch runs and the list stays empty.
                QFilter idFilter = new QFilter("masterid", "=", parameter.get(KEY_MATERIALID));
                DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_MATERIAL, selectFields, new QFilter[]{idFilter});
                buildMaterialResult(collection, resultList);
            }
            // 物料编码 等值查询
            else if (null != parameter.get(KEY_MATERIALNUMBER)) {
                QFilter numberFilter = new QFilter("number", "=", parameter.get(KEY_MATERIALNUMBER));
                DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_MATERIAL, selectFields, new QFilter[]{numberFilter});
                buildMaterialResult(collection, resultList);
            }
        }
        return resultList;
    }


    /**
     * 根据传入的组织id，编码，名称获取组织基础数据
     * @param parameter
     * @return
     */
    @Override
    public List<Map<String, Object>> queryOrg(Map<String, Object> parameter) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        String selectFields = "id,name,number";
        // 未传入任何条件时查询当前组织
        if (null == parameter.get(KEY_ORG) && null == parameter.get(KEY_ORG_NUMBER) && null == parameter.get(KEY_ORGNAME)) {
            // With no criteria at all the current request's organization is returned, giving a
            // single-entry list when that org exists.
            Long orgid = RequestContext.get().getOrgId();
            QFilter idFilter = new QFilter("id", "=", orgid);
            DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_ORG, selectFields, new QFilter[]{idFilter});
            buildOrgResult(collection,resultList);
        } else if ( null == parameter.get(KEY_ORG) && null == parameter.get(KEY_ORG_NUMBER)) {
            // 组织名称 模糊查询，优先级低
            QFilter nameFilter = new QFilter("name", "like", "%"+parameter.get(KEY_ORGNAME)+"%");
            // The name is wrapped in % on both sides, so a name of "Sales" matches any org whose
            // name contains it; the value is turned into text by string concatenation.
            DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_ORG, selectFields, new QFilter[]{nameFilter});
            buildOrgResult(collection,resultList);
        } else {
            // 组织id 等值查询
            if (null != parameter.get(KEY_ORG)){
                // Id takes priority over number when both are supplied.
                QFilter idFilter = new QFilter("id", "=", parameter.get(KEY_ORG));
                DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_ORG, selectFields, new QFilter[]{idFilter});
                buildOrgResult(collection,resultList);
            }
            // 组织编码 等值查询
            else if (null != parameter.get(KEY_ORG_NUMBER)) {
                QFilter numberFilter = new QFilter("number", "=", parameter.get(KEY_ORG_NUMBER));
                DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_ORG, selectFields, new QFilter[]{numberFilter});
                buildOrgResult(collection,resultList);
            }
        }
        return resultList;
    }

    /**
     * 根据传入的组织获取下级组织
     * @param parameter
     * @return
     * @throws Exception
     */
    @Override
    public List<Map<String, Object>> getOrgRelation(Map<String, Object> parameter) throws Exception {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Direction is fixed to "toorg", the lower-level direction per getOrgRelationMap's notes;
        // a null orgId makes the helper return an empty map, so this method then returns an empty
        // list.
        Map<String, Object> result = getOrgRelationMap((Long) parameter.get(KEY_ORG), (String) parameter.get("fromViewType"), (String) parameter.get("toViewType"), "toorg");

        if(result != null && !result.isEmpty()){
            // Returns the relation service's "data" entry as is; getMaterialInvInfoAndInvQty reads
            // orgId and isDefault from each of its entries.
            return (List<Map<String, Object>>) result.get("data");
        }
        return resultList;
    }

    /**
     * 根据物料id和创建者组织获取物料库存信息
     * @param parameter
     * @return
     * @throws Exception
     */
    @Override
    public List<Map<String, Object>> queryMaterialInvInfo(Map<String, Object> parameter) throws Exception {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Both material id and create org id are required; otherwise the list is returned empty
        // without querying.
        if (null != parameter.get(KEY_MATERIALID) && null != parameter.get(KEY_CREATE_ORG_ID)) {
            QFilter idFilter = new QFilter("masterid", "=", parameter.get(KEY_MATERIALID));
            QFilter orgFilter = new QFilter("createorg", "=", parameter.get(KEY_CREATE_ORG_ID));
            // Material and org filters are combined with and, matching the material by masterid
            // like queryMaterial does.
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_materialinventoryinfo", "masterid as materialid,masterid.name  as materialname, masterid.number  as materialnumber, createorg as createorgid,createorg.name as createorgname,inventoryunit as inventoryunitid, inventoryunit.name as inventoryunit, inventoryunit.precision as unitprecision,mininvqty,maxinvqty,saftyinvqty,reorderpointqty,reorderbatchqty,consumption", new QFilter[]{idFilter.and(orgFilter)});
            if (null != collection && !collection.isEmpty()) {
                // Only the first matching row is reported, so the result list holds at most one
                // map.
                DynamicObject dynamicObject = collection.get(0);
                Map<String, Object> result = new HashMap<>(16);
                // 精度
                int unitprecision = dynamicObject.getInt("unitprecision");
                result.put(KEY_MATERIALID, dynamicObject.getLong("materialid"));
                result.put(KEY_MATERIALNAME, dynamicObject.get("materialname"));
                result.put(KEY_MATERIALNUMBER, dynamicObject.get("materialnumber"));
                result.put(KEY_CREATE_ORG_ID, dynamicObject.getLong("createorgid"));
                result.put(KEY_CREATE_ORG_NAME, dynamicObject.get("createorgname"));
                result.put(KEY_INVENTORY_UNIT_ID, dynamicObject.getLong("inventoryunitid"));
                result.put(KEY_INVENTORY_UNIT_NAME, dynamicObject.get("inventoryunit"));
                result.put(KEY_MIN_INV_QTY, dynamicObject.getBigDecimal("mininvqty").setScale(unitprecision, RoundingMode.HALF_UP).toString());
                result.put(KEY_MAX_INV_QTY, dynamicObject.getBigDecimal("maxinvqty").setScale(unitprecision, RoundingMode.HALF_UP).toString());
                result.put(KEY_SAFTEY_INV_QTY, dynamicObject.getBigDecimal("saftyinvqty").setScale(unitprecision, RoundingMode.HALF_UP).toString());
                result.put(KEY_REORDER_POINT_QTY, dynamicObject.getBigDecimal("reorderpointqty").setScale(unitprecision, RoundingMode.HALF_UP).toString());
                result.put(KEY_REORDER_BATCH_QTY, dynamicObject.getBigDecimal("reorderbatchqty").setScale(unitprecision, RoundingMode.HALF_UP).toString());
                // Consumption is put in unrounded and as a BigDecimal, unlike the string
                // thresholds above.
                result.put(KEY_CONSUMPTION, dynamicObject.getBigDecimal("consumption"));
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * 根据物料id和库存组织的库存实时信息
     * @param parameter
     * @return
     * @throws Exception
     */
    @Override
    public List<Map<String, Object>> queryMaterialInventoryQty(Map<String, Object> parameter) throws Exception {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // 根据物料id与组织id 分组汇总查询实时库存
        String serviceSql = "SELECT fmaterialid as materialid, forgid as orgid , sum(fbaseqty) as totalbaseqty, sum(fqty) as totalqty ,sum(flockbaseqty) as totallockbaseqty ,sum(flockqty) as totallockqty, fbaseunitid as baseunitid  FROM  t_im_inv_realbalance realbalance  left join  t_im_inv_realbalance_a  a on a.fid = realbalance.fid   WHERE realbalance.forgid = ? and realbalance.fmaterialid= ?  group by fmaterialid,forgid,fbaseunitid";
        // Positional binding: the first ? is the organization (taken from createOrgId) and the
        // second is the material id.
        Object[] param = new Object[2];
        param[0] = parameter.get(KEY_CREATE_ORG_ID);
        param[1] = parameter.get(KEY_MATERIALID);
        // The Algo context is opened in try-with-resources so the DataSet resources it owns are
        // released when iteration ends or fails.
        try (AlgoContext context = Algo.newContext()) {
            // Rows are grouped by material, org and base unit, so one material in one org yields
            // several maps if its stock is held under more than one base unit.
            DataSet rowSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("SCM"), serviceSql, param);
            for (Row row : rowSet) {
                Map<String, Object> result = new HashMap<>();
                //考虑到有None情况早期给值
                BigDecimal totalbaseqty = row.getBigDecimal("totalbaseqty") != null ? row.getBigDecimal("totalbaseqty") : BigDecimal.ZERO;
                BigDecimal totallockbaseqty = row.getBigDecimal("totallockbaseqty") != null ? row.getBigDecimal("totallockbaseqty") : BigDecimal.ZERO;
                BigDecimal totalqty = row.getBigDecimal("totalqty") != null ? row.getBigDecimal("totalqty") : BigDecimal.ZERO;
                BigDecimal totallockqty = row.getBigDecimal("totallockqty") != null ? row.getBigDecimal("totallockqty") : BigDecimal.ZERO;
                // 精度
                Long baseunitid = row.getLong("baseunitid");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(baseunitid, "bd_measureunits");
                // Precision stays 0 when the unit id or the cached unit is missing, so quantities
                // then round to whole numbers.
                int precision = 0;
                if (null != baseunitid && null != dynamicObject) {
                    precision = dynamicObject.getInt("precision");
                }
                result.put(KEY_MATERIALID, row.get("materialid"));
                result.put(KEY_ORG, row.get("orgid"));
                result.put(KEY_TOTAL_QTY, totalqty.setScale(precision, RoundingMode.HALF_UP).toString());
                result.put(KEY_TOTAL_BASE_QTY, totalbaseqty.setScale(precision, RoundingMode.HALF_UP).toString());
                result.put(KEY_TOTAL_LOCK_QTY, totallockqty.setScale(precision, RoundingMode.HALF_UP).toString());
                result.put(KEY_TOTAL_LOCK_BASE_QTY, totallockbaseqty.setScale(precision, RoundingMode.HALF_UP).toString());
                // Available quantity is total minus locked, rounded after subtracting: total
                // 100.5, locked 20.25, precision 1 gives 80.25, which HALF_UP rounds to "80.3".
                result.put(KEY_TOTAL_CAN_USE_QTY, totalqty.subtract(totallockqty).setScale(precision, RoundingMode.HALF_UP).toString());
                result.put(KEY_TOTAL_CAN_USE_BASE_QTY, totalbaseqty.subtract(totallockbaseqty).setScale(precision, RoundingMode.HALF_UP).toString());
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * 根据传入的物料id，组织获取物料有没有库存记录，有没有实时库存，是否推荐下单
     * @param parameter
     * @return
     * @throws Exception
     */
    @Override
    public List<Map<String, Object>> getMaterialInvInfoAndInvQty(Map<String, Object> parameter) throws Exception {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // A single map collects the sub-results and the flag; it is added to the list only once an
        // inventory organization is resolved.
        Map<String, Object> result = new HashMap<>(2);
        Long orgId = null;
        Long invOrgId = null;

        // Org id falls back to the current request's org when not passed; the cast requires a Long
        // value.
        if (null != parameter.get(KEY_ORG)) {
            orgId = (Long) parameter.get(KEY_ORG);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        // Without any org there is nothing to resolve, so the list is returned empty.
        if (orgId == null) {
            return resultList;
        }

        if (null != parameter.get(KEY_INV_ORG_ID)) {
            invOrgId = (Long) parameter.get(KEY_INV_ORG_ID);
        }

        Long materialId = (Long) parameter.get(KEY_MATERIALID);
        Map<String, Object> invInfoRequest = new HashMap<>();

        // "05" 库存职能
        boolean isInventory = OrgUnitServiceHelper.checkOrgFunction(orgId, "05");
        // When the org itself has the function the existing note marks as inventory ("05") and no
        // inventory org was passed, the org itself is used; an explicitly passed invOrgId is
        // always kept.
        if (isInventory && invOrgId == null) {
            invOrgId = orgId;
        } else if (invOrgId == null) {
            // 库存组织未传入，根据组织关系查询库存组织
            Map<String, Object> resultRelation = getOrgRelationMap(orgId,
                    "02", "05", "toorg");
            // An empty relation map, for example from a null org in getOrgRelationMap, ends the
            // lookup with an empty list.
            if (resultRelation.isEmpty()) {
                return resultList;
            }

            List<Map<String, Object>> relationList = (List<Map<String, Object>>) resultRelation.get("data");
            if (relationList != null && !relationList.isEmpty()) {
                // 获取默认库存组织
                invOrgId = (Long) relationList.get(0).get(KEY_ORG);
                for (int i = 0; i < relationList.size(); i++) {
                    Long orgIdNew = (Long) relationList.get(i).get(KEY_ORG);
                    Boolean isDefault = (Boolean) relationList.get(i).get("isDefault");
                    // 数据拥有权组织的默认优先
                    if (orgId.equals(orgIdNew)) {
                        invOrgId = orgIdNew;
                    }
                    if (isDefault && !orgId.equals(orgIdNew)) {
                        invOrgId = orgIdNew;
                    }
                }
            }
        }
        // No inventory org could be found, so the list is returned empty.
        if (invOrgId == null) {
            return resultList;
        }

        // The resolved inventory org is sent under createOrgId because both downstream queries
        // read their organization from that key.
        invInfoRequest.put(KEY_CREATE_ORG_ID, invOrgId);
        invInfoRequest.put(KEY_MATERIALID, materialId);

        // 获取物料是否维护最大最小库存量
        List<Map<String, Object>> invInfo = queryMaterialInvInfo(invInfoRequest);
        // Both values stay null when their query returns nothing, which keeps the recommendation
        // check below from applying.
        BigDecimal maxInvQty = null;
        BigDecimal totalbaseqty = null;
        if (!invInfo.isEmpty()){
            // 判断参照维护最大最小库存
            result.put("inventoryResult", invInfo.get(0));
            // The max quantity arrives as a rounded string from queryMaterialInvInfo and is parsed
            // back into a BigDecimal for comparison.
            maxInvQty = invInfo.get(0).get(KEY_MAX_INV_QTY) == null ? new BigDecimal(0) : new BigDecimal(invInfo.get(0).get(KEY_MAX_INV_QTY).toString());
        }
        // 获取物料是否有实时库存
        List<Map<String, Object>> invQtyInfo = queryMaterialInventoryQty(invInfoRequest);
        // Recommendation stays false when no stock rows exist; only the first stock row is
        // considered when several base units appear.
        Boolean isrecommended = false;
        if (!invQtyInfo.isEmpty()){
            result.put("inventoryQtyResult", invQtyInfo.get(0));
            totalbaseqty = invQtyInfo.get(0).get(KEY_TOTAL_BASE_QTY) == null ? new BigDecimal(0) : new BigDecimal(invQtyInfo.get(0).get(KEY_TOTAL_BASE_QTY).toString());
            // 根据是否维护最大库存，总基础数量 判断物料是否建议下单
            isrecommended = true;
            // Recommended unless a positive max is maintained and total base stock exceeds it: max
            // "100.00" with stock "120" gives false, while max "0" gives true whatever the stock.
            if(maxInvQty != null && maxInvQty.compareTo(BigDecimal.ZERO) > 0 && totalbaseqty != null && totalbaseqty.compareTo(maxInvQty) > 0){
                isrecommended = false;
            }
        }
        // 判断参照维护最大最小库存，同时也是最后的结果
        result.put(KEY_IS_RECOMMEND, isrecommended);
        // inventoryResult and inventoryQtyResult are present only when their queries found rows,
        // while isRecommended is always set.
        resultList.add(result);
        return resultList;
    }

    /**
     * 校验用户是否拥有单据的查看或新增权限
     * @param parameter
     * @return
     */
    @Override
    public List<Map<String, Object>> checkHasPermission(Map<String, Object> parameter) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Result holds a single hasPermission entry; 0 is used for every denied, missing or
        // unknown case.
        Map<String, Object> result = new HashMap<>(2);
        Long userId = null;
        Long orgId = null;

        // A missing userId short-circuits below with hasPermission 0 before any bill lookup.
        if (null != parameter.get(KEY_USER_ID)) {
            userId = (Long) parameter.get(KEY_USER_ID);
        }
        // Org defaults to the request's org; it is used only by the applybill_save check, the
        // search checks use the bill's own org.
        if (null != parameter.get(KEY_ORG)) {
            orgId = (Long) parameter.get(KEY_ORG);
        } else {
            orgId = RequestContext.get().getOrgId();
        }

        if (userId == null) {
            result.put("hasPermission", 0);
            resultList.add(result);
            return resultList;
        }
        // A null checkType is mapped to "" so the string switch does not throw and falls to the
        // default case.
        String billType = (String) parameter.get(KEY_CHECK_TYPE);
        // Filter on bill number shared by both search cases; it is built even when the save or
        // default case runs.
        QFilter filter = new QFilter("billno", "=", parameter.get(KEY_BILL_NO));
        switch (billType == null ? "" : billType){
            case "applybill_search":{
                // 申请单查看权限
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pm_purapplybill", "billno,org", new QFilter[]{filter});
                // No bill found means no permission; execution then continues to the check below,
                // which also yields 0.
                if (dynamicObject == null) {
                    result.put("hasPermission", 0);
                }
                // Permission is checked against the org stored on the bill, not the org passed by
                // the caller.
                if (dynamicObject != null && dynamicObject.get("org")!= null){
                    long org =  (Long) dynamicObject.get("org");
                    int hasPermission= PermissionServiceHelper.checkPermission(userId, org,
                            "02", "pm", "pm_purapplybill", "47150e89000000ac");
                    // Stores the int returned by checkPermission as is.
                    result.put("hasPermission",hasPermission);
                    break;
                }
                // Reached when the bill is missing or has no org.
                result.put("hasPermission", 0);
                break;
            }
            case "applybill_save":{
                // 申请单新增权限
                int hasPermission= PermissionServiceHelper.checkPermission(userId, orgId,
                        "02", "pm", "pm_purapplybill", "47156aff000000ac");
                // Save permission uses the caller's or request's org, since no bill exists yet to
                // read one from.
                result.put("hasPermission",hasPermission);
                break;
            }
            case "orderbill_search":{
                // 订单查看权限
                DynamicObject orderObject = QueryServiceHelper.queryOne("pm_purorderbill", "billno,org", new QFilter[]{filter});
                // Same flow as the apply bill case, against purchase order bills.
                if (orderObject == null) {
                    result.put("hasPermission", 0);
                }
                if (orderObject != null && orderObject.get("org")!= null){
                    long org =  (Long) orderObject.get("org");
                    int hasPermissionOrder = PermissionServiceHelper.checkPermission(userId, org, "02",
                            "pm", "pm_purorderbill", "47150e89000000ac");
                    // Stores the int returned by checkPermission for the order bill's org.
                    result.put("hasPermission",hasPermissionOrder);
                    break;
                }
                result.put("hasPermission", 0);
                break;
            }
            default: {
                // Any other checkType, including an empty one, yields no permission.
                result.put("hasPermission",0);
                break;
            }
        }
        resultList.add(result);
        return resultList;
    }

    /**
     *
     * 获取组织关系
     * @param org 组织id
     * @param fromViewType 类型
     * @param toViewType 类型
     * @param directViewType 上级(fromorg)、下级(toorg)
     * @return
     */
    private Map<String, Object> getOrgRelationMap(Long org, String fromViewType, String toViewType, String directViewType) {
        // Returns a new empty map instead of calling the service, so callers can rely on isEmpty
        // without a null check.
        if (org == null){
            return new HashMap<>();
        }
        // Delegates to the org unit service with parameters built by getOrgRelationParam.
        return OrgUnitServiceHelper.getOrgRelation(getOrgRelationParam(org, fromViewType, toViewType, directViewType));

    }

    /**
     * 获取组织关系的参数
     * @param org 组织id
     * @param fromViewType 类型
     * @param toViewType 类型
     * @param directViewType 上级(fromorg)、下级(toorg)
     * @return
     */
    private OrgRelationParam getOrgRelationParam(Long org, String fromViewType, String toViewType, String directViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(org);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        // Direction is set only for "fromorg" or "toorg"; any other value leaves it unset on the
        // parameter.
        if ("fromorg".equals(directViewType)) {
            param.setDirectViewType("fromorg");
        } else if ("toorg".equals(directViewType)) {
            param.setDirectViewType("toorg");
        }
        return param;
    }

    /**
     * Appends one map per row with id, name and number copied without conversion.
     */
    private void buildOrgResult(DynamicObjectCollection collection, List<Map<String, Object>> resultList) {
        for (DynamicObject dynamicObject : collection) {
            Map<String, Object> result = new HashMap<>();
            result.put(KEY_ORG, dynamicObject.get("id"));
            result.put(KEY_ORGNAME, dynamicObject.get("name"));
            result.put(KEY_ORG_NUMBER, dynamicObject.get("number"));
            resultList.add(result);
        }
    }

    /**
     * Appends one map per row; masterid and org are converted with String.valueOf, unlike
     * buildOrgResult which keeps the raw values.
     */
    private void buildMaterialResult(DynamicObjectCollection collection, List<Map<String, Object>> resultList) {
        for (DynamicObject dynamicObject : collection) {
            Map<String, Object> result = new HashMap<>();
            result.put(KEY_MATERIALID, String.valueOf(dynamicObject.get("masterid")));
            result.put(KEY_MATERIALNAME, dynamicObject.get("name"));
            result.put(KEY_MATERIALNUMBER, dynamicObject.get("number"));
            result.put("modelNum", dynamicObject.getString("modelnum"));
            result.put(KEY_ORG, String.valueOf(dynamicObject.get("org")));
            result.put(KEY_ORGNAME, dynamicObject.get("org.name"));
            resultList.add(result);
        }
    }

    /**
     * 获取当前用户信息
     * @param params 未使用
     * @return
     */
    @Override
    public List<Map<String, Object>> getUserInfo(Map<String, Object> params) {
        // Ignores params and always describes the user of the current request.
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> userResultDTO = new HashMap<>();
        String selectFields = "id,name,number,phone,username,email";
        // The user id comes from the request context, so the result reflects whoever is calling
        // the service.
        long userId = RequestContext.get().getCurrUserId();
        QFilter idFilter = new QFilter("id", "=", userId);
        // queryOne returns the single matching user row, which buildUser then reads field by
        // field.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", selectFields, new QFilter[]{idFilter});
        buildUser(userResultDTO, user);
        resultList.add(userResultDTO);
        return resultList;
    }


    /**
     * 构建user模型的信息
     * @param userResultDTO
     * @param user
     */
    private void buildUser(Map<String, Object> userResultDTO, DynamicObject user){
        // 邮箱
        userResultDTO.put(KEY_EMAIL, user.getString("email"));
        // 手机号
        userResultDTO.put(KEY_MOBILE, user.getString("phone"));
        // 用户名
        userResultDTO.put(KEY_USERNAME, user.getString("username"));
        //昵称
        userResultDTO.put(KEY_NAME, user.getString("name"));
        // 工号
        userResultDTO.put(KEY_WORK_NUMBER, user.getString("number"));
        //id（用户id）
        userResultDTO.put(KEY_ID, user.getString("id"));
        // 默认组织
        userResultDTO.put(KEY_DEFAULTORGID, RequestContext.get().getOrgId());
        //当前数据中心
        userResultDTO.put(KEY_ACCOUNT_ID, RequestContext.get().getAccountId());
        //当前环境
        userResultDTO.put(KEY_BASE_URL, UrlService.getDomainContextUrl());
        // 当前租户会话键
        userResultDTO.put(KEY_PERKERPSESSIONID, CONSTANT_KERPSESSIONID+RequestContext.get().getTenantCode());
        //当前租户
        userResultDTO.put(KEY_TENANT_ID, RequestContext.get().getTenantId());
        // PriceAiWebSocketUrl
        String priceAiUrl = PmDbParamServiceHelper.getValue(PM_PRICE_AI_URL);
        // The URL is stored exactly as PmDbParamServiceHelper returns it for the PM parameter,
        // without validation or defaulting.
        userResultDTO.put(KEY_PRICE_AI_WEB_SOCKET_URL, priceAiUrl);
    }
}
