/*
 * Exercises each write-back entry point of PurFiServiceImpl against a fresh database for every
 * test, then reads the affected columns back with plain SQL. Each test builds its input maps with
 * param and list, calls one service method, and checks the returned success/message pair, the
 * order header, line and pay plan columns, and the rows of t_pm_writebackflow. Decimals are
 * compared as stripped plain text, so 250.00 and 250 are equal. Some tests first change rows with
 * DB.execute to reach the overflow, missing-conversion and parameter cases.
 */
package kd.scmc.pm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.scmc.pm.TestData;

/**
 * The write-back jobs of PurFiServiceImpl on the orders of examples/writeback.sql: order 30001 has line 30011
 * (A4纸 in 箱, base unit 个, 1 箱 = 5 个, settle org 100) and line 30012 (打印机 in 个, settle org 102), pay plan
 * rows 30021 and 30022.
 */
class PurFiServiceImplTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own service object.
     */
    private final PurFiServiceImpl service = new PurFiServiceImpl();

    @BeforeEach
    void setUp() {
        // Runs before every test: it resets the database, loads both data files and sets the
        // context to user 200 and org 100, so no write from one test reaches another.
        TestData.load(200, 100, "master-data.sql", "writeback.sql");
    }

    /** One write-back input for order 30001. */
    static Map<String, Object> param(long entryId, long settleOrgId, String amount, Long baseQty) {
        Map<String, Object> param = new HashMap<>();
        param.put("mainbillentity", "pm_purorderbill");
        param.put("mainbillid", 30001L);
        param.put("mainbillentryid", entryId);
        param.put("settleorgid", settleOrgId);
        param.put("amount", new BigDecimal(amount));
        // baseqty is left out entirely when null, so a service sees a missing key, not a null
        // value.
        if (baseQty != null) {
            param.put("baseqty", baseQty);
        }
        return param;
    }

    @SafeVarargs
    static List<Map<String, Object>> list(Map<String, Object>... params) {
        // Copies List.of into an ArrayList, so the list handed to the service can be changed.
        return new ArrayList<>(List.of(params));
    }

    /** The one value the query selects, as a plain decimal (no trailing zeros); a count as a number. */
    static Object value(String sql, Object... params) {
        // Binds the parameters in order, starting at index 1 as JDBC requires.
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                Object value = rs.getObject(1);
                // Decimals lose trailing zeros (2.40 becomes "2.4", 250.00 becomes "250"); other
                // values, such as a COUNT, come back as the driver returns them.
                return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object line(long entryId, String column) {
        // The column name is joined into the SQL text, so only column names written in the tests
        // belong here.
        return value("SELECT " + column + " FROM t_pm_purorderbill_billentry WHERE fentryid = ?", entryId);
    }

    static Object payRow(long entryId, String column) {
        return value("SELECT " + column + " FROM t_pm_purorderbill_purbillentry_pay WHERE fentryid = ?", entryId);
    }

    static Object header(long id, String column) {
        return value("SELECT " + column + " FROM t_pm_purorderbill WHERE fid = ?", id);
    }

    static long flows(String field) {
        // Counts only flow records whose fresult is '1' for the given field; the cast expects the
        // driver to return COUNT as a Long.
        return (Long) value("SELECT COUNT(*) FROM t_pm_writebackflow WHERE ffield = ? AND fresult = '1'", field);
    }

    static void assertResult(boolean success, String message, Map<String, Object> result) {
        assertEquals(success, result.get("success"));
        assertEquals(message, result.get("message"));
    }

    @Test
    void wbApQtyAndAmountAddsThePayableAmountAndQuantities() {
        // 12 个 in base units is 12 / 5 = 2.4 箱 in order units, since 1 箱 = 5 个.
        assertResult(true, "反写采购订单成功。", service.WbApQtyAndAmount(list(param(30011, 100, "250.00", 12L))));
        assertEquals("250", line(30011, "fpayableamount"));
        assertEquals("12", line(30011, "fpayablebaseqty"));
        assertEquals("2.4", line(30011, "fpayablepriceqty"));
        // The base-quantity flow record stores the 12 added, keyed by line, settle org and bill
        // number.
        assertEquals("12", value("SELECT fflow FROM t_pm_writebackflow WHERE ffield = 'payablebaseqty'"
                + " AND fbillentryid = 30011 AND fsettleorg = 100 AND fbillnumber = 'PO-WB-0001'"));
        assertEquals(1L, flows("payableamount"));
        assertEquals(1L, flows("payablepriceqty"));
    }

    @Test
    void wbApQtyAndAmountRefusesEmptyInputOtherEntitiesAndUnknownOrders() {
        // An empty list is refused before any row is read.
        assertResult(false, "接口参数异常：入参为空。", service.WbApQtyAndAmount(new ArrayList<>()));
        Map<String, Object> otherEntity = param(30011, 100, "10", 1L);
        otherEntity.put("mainbillentity", "ap_finapbill");
        Map<String, Object> noId = param(30011, 100, "10", 1L);
        noId.remove("mainbillid");
        // Of the two inputs, one names another entity and one has no mainbillid; the message
        // reported is the missing-id one.
        assertResult(false, "接口参数异常：核心单据ID为空。", service.WbApQtyAndAmount(list(otherEntity, noId)));
        Map<String, Object> unknown = param(30011, 100, "10", 1L);
        unknown.put("mainbillid", 39999L);
        // An id with no order in the database is refused with its own message.
        assertResult(false, "接口参数异常：核心单据ID在数据库中不存在。", service.WbApQtyAndAmount(list(unknown)));
        // None of the refusals wrote a line value or a flow record.
        assertEquals("0", line(30011, "fpayableamount"));
        assertEquals(0L, value("SELECT COUNT(*) FROM t_pm_writebackflow"));
    }

    @Test
    void wbPayAmountOnlyAddsToThePaidTotal() {
        assertResult(true, "反写采购订单成功。", service.WbPayAmountOnly(list(param(30011, 100, "200.00", null))));
        // Only the paid total grows; the prepaid total stays at zero.
        assertEquals("200", header(30001, "fpaidallamount"));
        assertEquals("0", header(30001, "fpaidpreallamount"));
        // the order's own record and the allocation's
        assertEquals(2L, flows("paidallamount"));
    }

    @Test
    void wbPreAmountAddsToThePaidAndPrepaidTotals() {
        assertResult(true, "反写采购订单成功。", service.WbPreAmount(list(param(30011, 100, "100.00", null))));
        // A prepayment adds the same amount to both the paid and the prepaid totals.
        assertEquals("100", header(30001, "fpaidallamount"));
        assertEquals("100", header(30001, "fpaidpreallamount"));
        // Unlike WbPayAmountOnly, this path leaves one paid-total flow record, not two.
        assertEquals(1L, flows("paidallamount"));
    }

    @Test
    void wbPayPlanPayAmountAddsToThePayPlanRowAndTheTotals() {
        assertResult(true, "反写采购订单成功。", service.WbPayPlanPayAmount(list(param(30021, 100, "300.00", null))));
        // Only the named pay plan row changes; row 30022 keeps zero.
        assertEquals("300", payRow(30021, "fpaidamount"));
        assertEquals("0", payRow(30022, "fpaidamount"));
        // The pay plan amount is also added to both header totals.
        assertEquals("300", header(30001, "fpaidallamount"));
        assertEquals("300", header(30001, "fpaidpreallamount"));
        assertEquals(1L, flows("paidamount"));
    }

    @Test
    void wbPayPlanJoinAmountAddsThePaidAndJoinedAmounts() {
        assertResult(true, "反写采购订单成功。", service.WbPayPlanJoinAmount(list(param(30022, 100, "150.00", null))));
        assertEquals("150", payRow(30022, "fpaidamount"));
        // The same amount goes to both the paid and the joined column of the row.
        assertEquals("150", payRow(30022, "fjoinpayamount"));
        assertEquals("150", header(30001, "fpaidallamount"));
        assertEquals("150", header(30001, "fpaidpreallamount"));
        assertEquals(1L, flows("joinpayamount"));
        // an order that fails to save (its paid total would overflow) leaves its flow records failed
        DB.execute(null, "UPDATE t_pm_purorderbill SET fpaidallamount = 9999999999999 WHERE fid = 30001", new Object[0]);
        // With the paid total near overflow, saving fails and the call throws instead of returning
        // a failure map.
        assertThrows(IllegalStateException.class,
                () -> service.WbPayPlanJoinAmount(list(param(30022, 100, "150.00", null))));
        // Still 1: the failed run added no flow record with fresult '1'.
        assertEquals(1L, flows("joinpayamount"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void wbPayPlanJoinAmountOnlyAddsTheJoinedAmountAlone() {
        // The deprecated path adds only the joined amount; the paid amounts on the row and the
        // header stay at zero.
        assertResult(true, "反写采购订单成功。", service.WbPayPlanJoinAmountOnly(list(param(30021, 100, "50.00", null))));
        assertEquals("50", payRow(30021, "fjoinpayamount"));
        assertEquals("0", payRow(30021, "fpaidamount"));
        assertEquals("0", header(30001, "fpaidallamount"));
    }

    @Test
    void writesBackOnlyWhereTheSettleOrgMatches() {
        // line 30012 is settled by 102; without a line id, and on the pay plan paths, the first line's (100) counts
        Map<String, Object> noLine = param(30012, 102, "99", null);
        noLine.remove("mainbillentryid");
        assertResult(true, "不满足反写采购订单条件。", service.WbApQtyAndAmount(list(param(30012, 100, "99", 1L))));
        // Here the first line's org, 100, is compared with 102, so nothing is written.
        assertResult(true, "不满足反写采购订单条件。", service.WbPayAmountOnly(list(noLine)));
        // The pay plan path also compares with the first line's org, 100, not with 102.
        assertResult(true, "不满足反写采购订单条件。", service.WbPayPlanPayAmount(list(param(30021, 102, "99", null))));
        assertEquals("0", line(30012, "fpayableamount"));
        assertEquals("0", header(30001, "fpaidallamount"));
        assertEquals("0", payRow(30021, "fpaidamount"));
        // each line under its own settle org
        service.WbApQtyAndAmount(list(param(30012, 102, "350", 1L)));
        assertEquals("350", line(30012, "fpayableamount"));
        assertEquals(102L, value("SELECT fsettleorg FROM t_pm_writebackflow WHERE ffield = 'payableamount'"));
    }

    @Test
    void convertsThePayableQuantityToTheOrderUnit() {
        // Amount 0 with base quantity 13: 13 / 5 = 2.6 order units are added.
        service.WbApQtyAndAmount(list(param(30011, 100, "0", 13L)));
        assertEquals("13", line(30011, "fpayablebaseqty"));
        assertEquals("2.6", line(30011, "fpayablepriceqty"));
        // a line with a payable quantity but no payable base quantity is topped up in order units only
        DB.execute(null, "UPDATE t_pm_purorderbill_billentry SET fpayablepriceqty = 1, fpayablebaseqty = 0"
                + " WHERE fentryid = 30011", new Object[0]);
        // Base quantity 0 with payable quantity 1: adding 5 个 raises the payable quantity by 5 / 5
        // = 1 to 2, while the base quantity stays 0.
        service.WbApQtyAndAmount(list(param(30011, 100, "0", 5L)));
        assertEquals("0", line(30011, "fpayablebaseqty"));
        assertEquals("2", line(30011, "fpayablepriceqty"));
        // without a conversion between the units the write-back fails and its flow records are marked failed
        DB.execute(null, "UPDATE t_pm_purorderbill_billentry SET funit = 302 WHERE fentryid = 30011", new Object[0]);
        // Unit 302 has no conversion to the base unit, so the conversion throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> service.WbApQtyAndAmount(list(param(30011, 100, "10", 5L))));
        // The amount is not saved and the payable-amount flow record is left with fresult '0'.
        assertEquals("0", line(30011, "fpayableamount"));
        assertEquals("0", value("SELECT fresult FROM t_pm_writebackflow WHERE ffield = 'payableamount'"));
    }

    @Test
    void aSecondWriteBackAddsToTheFirst() {
        service.WbApQtyAndAmount(list(param(30011, 100, "250", 12L)));
        service.WbApQtyAndAmount(list(param(30011, 100, "250", 13L)));
        // The amounts add up, 250 + 250 = 500, and so do the quantities: base 12 + 13 = 25 and
        // order units 2.4 + 2.6 = 5.
        assertEquals("500", line(30011, "fpayableamount"));
        assertEquals("25", line(30011, "fpayablebaseqty"));
        assertEquals("5", line(30011, "fpayablepriceqty"));
        // The newest flow record holds only this run's 2.6, not the running total.
        assertEquals("2.6", value("SELECT fflow FROM t_pm_writebackflow WHERE ffield = 'payablepriceqty'"
                + " ORDER BY fid DESC FETCH FIRST 1 ROWS ONLY"));
        // One call with two pay plan rows, then a second call for row 30021 alone.
        service.WbPayPlanJoinAmount(list(param(30021, 100, "100", null), param(30022, 100, "50", null)));
        service.WbPayPlanJoinAmount(list(param(30021, 100, "30", null)));
        // Row 30021 has 100 + 30 = 130 joined; the header totals add every row: 100 + 50 + 30 =
        // 180.
        assertEquals("130", payRow(30021, "fjoinpayamount"));
        assertEquals("180", header(30001, "fpaidallamount"));
        assertEquals("180", header(30001, "fpaidpreallamount"));
    }

    @Test
    void recordsNoFlowsWhenFlowRecordsAreCancelled() {
        // Sets the parameter flow_cancelrecord to 1 before any write-back runs.
        DB.execute(null, "INSERT INTO t_pm_dbparam (fkey, fvalue) VALUES (?, ?)", new Object[]{"flow_cancelrecord", "1"});
        service.WbApQtyAndAmount(list(param(30011, 100, "250", 12L)));
        service.WbPayPlanPayAmount(list(param(30021, 100, "300", null)));
        assertEquals("250", line(30011, "fpayableamount"));
        assertEquals("300", payRow(30021, "fpaidamount"));
        // The values are still written, but no flow record of any kind is stored.
        assertEquals(0L, value("SELECT COUNT(*) FROM t_pm_writebackflow"));
    }
}
