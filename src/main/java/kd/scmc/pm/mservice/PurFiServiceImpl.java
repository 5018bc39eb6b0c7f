/*
 * Writes payable quantities, payable amounts, paid and prepaid totals, and payment-plan paid or
 * linked amounts back onto purchase orders ("pm_purorderbill") from lists of parameter rows. Each
 * public entry point drops rows for other entities and groups the rest by order id. It then locks
 * every order with one distributed lock per id, and loads, changes and saves the orders in chunks
 * of at most 100 ids. A row is applied only when its settlement organization equals the one on the
 * order's material entry, and its value is added to what is stored. Most variants record each
 * change as a flow under the instance's scene; the paid-amount ones flag applied rows in the
 * caller's own maps and, on overall success, hand them to the receipt/payment allocation helper.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.LockHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.mservice.api.PurFiService;
import kd.scmc.pm.mservice.helper.DealServiceParamHelper;

/**
 * 采购订单应付数量、金额反写服务实现类
 */
public class PurFiServiceImpl implements PurFiService {

    /**
     * Set only by the one-argument constructor and empty otherwise. It is passed to every flow
     * record built here and copied into allocation rows that lack a "scene" key, so all flows
     * written by one instance share the same scene.
     */
    private String scene = "";

    /**
     * 日志工具类
     **/
    private static final Log log = LogFactory.getLog(kd.scmc.pm.mservice.PurFiServiceImpl.class);

    /**
     * A separate tracking log, apart from the ordinary log. It receives the per-chunk summary of
     * loaded and updated orders, the value warnings from trackLogWarnByBigDecimal, and allocation
     * failures.
     */
    private static final TrackLogService trackLog = new TrackLogService(PurFiServiceImpl.class, "pm");
    /**
     * 零值
     **/
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Threshold factor for trackLogWarnByBigDecimal. For example, a payable amount of 1250 against
     * a tax-inclusive total of 1000 exceeds 1000 × 1.2 = 1200 and is logged as a warning, while
     * exactly 1200 is not, because the check is strictly greater.
     */
    private static final BigDecimal MULTIPLE = BigDecimal.valueOf(1.2);
    /**
     * Used only to build the load field lists. COMMA separates field names and POINT joins an
     * entry key to its field, giving strings such as "billentry.qty" that
     * BusinessDataServiceHelper.load reads.
     */
    private static final char COMMA = ',';
    private static final char POINT = '.';
    /**
     * Chunk size for load and save. For example, 250 distinct order ids are processed as three
     * separate rounds of 100, 100 and 50 ids, and each round loads and saves on its own.
     */
    private static final int MAX_BILL_COUNT = 100;
    /**
     * Keys read from each incoming row. Only rows whose entity value equals "pm_purorderbill" and
     * whose bill id is non-null survive buildParamBillMap. The bill id, entry id and settlement
     * organization values are cast to Long, so a row carrying another numeric type fails with
     * ClassCastException.
     */
    private static final String KEY_MAINBILLENTITY = "mainbillentity";
    private static final String KEY_MAINBILLID = "mainbillid";
    private static final String KEY_MAINBILLENTRYID = "mainbillentryid";
    private static final String KEY_SETTLEORGID = "settleorgid";
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_BASEQTY = "baseqty";

    /**
     * Flag put into the caller's own row map once that row has been applied to an order.
     * invokeRecPayAllocate later forwards only rows holding Boolean.TRUE here, so this flag is the
     * only link between the update phase and the allocation phase.
     */
    private static final String KEY_ALLOCATE_WRITTEN_BACK = "allocateWrittenBack";

    /**
     * Keys looked up in chunk results. The merge loops unbox SUCCESS straight to boolean, so every
     * chunk result must carry a Boolean under it. MESSAGE is the text appended for chunks that
     * failed.
     */
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    /**
     * Fixes the scene used for every flow record and allocation row produced through this
     * instance.
     */
    public PurFiServiceImpl(String scene) {
        this.scene = scene;
    }

    /**
     * Leaves scene as the empty string; flows built through this instance then carry that empty
     * scene.
     */
    public PurFiServiceImpl() {
    }
    /**
     * 传入空值报错
     */
    private final String ERROR_PARAM_ISNULL = ResManager.loadKDString("接口参数异常：入参为空。", "PurFiServiceImpl_0",
            "scmc-pm-mservice", new Object[0]);

    /**
     * 核心单据ID为空
     */
    private final String ERROR_PARAM_MAINBILLID_ISNULL = ResManager.loadKDString("接口参数异常：核心单据ID为空。", "PurFiServiceImpl_9",
            "scmc-pm-mservice", new Object[0]);

    /**
     * 核心单据ID数据库不存在
     */
    private final String ERROR_MAINBILLID_DATABASE_NOT_EXIST = ResManager.loadKDString("接口参数异常：核心单据ID在数据库中不存在。",
            "PurFiServiceImpl_2", "scmc-pm-mservice", new Object[0]);

    /**
     * 反写应付数量和金额
     */
    @Override
    public Map<String, Object> WbApQtyAndAmount(List<Map<String, Object>> list) {
        // Each row is expected to carry mainbillentity, mainbillid, mainbillentryid, baseqty,
        // amount and settleorgid. A null or empty list returns a failure result before any lock is
        // taken.
        log.info("scmc-pm-PurFiServiceImpl.WbApQtyAndAmount begin-> param: " + list);
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // Rows naming other entities, or lacking a bill id, vanish here without a message. If none
        // remain, the batch method answers with the "core bill ID is empty" failure.
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);
        // The payable path has no allocation step, so the merged update result is returned as is.
        Map<String, Object> result = batchUpdateApQtyAndAmount(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbApQtyAndAmount end.");
        return result;
    }

    /**
     * 反写已付金额
     */
    @Override
    public Map<String, Object> WbPayAmountOnly(List<Map<String, Object>> list) {
        // Adds each row's amount to the order header's paid total. The original list is passed on
        // together with the grouped map because rows flagged during the update are read back from
        // that list for allocation; both hold the same map objects.
        log.info("scmc-pm-PurFiServiceImpl.WbPayAmountOnly begin-> param: " + list);
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);
        // Allocation runs inside this call with isPrePay false at material-entry level, and only
        // when the write-back result is success.
        Map<String, Object> result = batchUpdatePayAmountOnly(list, billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayAmountOnly end.");
        return result;
    }

    /**
     * 反写付款计划关联付款金额
     */
    @Override
    @Deprecated
    public Map<String, Object> WbPayPlanJoinAmountOnly(List<Map<String, Object>> list) {
        // Adds amounts to the linked payment amount of payment-plan entries only. Unlike the other
        // paid-amount entry points, this path records no flows and runs no allocation, so only the
        // grouped map is passed on.
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmountOnly begin-> param: " + list);
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);
        Map<String, Object> result = batchUpdatePayPlanJoinAmountOnly(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmountOnly end.");
        return result;
    }

    /**
     * 反写预付款金额
     */
    @Override
    public Map<String, Object> WbPreAmount(List<Map<String, Object>> list) {
        // Adds each row's amount to both the paid and the prepaid totals on the order header.
        // After a successful write-back, the flagged rows are allocated as prepayments at
        // material-entry level.
        log.info("scmc-pm-PurFiServiceImpl.WbPreAmount begin-> param: " + list);
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);
        Map<String, Object> result = batchUpdatePreAmount(list, billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPreAmount end.");
        return result;
    }

    /**
     * 反写已付金额和预付金额，分录明细上反写付款计划已付金额。
     */
    @Override
    public Map<String, Object> WbPayPlanPayAmount(List<Map<String, Object>> list) {
        // Rows name payment-plan entries. Each amount goes to the header's paid and prepaid totals
        // and to the plan entry's paid amount, followed by allocation at payment-plan level with
        // the entries marked as already written back.
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanPayAmount begin-> param: " + list);
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);
        Map<String, Object> result = batchUpdatePayPlanPayAmount(list, billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanPayAmount end.");
        return result;
    }

    /**
     * 反写已付金额和预付金额，分录明细上反写付款计划已付金额和关联付款金额。
     */
    @Override
    public Map<String, Object> WbPayPlanJoinAmount(List<Map<String, Object>> list) {
        // Same as WbPayPlanPayAmount, but each amount is also added to the plan entry's linked
        // payment amount, and a fourth flow is recorded for it.
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmount begin-> param: " + list);
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);
        Map<String, Object> result = batchUpdatePayPlanJoinAmount(list, billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmount end.");
        return result;
    }

    /**
     * 过滤部分无效数据，并按核心单据ID进行分组
     *
     */
    private Map<Long, List<Map<String, Object>>> buildParamBillMap(List<Map<String, Object>> list) {
        // groupingBy keeps the row maps themselves, not copies, so a flag set on a grouped row is
        // visible in the caller's list. Rows for one order stay in input order within its list and
        // are all applied, so two rows for the same order both add to it. A bill id that is not a
        // Long throws ClassCastException during grouping.
        return list.stream().filter(
                map -> map.get(KEY_MAINBILLID) != null && "pm_purorderbill".equals(map.get(KEY_MAINBILLENTITY)))
                .collect(Collectors.groupingBy(map -> (Long) map.get(KEY_MAINBILLID)));
    }

    /**
     * 反写应付数量 和应付金额
     *
     * @param billIDMap 核心ID:分录ID:金额:应付数量 基本数量:结算财务组织
     */
    private Map<String, Object> batchUpdateApQtyAndAmount(Map<Long, List<Map<String, Object>>> billIDMap) {
        // Reached when every row was filtered out, because the public entry points already
        // rejected a null or empty list.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // 单据表字段
        StringBuilder selectField = new StringBuilder();
        // Only the fields listed here are loaded. Any field that updateApQtyAndAmount reads or
        // writes must be added to this list. billentry.entrysettleorg feeds the settlement check;
        // qty, baseqty and amountandtax serve only as comparison fields for the warnings.
        selectField.append("id").append(COMMA).append("billno").append(COMMA).append("supplier").append(COMMA)
                .append("billentry").append(POINT).append("seq").append(COMMA).append("billentry").append(POINT)
                .append("material").append(COMMA).append("billentry").append(POINT).append("materialmasterid")
                .append(COMMA).append("billentry").append(POINT).append("unit").append(COMMA).append("billentry")
                .append(POINT).append("baseunit").append(COMMA).append("billentry").append(POINT).append("qty")
                .append(COMMA).append("billentry").append(POINT).append("baseqty").append(COMMA).append("billentry")
                .append(POINT).append("amountandtax").append(COMMA).append("billentry").append(POINT)
                .append("payablepriceqty").append(COMMA).append("billentry").append(POINT).append("payablebaseqty")
                .append(COMMA).append("billentry").append(POINT).append("payableamount").append(COMMA).append("billentry")
                .append(POINT).append("entrysettleorg");
        // A view of the map's key set. It is copied into an ArrayList before chunking, so removing
        // ids from the working list never alters billIDMap.
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            // One lock key per order: "wbpo#" followed by the id. Every write-back in this class
            // uses the same prefix, so payable and paid write-backs on the same order exclude each
            // other.
            keys.add("wbpo#" + id);
        }
        // Locks are created for all orders of the call before any work and held across every
        // chunk. The finally block releases them whether the update returns, reports failure or
        // throws. tryDLocks is given a timeout argument of 60000; what happens when it expires is
        // decided by LockHelper.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 1000 * 60);
            // Up to 100 orders go through one load and one save, and that sub-result is returned
            // unchanged. Larger calls are split into chunks.
            if (size <= MAX_BILL_COUNT) {
                return updateApQtyAndAmount(billIDMap, selectField, ids);
            } else {
                // Starts as success, so the result stays successful unless at least one chunk
                // reports failure.
                Map<String, Object> result = new HashMap<>(4);
                result.put(SUCCESS, Boolean.TRUE);
                StringBuilder msg = new StringBuilder();
                // Taking index 0 and removing that id repeatedly fills each chunk with up to 100
                // ids in list order. For example, 230 ids give chunks of 100, 100 and 30.
                List<Long> idList = new ArrayList<>(ids);
                while (!idList.isEmpty()) {
                    Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                    while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                        Long id = idList.get(0);
                        subIds.add(id);
                        idList.remove(id);
                    }
                    if (DealServiceParamHelper.isNullValue(subIds)) {
                        continue;
                    }

                    // Each chunk loads and saves on its own, so chunks saved before a later
                    // failing chunk stay saved. An exception from a chunk ends the loop and
                    // propagates after the locks are released.
                    Map<String, Object> subResult = updateApQtyAndAmount(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    // A failing chunk does not stop later chunks. Only successful chunk results
                    // are merged into result; the messages of failed chunks make the whole result
                    // a failure after the last chunk.
                    if (!(Boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                    } else {
                        // Merging a successful chunk rewrites SUCCESS as TRUE and MESSAGE with
                        // that chunk's message. Without failures, the message of the last
                        // successful chunk is what the caller sees.
                        result.putAll(subResult);
                    }
                }
                // Any failure turns the whole result into a failure whose message concatenates the
                // failed chunks' messages in chunk order, without separators.
                if (msg.length() > 0) {
                    result.put(SUCCESS, Boolean.FALSE);
                    result.put(MESSAGE, msg.toString());
                }

                return result;
            }
        } finally {
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * 按分录反写应付金额、应付数量和应付基本数量
     *
     */
    private Map<String, Object> updateApQtyAndAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                     StringBuilder selectField, Set<Long> ids) {
        // Loads only this chunk's ids with the selected fields. Ids missing from the database are
        // skipped silently as long as at least one order exists; a chunk with none found fails
        // with the "not in database" message.
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        // loadBillDatas records the id and bill number of every loaded order, and updateBillDatas
        // only of orders that were changed. Both are written to the track log once the loop ends.
        final int length = bills.length;
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        // The flow service lives for this chunk only. The inner catch calls fail() before the
        // resource is closed and rethrows the same exception, including an exception raised by the
        // save itself.
        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
            try {
                List<DynamicObject> updateList = new ArrayList<>(length);
                for (DynamicObject bill : bills) {
                    Long id = (Long) bill.getPkValue();
                    String billNo = bill.getString("billno");
                    Map<String, Object> loadBillData = new HashMap<>(4);
                    loadBillData.put("id", id);
                    loadBillData.put("billno", billNo);
                    loadBillDatas.add(loadBillData);
                    /* 查找前台参数 */
                    List<Map<String, Object>> paramList = billIDMap.get(id);
                    if (DealServiceParamHelper.isNullValue(paramList)) {
                        continue;
                    }
                    // Set by any actual field change in this order. It decides whether the order
                    // joins the save list; warnings alone do not set it.
                    boolean isUpdate = false;
                    /* 更新单据 */
                    for (Map<String, Object> paramMap : paramList) {
                        if (DealServiceParamHelper.isNullValue(paramMap)) {
                            continue;
                        }
                        // A row without an entry id cannot be matched to a material entry and is
                        // skipped with only a log line.
                        if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                            log.info("param validation failer, not update: mainbillentryid is null");
                            continue;
                        }
                        Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                        BigDecimal baseQty = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_BASEQTY));
                        BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                        // Only a row whose base quantity and amount both compare equal to zero is
                        // skipped. Negative values pass and are added as they are, lowering the
                        // stored totals.
                        if (ZERO.compareTo(baseQty) == 0 && ZERO.compareTo(amount) == 0) {
                            log.info("param validation failer, not update: baseqty and amount is 0");
                            continue;
                        }
                        // Entries are matched by primary key. Only the entry whose id equals the
                        // row's entry id is processed, and a row naming no existing entry changes
                        // nothing.
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                        for (DynamicObject entry : entrys) {
                            Long entryID = (Long) entry.getPkValue();
                            if (entryID == null || !entryID.equals(mainBillEntryID)) {
                                continue;
                            }
                            // 更新条件
                            if (!isWriteBack(paramMap, bill, mainBillEntryID)) {
                                log.info("isWriteBack validation is failer,not update:" + paramMap);
                                // A settlement organization mismatch, or a missing one on either
                                // side, drops this row. The break leaves the entry loop without
                                // touching the entry and without logging value warnings.
                                break;
                            }
                            // 反写金额不为0，则更新应付金额
                            if (ZERO.compareTo(amount) != 0) {
                                // The payable amount accumulates. For example, a stored 300 plus
                                // an incoming 200 gives 500, with a flow of 200 on "payableamount"
                                // for this entry. The settlement organization in the flow falls
                                // back to 0L when the row has none.
                                BigDecimal oldPayableAmount = DealServiceParamHelper
                                        .getNotNullBigDecimal(entry.get("payableamount"));
                                entry.set("payableamount", oldPayableAmount.add(amount));
                                writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("billentry").setBillid(id)
                                        .setBillEntryId(entryID).setBillNumber(bill.getString("billno"))
                                        .setBillSeq(entry.getInt("seq")).setField("payableamount").setFlow(amount)
                                        .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                                ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                        .build(scene);
                                isUpdate = true;
                            }

                            // 反写基本数量不为0，则更新应付数量
                            if (ZERO.compareTo(baseQty) != 0) {
                                // 单据上应付数量
                                BigDecimal oldPayableQty = DealServiceParamHelper
                                        .getNotNullBigDecimal(entry.get("payablepriceqty"));
                                // 单据上应付基本数量
                                BigDecimal oldPayableBaseQty = DealServiceParamHelper
                                        .getNotNullBigDecimal(entry.get("payablebaseqty"));
                                // 物料主版本 id
                                Long materialID = null;
                                // The material master id comes from materialmasterid when that is
                                // loaded as an object, otherwise from the material's masterid. If
                                // neither is present, or the unit or base unit is missing, the
                                // quantity part is skipped with no log line. The order is then
                                // saved only if the amount changed.
                                if (entry.get("materialmasterid") instanceof DynamicObject) {
                                    materialID = (Long) entry.getDynamicObject("materialmasterid").getPkValue();
                                } else if (entry.get("material") instanceof DynamicObject && ((DynamicObject) entry
                                        .get("material")).get("masterid") instanceof DynamicObject) {
                                    materialID =
                                            (Long) ((DynamicObject) entry.get("material")).getDynamicObject("masterid")
                                                    .getPkValue();
                                }
                                // 订购数量单位
                                DynamicObject unit = entry.getDynamicObject("unit");
                                // 基本数量单位
                                DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                                if (materialID != null && unit != null && baseUnit != null) {
                                    // Once an entry has a payable quantity but a zero payable base
                                    // quantity, only the converted increment is added and
                                    // payablebaseqty stays zero, so later rows for that entry keep
                                    // taking this branch. For example, a stored qty of 5 with an
                                    // incoming base 4 that converts to 2 gives qty 7 and a flow of
                                    // 2.
                                    if (ZERO.compareTo(oldPayableBaseQty) == 0 && ZERO.compareTo(oldPayableQty) != 0) {
                                        // 已有应付数量但无应付基本数量：只累加换算后的应付数量
                                        BigDecimal qty =
                                                BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, baseQty, unit);
                                        entry.set("payablepriceqty", oldPayableQty.add(qty));
                                        writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("billentry")
                                                .setField("payablepriceqty").setFlow(qty).setBillid(id).setBillEntryId(entryID)
                                                .setBillNumber(bill.getString("billno")).setBillSeq(entry.getInt("seq"))
                                                .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                                        ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                                .build(scene);
                                    } else {
                                        // 累加应付基本数量，再按基本数量换算应付数量，保证两者单位一致
                                        BigDecimal newPayableBaseQty = oldPayableBaseQty.add(baseQty);
                                        // The new quantity is converted from the accumulated base
                                        // total, not from the increment, so the stored quantity is
                                        // recomputed from the stored base quantity. For example,
                                        // stored base 10, qty 5, incoming base 4: if 14 converts
                                        // to 7, qty becomes 7 with a flow of 2, while the base
                                        // flow is 4.
                                        BigDecimal newPayableQty = BillQtyAndUnitHelper.getDesQtyConv(materialID,
                                                baseUnit, newPayableBaseQty, unit);
                                        entry.set("payablebaseqty", newPayableBaseQty);
                                        entry.set("payablepriceqty", newPayableQty);
                                        // 反写应付基本数量
                                        writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("billentry")
                                                .setBillid(id).setBillEntryId(entryID).setBillNumber(bill.getString("billno"))
                                                .setBillSeq(entry.getInt("seq")).setField("payablebaseqty").setFlow(baseQty)
                                                .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                                        ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                                .build(scene);
                                        // 反写应付数量，流水为应付数量的增加量
                                        writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("billentry")
                                                .setBillid(id).setBillEntryId(entryID).setBillNumber(bill.getString("billno"))
                                                .setBillSeq(entry.getInt("seq")).setField("payablepriceqty")
                                                .setFlow(newPayableQty.subtract(oldPayableQty))
                                                .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                                        ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                                .build(scene);
                                    }
                                    // Reached only when all three conversion inputs are present. A
                                    // quantity change without them leaves isUpdate untouched.
                                    isUpdate = true;
                                }
                            }
                            // Runs for the matched entry after every row that passed the
                            // settlement check, even when nothing was changed. It compares payable
                            // quantity with quantity, payable base quantity with base quantity,
                            // and payable amount with the tax-inclusive amount, using the
                            // in-memory values after the change.
                            trackLogWarnByBigDecimal(bill, entry, "payablepriceqty",
                                    ResManager.loadKDString("物料明细.应付数量", "PurFiServiceImpl_3", "scmc-pm-mservice",
                                            new Object[0]), "qty",
                                    ResManager.loadKDString("物料明细.数量", "PurFiServiceImpl_4", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, entry, "payablebaseqty",
                                    ResManager.loadKDString("物料明细.应付基本数量", "PurFiServiceImpl_29", "scmc-pm-mservice",
                                            new Object[0]), "baseqty",
                                    ResManager.loadKDString("物料明细.基本数量", "PurFiServiceImpl_30", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, entry, "payableamount",
                                    ResManager.loadKDString("物料明细.应付金额", "PurFiServiceImpl_5", "scmc-pm-mservice",
                                            new Object[0]), "amountandtax",
                                    ResManager.loadKDString("物料明细.价税合计", "PurFiServiceImpl_6", "scmc-pm-mservice",
                                            new Object[0]));
                            // Entry ids are unique within an order, so scanning stops after the
                            // first match.
                            break;
                        }
                    }
                    // A changed order is added once, however many rows hit it, and all of its rows
                    // are saved together by the single save below.
                    if (isUpdate) {
                        updateList.add(bill);
                        Map<String, Object> updateBillData = new HashMap<>(4);
                        updateBillData.put("id", id);
                        updateBillData.put("billno", billNo);
                        updateBillDatas.add(updateBillData);
                    }
                }
                // One summary line per chunk lists the id and bill number of every loaded order
                // and of every updated order. Next, the changed orders are saved in one call.
                trackLog.info("pm_purorderbill(load) -> " + DealServiceParamHelper.serialization(loadBillDatas)
                        + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
                // 批量更新单据
                return savePurOrderbill(updateList);
            } catch (Exception e) {
                // Marks the flows of this chunk as failed before the service is closed. The
                // rethrow lets the batch method release the locks and pass the error to the
                // caller.
                writeBackFlowService.fail();
                throw e;
            }
        }
    }

    /**
     * 反写已付金额
     *
     * @param billIDMap 核心单据ID与对应的反写参数
     */
    private Map<String, Object> batchUpdatePayAmountOnly(List<Map<String, Object>> list,
                                                         Map<Long, List<Map<String, Object>>> billIDMap) {
        // Reached when every row was filtered out; no lock has been taken yet.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // 单据表字段
        StringBuilder selectField = new StringBuilder();
        // Header fields only, plus the material entries' settlement organization for the check.
        // The paid total is written; the tax-inclusive total serves only as the warning
        // comparison.
        selectField.append("id").append(COMMA).append("billno").append(COMMA).append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA).append("paidallamount").append(COMMA).append("billentry")
                .append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        // Declared before the try because both branches fall through to the allocation step
        // instead of returning straight away.
        Map<String, Object> result = new HashMap<>(4);
        try {
            // Locks stay held through the update and the allocation below, and are released only
            // in the finally block.
            LockHelper.tryDLocks(dLocks, 1000 * 60);
            if (size <= MAX_BILL_COUNT) {
                result = updatePayAmountOnly(billIDMap, selectField, ids);
            } else {

                result.put(SUCCESS, Boolean.TRUE);
                StringBuilder msg = new StringBuilder();
                List<Long> idList = new ArrayList<>(ids);
                while (!idList.isEmpty()) {
                    Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                    while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                        Long id = idList.get(0);
                        subIds.add(id);
                        idList.remove(id);
                    }
                    if (DealServiceParamHelper.isNullValue(subIds)) {
                        continue;
                    }

                    // Each chunk saves independently. Rows flagged in an earlier chunk stay
                    // flagged even if a later chunk fails.
                    Map<String, Object> subResult = updatePayAmountOnly(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    if (!(Boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                    } else {
                        result.putAll(subResult);
                    }
                }
                if (msg.length() > 0) {
                    result.put(SUCCESS, Boolean.FALSE);
                    result.put(MESSAGE, msg.toString());
                }
            }
            // 核销分配映射已付金额和预付金额
            if (Boolean.TRUE.equals(result.get(SUCCESS))) {
                // isPrePay false, entry key "billentry", and entries not marked as already written
                // back.
                invokeRecPayAllocate(list, false, "billentry", false);
            }
            return result;
        } finally {
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Writes to the header only. Several rows for one order accumulate: for example, a paid total
     * of 100 with rows of 30 and 20 ends at 150, with two flows of 30 and 20.
     */
    private Map<String, Object> updatePayAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap,
                                                    StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        final int length = bills.length;
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
            try {
                List<DynamicObject> updateList = new ArrayList<>(bills.length);
                for (DynamicObject bill : bills) {
                    Long id = (Long) bill.getPkValue();
                    String billNo = bill.getString("billno");
                    Map<String, Object> loadBillData = new HashMap<>(4);
                    loadBillData.put("id", id);
                    loadBillData.put("billno", billNo);
                    loadBillDatas.add(loadBillData);
                    // 查找前台参数
                    List<Map<String, Object>> paramList = billIDMap.get(id);
                    if (DealServiceParamHelper.isNullValue(paramList)) {
                        continue;
                    }
                    boolean isUpdate = false;
                    // 更新单据
                    for (Map<String, Object> paramMap : paramList) {
                        // A row whose amount compares equal to zero is skipped and never flagged,
                        // so it never reaches allocation.
                        BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                        if (ZERO.compareTo(amount) == 0) {
                            log.info("param validation failer, not update: amount is null or 0");
                            continue;
                        }
                        // The entry id may be absent here. isWriteBack then compares against the
                        // settlement organization of the first non-null material entry instead of
                        // a specific one.
                        Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                        if (!isWriteBack(paramMap, bill, mainBillEntryID)) {
                            log.info("isWriteBack validation is failer,not update:" + paramMap);
                            continue;
                        }
                        // The flag is set on the caller's own map as soon as the settlement check
                        // passes. It makes this row eligible for the allocation step that follows
                        // a successful save.
                        paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);

                        BigDecimal oldPaidAllAmount = DealServiceParamHelper
                                .getNotNullBigDecimal(bill.get("paidallamount"));
                        // A header field, so the flow carries an empty entry sign and no entry id
                        // or sequence.
                        bill.set("paidallamount", oldPaidAllAmount.add(amount));
                        writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                .setBillNumber(bill.getString("billno")).setField("paidallamount").setFlow(amount)
                                .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                        ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                .build(scene);
                        // Checked after every applied row against the order's tax-inclusive total.
                        // It only logs and never blocks the change.
                        trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice", new Object[0]),
                                "totalallamount",
                                ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice", new Object[0]));

                        isUpdate = true;
                    }
                    if (isUpdate) {
                        updateList.add(bill);
                        Map<String, Object> updateBillData = new HashMap<>(4);
                        updateBillData.put("id", id);
                        updateBillData.put("billno", billNo);
                        updateBillDatas.add(updateBillData);
                    }
                }
                trackLog.info("pm_purorderbill(load) -> " + DealServiceParamHelper.serialization(loadBillDatas)
                        + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));

                // 批量更新单据
                return savePurOrderbill(updateList);
            } catch (Exception e) {
                writeBackFlowService.fail();
                throw e;
            }
        }
    }

    /**
     * 反写付款计划关联付款金额
     *
     * @param billIDMap 核心单据ID与对应的反写参数，分录ID为付款计划分录ID
     */
    private Map<String, Object> batchUpdatePayPlanJoinAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap) {
        // This path has no allocation step, so the result is returned directly from each branch.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // 单据表字段
        StringBuilder selectField = new StringBuilder();
        // Loads the plan entries' sequence, payment amount and linked payment amount, plus the
        // material entries' settlement organization for the check.
        selectField.append("id").append(COMMA).append("billno").append(COMMA).append("supplier").append(COMMA)
                .append("purbillentry_pay").append(POINT).append("seq").append(COMMA).append("purbillentry_pay")
                .append(POINT).append("payamount").append(COMMA).append("purbillentry_pay").append(POINT)
                .append("joinpayamount").append(COMMA).append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 1000 * 60);
            if (size <= MAX_BILL_COUNT) {
                // A single chunk's result goes straight back to the caller.
                return updatePayPlanJoinAmountOnly(billIDMap, selectField, ids);
            } else {
                Map<String, Object> result = new HashMap<>(4);
                result.put(SUCCESS, Boolean.TRUE);
                StringBuilder msg = new StringBuilder();
                List<Long> idList = new ArrayList<>(ids);
                while (!idList.isEmpty()) {
                    Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                    while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                        Long id = idList.get(0);
                        subIds.add(id);
                        idList.remove(id);
                    }

                    if (DealServiceParamHelper.isNullValue(subIds)) {
                        continue;
                    }

                    // Chunks are merged the same way as in the payable path. Changes reach the
                    // database only through each chunk's save.
                    Map<String, Object> subResult = updatePayPlanJoinAmountOnly(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    if (!(Boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                    } else {
                        result.putAll(subResult);
                    }
                }
                if (msg.length() > 0) {
                    result.put(SUCCESS, Boolean.FALSE);
                    result.put(MESSAGE, msg.toString());
                }

                return result;
            }
        } finally {
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * No flow service is opened here, so these changes are recorded only through the save and the
     * track log. No row is flagged for allocation.
     */
    private Map<String, Object> updatePayPlanJoinAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap,
                                                            StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        final int length = bills.length;
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");
            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);
            /* 查找前台参数 */
            List<Map<String, Object>> paramList = billIDMap.get(id);
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }
            boolean isUpdate = false;
            /* 更新单据 */
            for (Map<String, Object> paramMap : paramList) {
                // The entry id here names a payment-plan entry, not a material entry.
                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                    log.info("param validation failer, not update: mainbillentryid is null");
                    continue;
                }
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);

                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_AMOUNT))) {
                    log.info("param validation failer, not update: amount is null or 0");
                    continue;
                }
                // The amount is cast directly to BigDecimal, so a row carrying another numeric
                // type throws ClassCastException. The other variants read it through
                // getNotNullBigDecimal instead.
                BigDecimal amount = (BigDecimal) paramMap.get(KEY_AMOUNT);
                // null is passed because the row's entry id belongs to the payment plan. The check
                // therefore uses the settlement organization of the first non-null material entry.
                if (!isWriteBack(paramMap, bill, null)) {
                    log.info("isWriteBack validation is failer,not update:" + paramMap);
                    continue;
                }
                DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
                for (DynamicObject payEntry : payEntrys) {
                    // A row whose plan entry is not found on this order leaves the order
                    // unchanged.
                    if (mainBillEntryID.equals(payEntry.getPkValue())) {
                        BigDecimal oldJoinPaidAmount =
                                DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("joinpayamount"));
                        // For example, a stored linked amount of 400 with an incoming 150 becomes
                        // 550, and it is then compared against 1.2 times the plan entry's payment
                        // amount.
                        payEntry.set("joinpayamount", oldJoinPaidAmount.add(amount));
                        trackLogWarnByBigDecimal(bill, payEntry, "joinpayamount",
                                ResManager.loadKDString("付款计划.关联付款金额", "PurFiServiceImpl_10", "scmc-pm-mservice",
                                        new Object[0]),
                                "payamount",
                                ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice",
                                        new Object[0]));
                        isUpdate = true;
                        break;
                    }
                }
            }
            if (isUpdate) {
                updateList.add(bill);
                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }
        trackLog.info("pm_purorderbill(load) -> " + DealServiceParamHelper.serialization(loadBillDatas)
                + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));

        // 批量更新单据
        return savePurOrderbill(updateList);
    }

    /**
     * 反写预付款金额
     *
     * @param billIDMap 核心单据ID与对应的反写参数
     */
    private Map<String, Object> batchUpdatePreAmount(List<Map<String, Object>> list,
                                                     Map<Long, List<Map<String, Object>>> billIDMap) {
        // Reached when every row was filtered out; no lock has been taken yet.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // 单据表字段
        StringBuilder selectField = new StringBuilder();
        // Loads both header totals that each row changes, the tax-inclusive total for warnings,
        // and the material entries' settlement organization.
        selectField.append("id").append(COMMA).append("billno").append(COMMA).append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA).append("paidallamount").append(COMMA).append("paidpreallamount")
                .append(COMMA).append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        // Declared before the try because both branches fall through to the allocation step. After
        // a successful write-back, that step runs with isPrePay true and entry key "billentry",
        // before the locks are released.
        Map<String, Object> result = new HashMap<>(4);
        try {
            LockHelper.tryDLocks(dLocks, 1000 * 60);
            if (size <= MAX_BILL_COUNT) {
                result = updatePreAmount(billIDMap, selectField, ids);
            } else {

                result.put(SUCCESS, Boolean.TRUE);
                StringBuilder msg = new StringBuilder();
                List<Long> idList = new ArrayList<>(ids);
                while (!idList.isEmpty()) {
                    Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                    while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                        Long id = idList.get(0);
                        subIds.add(id);
                        idList.remove(id);
                    }
                    if (DealServiceParamHelper.isNullValue(subIds)) {
                        continue;
                    }

                    // Each chunk loads and saves separately; the failure messages of failed chunks
                    // are collected below.
                    Map<String, Object> subResult = updatePreAmount(billIDMap, selectField, subIds);

                    if (subResult == null) {
                        continue;
                    }

                    if (!(Boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                    } else {
                        result.putAll(subResult);
                    }
                }
                if (msg.length() > 0) {
                    result.put(SUCCESS, Boolean.FALSE);
                    result.put(MESSAGE, msg.toString());
                }
            }


            // 回写金额成功
            if (Boolean.TRUE.equals(result.get(SUCCESS))) {
                // 核销分配映射已付金额和预付金额
                invokeRecPayAllocate(list, true, "billentry", false);
            }
            return result;
        } finally {
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Each applied row adds the same amount to both header totals. For example, paid 500 and
     * prepaid 200 with a row of 100 become 600 and 300, with two header flows of 100 each.
     */
    private Map<String, Object> updatePreAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        final int length = bills.length;
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
            try {
                List<DynamicObject> updateList = new ArrayList<>(bills.length);
                for (DynamicObject bill : bills) {
                    Long id = (Long) bill.getPkValue();
                    String billNo = bill.getString("billno");
                    Map<String, Object> loadBillData = new HashMap<>(4);
                    loadBillData.put("id", id);
                    loadBillData.put("billno", billNo);
                    loadBillDatas.add(loadBillData);
                    // 查找前台参数
                    List<Map<String, Object>> paramList = billIDMap.get(id);
                    if (DealServiceParamHelper.isNullValue(paramList)) {
                        continue;
                    }
                    boolean isUpdate = false;
                    /* 更新单据 */
                    for (Map<String, Object> paramMap : paramList) {
                        // A row with a zero amount is skipped and stays unflagged.
                        BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                        if (ZERO.compareTo(amount) == 0) {
                            log.info("param validation failer, not update: amount is null or 0");
                            continue;
                        }

                        // The entry id is optional here. Without it, the first non-null material
                        // entry's settlement organization decides whether the row applies.
                        Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                        if (!isWriteBack(paramMap, bill, mainBillEntryID)) {
                            log.info("isWriteBack validation is failer,not update:" + paramMap);
                            continue;
                        }
                        // The flag is set on the caller's map before the totals change, so the row
                        // is allocated as a prepayment after a successful save.
                        paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);

                        BigDecimal oldPaidAllAmount =
                                DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                        BigDecimal oldPaidPreAllAmount = DealServiceParamHelper
                                .getNotNullBigDecimal(bill.get("paidpreallamount"));
                        bill.set("paidallamount", oldPaidAllAmount.add(amount));
                        bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                        // Two header flows, one per total, both carrying the full row amount and
                        // the row's settlement organization (0L if absent).
                        writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                .setBillNumber(bill.getString("billno")).setField("paidallamount").setFlow(amount)
                                .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                        ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                .build(scene);
                        writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                .setBillNumber(bill.getString("billno")).setField("paidpreallamount").setFlow(amount)
                                .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                        ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                .build(scene);
                        // Both totals are compared with the same tax-inclusive total after each
                        // applied row.
                        trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice", new Object[0]),
                                "totalallamount",
                                ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice", new Object[0]));
                        trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                                ResManager.loadKDString("已预付金额", "PurFiServiceImpl_12", "scmc-pm-mservice",
                                        new Object[0]),
                                "totalallamount",
                                ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice", new Object[0]));
                        isUpdate = true;
                    }
                    if (isUpdate) {
                        updateList.add(bill);
                        Map<String, Object> updateBillData = new HashMap<>(4);
                        updateBillData.put("id", id);
                        updateBillData.put("billno", billNo);
                        updateBillDatas.add(updateBillData);
                    }
                }
                trackLog.info("pm_purorderbill(load) -> " + DealServiceParamHelper.serialization(loadBillDatas)
                        + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
                // 批量更新单据
                return savePurOrderbill(updateList);
            } catch (Exception e) {
                writeBackFlowService.fail();
                throw e;
            }
        }
    }

    /**
     * 反写已付金额和预付金额，分录明细上反写付款计划已付金额。
     *
     * @param billIDMap 核心ID:分录ID:金额 执行付款计划的付款计划分录ID
     */
    private Map<String, Object> batchUpdatePayPlanPayAmount(List<Map<String, Object>> list,
                                                            Map<Long, List<Map<String, Object>>> billIDMap) {
        // Reached when every row was filtered out; no lock has been taken yet.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // 单据表字段
        StringBuilder selectField = new StringBuilder();
        // Loads the header totals plus each plan entry's sequence, payment amount and paid amount,
        // and the material entries' settlement organization.
        selectField.append("id").append(COMMA).append("billno").append(COMMA).append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA).append("paidallamount").append(COMMA).append("paidpreallamount")
                .append(COMMA).append("purbillentry_pay").append(POINT).append("seq").append(COMMA)
                .append("purbillentry_pay").append(POINT).append("payamount").append(COMMA).append("purbillentry_pay")
                .append(POINT).append("paidamount").append(COMMA).append("billentry").append(POINT)
                .append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        Map<String, Object> result = new HashMap<>(4);
        try {
            LockHelper.tryDLocks(dLocks, 1000 * 60);
            if (size <= MAX_BILL_COUNT) {
                // A single chunk; its result is later gated by the allocation check below.
                result = updatePayPlanPayAmount(billIDMap, selectField, ids);
            } else {
                result.put(SUCCESS, Boolean.TRUE);
                StringBuilder msg = new StringBuilder();
                List<Long> idList = new ArrayList<>(ids);
                while (!idList.isEmpty()) {
                    Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                    while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                        Long id = idList.get(0);
                        subIds.add(id);
                        idList.remove(id);
                    }
                    if (DealServiceParamHelper.isNullValue(subIds)) {
                        continue;
                    }
                    Map<String, Object> subResult = updatePayPlanPayAmount(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    if (!(Boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                    } else {
                        result.putAll(subResult);
                    }
                }
                if (msg.length() > 0) {
                    result.put(SUCCESS, Boolean.FALSE);
                    result.put(MESSAGE, msg.toString());
                }
            }
            // 回写金额成功
            if (Boolean.TRUE.equals(result.get(SUCCESS))) {
                // Allocation is at payment-plan level. The true final argument marks the plan
                // entries as already written back by this method.
                invokeRecPayAllocate(list, true, "purbillentry_pay", true);
            }
            return result;
        } finally {
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Every applied row changes three values: header paid, header prepaid, and the matched plan
     * entry's paid amount. Each of the three gets its own flow.
     */
    private Map<String, Object> updatePayPlanPayAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                       StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        final int length = bills.length;
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);


        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
            try {
                List<DynamicObject> updateList = new ArrayList<>(bills.length);
                for (DynamicObject bill : bills) {
                    Long id = (Long) bill.getPkValue();
                    String billNo = bill.getString("billno");
                    Map<String, Object> loadBillData = new HashMap<>(4);
                    loadBillData.put("id", id);
                    loadBillData.put("billno", billNo);
                    loadBillDatas.add(loadBillData);
                    /* 查找前台参数 */
                    List<Map<String, Object>> paramList = billIDMap.get(id);
                    if (DealServiceParamHelper.isNullValue(paramList)) {
                        continue;
                    }
                    boolean isUpdate = false;
                    // 更新单据
                    for (Map<String, Object> paramMap : paramList) {
                        // A row without a plan entry id cannot be matched and is skipped.
                        if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                            log.info("param validation failer, not update: mainbillentryid is null");
                            continue;
                        }
                        Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                        // A zero amount is skipped before any settlement check.
                        BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                        if (ZERO.compareTo(amount) == 0) {
                            log.info("param validation failer, not update: amount is null or 0");
                            continue;
                        }
                        // The row's entry id is a plan entry id, so the settlement organization
                        // comes from the first non-null material entry.
                        if (!isWriteBack(paramMap, bill, null)) {
                            log.info("isWriteBack validation is failer,not update:" + paramMap);
                            continue;
                        }

                        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
                        for (DynamicObject payEntry : payEntrys) {
                            // A plan entry id not found on the order leaves the row unflagged and
                            // the order unchanged.
                            if (!mainBillEntryID.equals(payEntry.getPkValue())) {
                                continue;
                            }
                            // Unlike the pay-amount-only path, the flag is set only once a
                            // matching plan entry exists, so unmatched rows are never allocated.
                            paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);

                            BigDecimal oldPaidAllAmount =
                                    DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                            BigDecimal oldPaidPreAllAmount = DealServiceParamHelper
                                    .getNotNullBigDecimal(bill.get("paidpreallamount"));
                            BigDecimal oldPaidAmount =
                                    DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("paidamount"));
                            // For example, header paid 800, prepaid 300 and plan paid 100 with a
                            // row of 50 become 850, 350 and 150.
                            bill.set("paidallamount", oldPaidAllAmount.add(amount));
                            bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                            payEntry.set("paidamount", oldPaidAmount.add(amount));
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                    .setBillNumber(bill.getString("billno")).setField("paidallamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                    .setBillNumber(bill.getString("billno")).setField("paidpreallamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            // The entry-level flow carries the plan entry's id and sequence under
                            // the "purbillentry_pay" entry sign. The two header flows above carry
                            // an empty sign.
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("purbillentry_pay")
                                    .setBillid(id).setBillEntryId((Long) payEntry.getPkValue())
                                    .setBillNumber(bill.getString("billno")).setBillSeq(payEntry.getInt("seq"))
                                    .setField("paidamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            // Header totals are compared with the tax-inclusive total, and the
                            // plan's paid amount with the plan's payment amount.
                            trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                    ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice",
                                            new Object[0]),
                                    "totalallamount",
                                    ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                                    ResManager.loadKDString("已预付金额", "PurFiServiceImpl_12", "scmc-pm-mservice",
                                            new Object[0]),
                                    "totalallamount",
                                    ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, payEntry, "paidamount",
                                    ResManager.loadKDString("付款计划.已付金额", "PurFiServiceImpl_13", "scmc-pm-mservice",
                                            new Object[0]),
                                    "payamount",
                                    ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice",
                                            new Object[0]));
                            isUpdate = true;
                            // Plan entry ids are unique, so one row touches at most one plan
                            // entry.
                            break;
                        }
                    }
                    if (isUpdate) {
                        updateList.add(bill);
                        Map<String, Object> updateBillData = new HashMap<>(4);
                        updateBillData.put("id", id);
                        updateBillData.put("billno", billNo);
                        updateBillDatas.add(updateBillData);
                    }
                }
                trackLog.info("pm_purorderbill(load) -> " + DealServiceParamHelper.serialization(loadBillDatas)
                        + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
                // 批量更新单据
                return savePurOrderbill(updateList);
            } catch (Exception e) {
                writeBackFlowService.fail();
                throw e;
            }
        }
    }

    /**
     * 反写已付金额和预付金额，分录明细上反写付款计划已付金额和关联付款金额。
     *
     * @param billIDMap 核心ID:分录ID:金额 执行付款计划的付款计划分录ID
     */
    private Map<String, Object> batchUpdatePayPlanJoinAmount(List<Map<String, Object>> list,
                                                             Map<Long, List<Map<String, Object>>> billIDMap) {
        // Reached when every row was filtered out; no lock has been taken yet.
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }
        // 单据表字段
        StringBuilder selectField = new StringBuilder();
        // Same fields as the plan-pay path plus each plan entry's linked payment amount.
        selectField.append("id").append(COMMA).append("billno").append(COMMA).append("supplier").append(COMMA)
                .append("totalallamount").append(COMMA).append("paidallamount").append(COMMA).append("paidpreallamount")
                .append(COMMA).append("purbillentry_pay").append(POINT).append("seq").append(COMMA)
                .append("purbillentry_pay").append(POINT).append("payamount").append(COMMA).append("purbillentry_pay")
                .append(POINT).append("paidamount").append(COMMA).append("purbillentry_pay").append(POINT)
                .append("joinpayamount").append(COMMA).append("billentry").append(POINT).append("entrysettleorg");
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);
        }
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        // Declared before the try so that both branches reach the allocation gate below.
        Map<String, Object> result = new HashMap<>(4);
        try {
            LockHelper.tryDLocks(dLocks, 1000 * 60);
            if (size <= MAX_BILL_COUNT) {
                result = updatePayPlanJoinAmount(billIDMap, selectField, ids);
            } else {
                result.put(SUCCESS, Boolean.TRUE);
                StringBuilder msg = new StringBuilder();
                List<Long> idList = new ArrayList<>(ids);
                while (!idList.isEmpty()) {
                    Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                    while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                        Long id = idList.get(0);
                        subIds.add(id);
                        idList.remove(id);
                    }
                    if (DealServiceParamHelper.isNullValue(subIds)) {
                        continue;
                    }
                    Map<String, Object> subResult = updatePayPlanJoinAmount(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    if (!(Boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                    } else {
                        result.putAll(subResult);
                    }
                }
                if (msg.length() > 0) {
                    result.put(SUCCESS, Boolean.FALSE);
                    result.put(MESSAGE, msg.toString());
                }
            }
            // 回写金额成功
            if (Boolean.TRUE.equals(result.get(SUCCESS))) {
                // Same allocation call as the plan-pay path: prepayment, plan-entry level, entries
                // already written back.
                invokeRecPayAllocate(list, true, "purbillentry_pay", true);
            }
            return result;
        } finally {
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Like updatePayPlanPayAmount, but each applied row also raises the plan entry's linked
     * payment amount. That makes four changes and four flows per row.
     */
    private Map<String, Object> updatePayPlanJoinAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                        StringBuilder selectField, Set<Long> ids) {
        QFilter q = new QFilter("id", "in", ids);
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill", selectField.toString(), qFilters);
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        final int length = bills.length;
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);
        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
            try {
                for (DynamicObject bill : bills) {
                    Long id = (Long) bill.getPkValue();
                    String billNo = bill.getString("billno");
                    Map<String, Object> loadBillData = new HashMap<>(4);
                    loadBillData.put("id", id);
                    loadBillData.put("billno", billNo);
                    loadBillDatas.add(loadBillData);
                    /* 查找前台参数 */
                    List<Map<String, Object>> paramList = billIDMap.get(id);
                    if (DealServiceParamHelper.isNullValue(paramList)) {
                        continue;
                    }
                    boolean isUpdate = false;
                    /* 更新单据 */
                    for (Map<String, Object> paramMap : paramList) {
                        if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                            log.info("param validation failer, not update: mainbillentryid is null");
                            continue;
                        }
                        Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                        BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                        // A zero amount is skipped and leaves the row unflagged.
                        if (ZERO.compareTo(amount) == 0) {
                            log.info("param validation failer, not update: amount is null or 0");
                            continue;
                        }
                        // The settlement check uses the first non-null material entry, since the
                        // row's id names a plan entry.
                        if (!isWriteBack(paramMap, bill, null)) {
                            log.info("isWriteBack validation is failer,not update:" + paramMap);
                            continue;
                        }
                        // 更新条件
                        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
                        for (DynamicObject payEntry : payEntrys) {
                            if (!mainBillEntryID.equals(payEntry.getPkValue())) {
                                continue;
                            }
                            // Flagged only after a matching plan entry is found, so only applied
                            // rows reach allocation.
                            paramMap.put(KEY_ALLOCATE_WRITTEN_BACK, Boolean.TRUE);
                            BigDecimal oldPaidAllAmount =
                                    DealServiceParamHelper.getNotNullBigDecimal(bill.get("paidallamount"));
                            BigDecimal oldPaidPreAllAmount = DealServiceParamHelper
                                    .getNotNullBigDecimal(bill.get("paidpreallamount"));
                            BigDecimal oldPaidAmount =
                                    DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("paidamount"));
                            BigDecimal oldJoinPaidAmount =
                                    DealServiceParamHelper.getNotNullBigDecimal(payEntry.get("joinpayamount"));
                            // For example, a row of 50 on plan paid 100 and linked 100 gives 150
                            // and 150, alongside header paid and prepaid each rising by 50.
                            bill.set("paidallamount", oldPaidAllAmount.add(amount));
                            bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                            payEntry.set("paidamount", oldPaidAmount.add(amount));
                            payEntry.set("joinpayamount", oldJoinPaidAmount.add(amount));
                            // Two header flows with an empty entry sign, then two plan-entry flows
                            // carrying the entry id and sequence.
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                    .setBillNumber(bill.getString("billno")).setField("paidallamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("").setBillid(id)
                                    .setBillNumber(bill.getString("billno")).setField("paidpreallamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("purbillentry_pay")
                                    .setBillid(id).setBillEntryId((Long) payEntry.getPkValue())
                                    .setBillNumber(bill.getString("billno")).setBillSeq(payEntry.getInt("seq"))
                                    .setField("paidamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign("purbillentry_pay")
                                    .setBillid(id).setBillEntryId((Long) payEntry.getPkValue())
                                    .setBillNumber(bill.getString("billno")).setBillSeq(payEntry.getInt("seq"))
                                    .setField("joinpayamount").setFlow(amount)
                                    .setSettleOrgId(paramMap.get(KEY_SETTLEORGID) != null
                                            ? (Long) paramMap.get(KEY_SETTLEORGID) : 0L)
                                    .build(scene);
                            // Four warning checks: the two header totals against the tax-inclusive
                            // total, and the plan's paid and linked amounts against the plan's
                            // payment amount.
                            trackLogWarnByBigDecimal(bill, null, "paidallamount",
                                    ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice",
                                            new Object[0]),
                                    "totalallamount",
                                    ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                                    ResManager.loadKDString("已预付金额", "PurFiServiceImpl_12", "scmc-pm-mservice",
                                            new Object[0]),
                                    "totalallamount",
                                    ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, payEntry, "paidamount",
                                    ResManager.loadKDString("付款计划.已付金额", "PurFiServiceImpl_13", "scmc-pm-mservice",
                                            new Object[0]),
                                    "payamount",
                                    ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice",
                                            new Object[0]));
                            trackLogWarnByBigDecimal(bill, payEntry, "joinpayamount",
                                    ResManager.loadKDString("付款计划.关联付款金额", "PurFiServiceImpl_10", "scmc-pm-mservice",
                                            new Object[0]),
                                    "payamount",
                                    ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice",
                                            new Object[0]));
                            isUpdate = true;
                            break;
                        }

                    }
                    if (isUpdate) {
                        updateList.add(bill);
                        Map<String, Object> updateBillData = new HashMap<>(4);
                        updateBillData.put("id", id);
                        updateBillData.put("billno", billNo);
                        updateBillDatas.add(updateBillData);
                    }
                }
                trackLog.info("pm_purorderbill(load) -> " + DealServiceParamHelper.serialization(loadBillDatas)
                        + ";(update) -> " + DealServiceParamHelper.serialization(updateBillDatas));
                // 批量更新单据
                return savePurOrderbill(updateList);
            } catch (Exception e) {
                writeBackFlowService.fail();
                throw e;
            }
        }
    }

    /**
     * 核销分配映射已付金额和预付金额
     *
     * @param list                反写数据参数。
     * @param isPrePay            是否为预付金额。
     * @param writeBackEntryKey   反写的分录标识。
     * @param alreadyWrittenBack  分录是否已反写。
     */
    private void invokeRecPayAllocate(List<Map<String, Object>> list, boolean isPrePay, String writeBackEntryKey,
                                      boolean alreadyWrittenBack) {

        // Every exception, including one from the allocation helper, is logged to both logs and
        // swallowed. The caller therefore still returns its success result, and the order writes
        // already saved remain.
        try {
            // Only rows flagged during the update phase are forwarded. If none were flagged, for
            // example because nothing matched, no flow service is opened.
            List<Map<String, Object>> params =
                    list.stream().filter(map -> Boolean.TRUE.equals(map.get(KEY_ALLOCATE_WRITTEN_BACK)))
                            .collect(Collectors.toList());
            if (params.isEmpty()) {
                return;
            }

            for (Map<String, Object> p : params) {
                // putIfAbsent keeps a scene the caller already supplied and fills in this
                // instance's scene otherwise. The caller's row maps are changed in place.
                p.putIfAbsent("scene", scene);
            }
            // A flow service separate from the update phase, closed when the helper returns.
            // fail() is not called here, even when the helper throws.
            try (WriteBackFlowService flowService = WriteBackFlowService.createInstance()) {
                RecPayWriteBackHelper.writeBackAndAllocate("pm_purorderbill", isPrePay, writeBackEntryKey, alreadyWrittenBack,
                        params, buildAllocateFlowCallback(flowService));
            }
        } catch (Exception e) {
            log.error("invokeRecPayAllocate error", e);
            trackLog.error("RecPay dimension allocate failed, scene=" + scene + ", error=" + e.getMessage());
        }

    }

    /**
     * Turns each record produced by the allocation helper into a flow on the given service. It
     * copies the entry sign, ids, bill number, sequence, field, amount, settlement organization
     * and the record's own scene, with the bill sign fixed to "pm_purorderbill".
     */
    private RecPayWriteBackHelper.FlowRecordCallback buildAllocateFlowCallback(WriteBackFlowService writeBackFlowService) {
        return record -> writeBackFlowService.setBillSign("pm_purorderbill").setEntrySign(record.getEntrySign())
                .setBillid(record.getBillId()).setBillNumber(record.getBillNumber())
                .setBillEntryId(record.getEntryId())
                .setBillSeq(record.getBillSeq()).setField(record.getField()).setFlow(record.getFlow())
                .setSettleOrgId(record.getSettleOrgId()).build(record.getScene());
    }

    /**
     * 批量更新采购订单
     *
     * @param updateList 待更新单据
     */
    private Map<String, Object> savePurOrderbill(List<DynamicObject> updateList) {
        // An empty list means no row changed any order. It is still reported as success, only with
        // the "conditions not met" message, so SUCCESS alone does not show whether anything was
        // written.
        if (DealServiceParamHelper.isNullValue(updateList)) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE,
                    ResManager.loadKDString("不满足反写采购订单条件。", "PurFiServiceImpl_15", "scmc-pm-mservice",
                            new Object[0]));
        }
        // All changed orders of the chunk are written in one update call.
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        log.info("pm_purorderbill update success");
        return DealServiceParamHelper.buildResult(Boolean.TRUE,
                ResManager.loadKDString("反写采购订单成功。", "PurFiServiceImpl_16", "scmc-pm-mservice",
                        new Object[0]));
    }

    /**
     * 传入的结算组织与分录结算组织一致时才反写
     */
    private boolean isWriteBack(Map<String, Object> paramMap, DynamicObject bill, Long mainBillEntryID) {
        // Both sides must be present and equal. For example, a row organization 1001 against an
        // entry organization 1001 passes, while an entry without one fails even if the row has
        // one.
        Long settleOrgID = (Long) paramMap.get(KEY_SETTLEORGID);
        // With a null entry id, the settlement organization of the first non-null material entry
        // is used.
        Long entrySettleOrgIDValue = getEntrySettleOrgID(bill, mainBillEntryID);
        if (entrySettleOrgIDValue != null && settleOrgID != null) {
            if (settleOrgID.equals(entrySettleOrgIDValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When an entry id is given but no entry matches, null is returned and isWriteBack rejects the
     * row. The value is read only when entrysettleorg is loaded as an object; otherwise the
     * matched entry yields null too.
     */
    private Long getEntrySettleOrgID(DynamicObject bill, Long mainBillEntryID) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Long settleOrgID = null;
        for (DynamicObject entry : entrys) {
            if (entry == null) {
                continue;
            }
            // With a null id the first non-null entry matches, so the result depends on entry
            // order.
            if (mainBillEntryID == null || mainBillEntryID.equals(entry.getPkValue())) {
                settleOrgID =
                        (entry.get("entrysettleorg") instanceof DynamicObject) ? (Long) ((DynamicObject) entry
                                .get("entrysettleorg")).getPkValue() : null;
                break;
            }
        }
        return settleOrgID;
    }

    /**
     * 反写后字段值小于零、或大于比较字段值1.2倍时记录警告
     *
     * @param bill 单据
     * @param entry 分录，为空时取单据头字段
     * @param wbFieldKey 反写字段
     * @param wbFieldName 反写字段名称
     * @param compareFieldKey 比较字段
     * @param fieldName 比较字段名称
     */
    private void trackLogWarnByBigDecimal(DynamicObject bill, DynamicObject entry, String wbFieldKey,
        String wbFieldName, String compareFieldKey, String fieldName) {
        // Only logs and never changes or rejects anything, and it runs after the value has already
        // been changed in memory. With a null entry it reads header fields and omits sequence and
        // entry id from the message.
        StringBuilder result = new StringBuilder();
        // A null bill or a blank field key makes the check a no-op.
        if (bill == null || StringUtils.isBlank(wbFieldKey) || StringUtils.isBlank(compareFieldKey)) {
            return;
        }
        if (entry != null) {
            // Both values are read from the entry itself, so the comparison field must have been
            // loaded with the entry.
            BigDecimal wbBigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(entry.get(wbFieldKey));
            BigDecimal bigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(entry.get(compareFieldKey));
            // A negative value is reported as below zero, and the ratio check is then skipped for
            // that call.
            if (wbBigDecimalV.compareTo(ZERO) < 0) {
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice", new Object[0])).append('\n')
                    .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice", new Object[0])).append("【 ").append(wbFieldName)
                    .append("】").append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice", new Object[0])).append(wbBigDecimalV).append("，")
                    .append(ResManager.loadKDString("小于零。 ", "PurFiServiceImpl_20", "scmc-pm-mservice", new Object[0]))
                    .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）-> ", "PurFiServiceImpl_21", "scmc-pm-mservice", new Object[0]))
                    .append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice", new Object[0])).append(bill.getString("billno")).append("，").append(ResManager.loadKDString("分录序号：", "PurFiServiceImpl_23", "scmc-pm-mservice", new Object[0]))
                    .append(entry.getInt("seq")).append("，").append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice", new Object[0])).append(bill.getPkValue())
                    .append("，").append(ResManager.loadKDString("分录ID：", "PurFiServiceImpl_25", "scmc-pm-mservice", new Object[0])).append(entry.getPkValue());
                trackLog.warn(result.toString());
            } else if (wbBigDecimalV.compareTo(bigDecimalV.multiply(MULTIPLE)) > 0) {
                // For example, payment 500 and paid 620: 620 exceeds 600 and warns. With a
                // comparison value of zero, any positive written-back value warns.
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice", new Object[0])).append('\n')
                    .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice", new Object[0])).append("【 ").append(wbFieldName)
                    .append("】").append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice", new Object[0])).append(wbBigDecimalV).append("，")
                    .append(ResManager.loadKDString("大于单据字段", "PurFiServiceImpl_26", "scmc-pm-mservice", new Object[0])).append("【 ").append(fieldName)
                    .append("】").append(ResManager.loadKDString("字段值为：", "PurFiServiceImpl_27", "scmc-pm-mservice", new Object[0])).append(bigDecimalV).append("。")
                    .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）", "PurFiServiceImpl_31", "scmc-pm-mservice", new Object[0])).append("-> ")
                    .append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice", new Object[0])).append(bill.getString("billno")).append("，").append(ResManager.loadKDString("分录序号：", "PurFiServiceImpl_23", "scmc-pm-mservice", new Object[0]))
                    .append(entry.getInt("seq")).append("，").append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice", new Object[0])).append(bill.getPkValue())
                    .append("，").append(ResManager.loadKDString("分录ID：", "PurFiServiceImpl_25", "scmc-pm-mservice", new Object[0])).append(entry.getPkValue());
                trackLog.warn(result.toString());
            }
        } else {
            // Header-level branch used when no entry is passed; the values come from the order
            // header.
            BigDecimal wbBigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(bill.get(wbFieldKey));
            BigDecimal bigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(bill.get(compareFieldKey));
            // Same two tests as the entry branch: below zero first, otherwise more than 1.2 times
            // the header comparison field.
            if (wbBigDecimalV.compareTo(ZERO) < 0) {
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice", new Object[0])).append('\n')
                    .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice", new Object[0])).append("【 ").append(wbFieldName)
                    .append("】").append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice", new Object[0])).append(wbBigDecimalV).append("，")
                    .append(ResManager.loadKDString("小于零。 ", "PurFiServiceImpl_20", "scmc-pm-mservice", new Object[0]))
                    .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）-> ", "PurFiServiceImpl_21", "scmc-pm-mservice", new Object[0]))
                    .append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice", new Object[0])).append(bill.getString("billno")).append("，")
                    .append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice", new Object[0])).append(bill.getPkValue());
                trackLog.warn(result.toString());
            } else if (wbBigDecimalV.compareTo(bigDecimalV.multiply(MULTIPLE)) > 0) {
                // For example, a tax-inclusive total of 1000 with a paid total of 1210 exceeds
                // 1200 and produces this warning.
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice", new Object[0])).append('\n')
                    .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice", new Object[0])).append("【 ").append(wbFieldName)
                    .append("】").append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice", new Object[0])).append(wbBigDecimalV).append("，")
                    .append(ResManager.loadKDString("大于单据字段", "PurFiServiceImpl_26", "scmc-pm-mservice", new Object[0])).append("【 ").append(fieldName)
                    .append("】").append(ResManager.loadKDString("字段值为：", "PurFiServiceImpl_27", "scmc-pm-mservice", new Object[0])).append(bigDecimalV).append("。")
                    .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）", "PurFiServiceImpl_31", "scmc-pm-mservice", new Object[0])).append("-> ")
                    .append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice", new Object[0])).append(bill.getString("billno")).append("，")
                    .append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice", new Object[0])).append(bill.getPkValue());
                trackLog.warn(result.toString());
            }
        }
    }

}
