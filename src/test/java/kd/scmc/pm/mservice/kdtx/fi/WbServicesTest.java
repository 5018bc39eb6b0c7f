/*
 * Calls the two writeback services through doExecute with a platform-style CommonParam for one
 * line of order 30002. It then reads the written columns back over JDBC. Each service must accept
 * a call once and refuse the same parameters again with an idempotency message, while other
 * parameters count as a new call. A parameter that is not a CommonParam, or an empty one, must
 * fail before anything is recorded.
 */
package kd.scmc.pm.mservice.kdtx.fi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.scmc.pm.TestData;

/**
 * The two transactional services on order 30002 of examples/writeback.sql: line 30013 (A4纸 in 箱, base unit 个,
 * 1 箱 = 5 个, settle org 100), pay plan row 30023.
 */
class WbServicesTest {

    @BeforeEach
    void setUp() {
        TestData.load(200, 100, "master-data.sql", "writeback.sql");
    }

    /** A CommonParam {"list":[one input for order 30002]}, built anew each time as the platform would. */
    private static CommonParam param(long entryId, String amount, Long baseQty) {
        // baseqty is added only when given, so the pay plan calls send none.
        Map<String, Object> input = new HashMap<>();
        input.put("mainbillentity", "pm_purorderbill");
        input.put("mainbillid", 30002L);
        input.put("mainbillentryid", entryId);
        input.put("settleorgid", 100L);
        input.put("amount", new BigDecimal(amount));
        if (baseQty != null) {
            input.put("baseqty", baseQty);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("list", List.of(input));
        return new CommonParam(values);
    }

    /**
     * Reads the first column of the first row. stripTrailingZeros makes 500.00 compare as "500".
     * An empty result makes getBigDecimal throw SQLException, which is wrapped here. A SQL NULL
     * gives a null BigDecimal and a NullPointerException.
     */
    private static String value(String sql) {
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getBigDecimal(1).stripTrailingZeros().toPlainString();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void wbApQtyAndAmountServiceWritesBackOnceAndRefusesTheSameParametersAgain() {
        WbApQtyAndAmountService service = new WbApQtyAndAmountService();
        DtxResponse first = service.doExecute(param(30013, "500.00", 50L), null);
        assertTrue(first.getSuccess());
        assertEquals("反写采购订单成功。", first.getMessage());
        DtxResponse again = service.doExecute(param(30013, "500.00", 50L), null);
        assertFalse(again.getSuccess());
        assertTrue(again.getMessage().startsWith("幂等校验"), again.getMessage());
        // The refused second call left the amount at 500, so it wrote nothing more.
        assertEquals("500", value("SELECT fpayableamount FROM t_pm_purorderbill_billentry WHERE fentryid = 30013"));
        // 50 base pieces at 5 pieces a box are 10 boxes, in the line's order unit.
        assertEquals("10", value("SELECT fpayablepriceqty FROM t_pm_purorderbill_billentry WHERE fentryid = 30013"));
        assertEquals("3", value("SELECT COUNT(*) FROM t_pm_writebackflow WHERE fscene = 'WbApQtyAndAmount'"));
    }

    @Test
    void wbPayPlanPayAmountServiceWritesBackOnceAndRefusesTheSameParametersAgain() {
        WbPayPlanPayAmountService service = new WbPayPlanPayAmountService();
        assertTrue(service.doExecute(param(30023, "400.00", null), null).getSuccess());
        DtxResponse again = service.doExecute(param(30023, "400.00", null), null);
        assertFalse(again.getSuccess());
        assertTrue(again.getMessage().startsWith("幂等校验"), again.getMessage());
        // The pay row and the order header each hold the 400 of the single accepted call.
        assertEquals("400", value("SELECT fpaidamount FROM t_pm_purorderbill_purbillentry_pay WHERE fentryid = 30023"));
        assertEquals("400", value("SELECT fpaidpreallamount FROM t_pm_purorderbill WHERE fid = 30002"));
        // other parameters are a new call
        assertTrue(service.doExecute(param(30023, "100.00", null), null).getSuccess());
        // The header's fpaidallamount is expected at 500, the 400 and 100 of the two accepted
        // calls together.
        assertEquals("500", value("SELECT fpaidallamount FROM t_pm_purorderbill WHERE fid = 30002"));
    }

    @Test
    void parametersThatAreNotACommonParamOrEmptyFail() {
        for (BaseECService service : new BaseECService[]{new WbApQtyAndAmountService(), new WbPayPlanPayAmountService()}) {
            // A plain Map is not a CommonParam and fails with the parameter-error message. A
            // CommonParam with no values fails with the empty-parameter message.
            DtxResponse notCommon = service.doExecute(Map.of("list", List.of()), null);
            assertFalse(notCommon.getSuccess());
            assertEquals("接口参数异常", notCommon.getMessage());
            DtxResponse empty = service.doExecute(new CommonParam(new HashMap<>()), null);
            assertFalse(empty.getSuccess());
            assertEquals("接口参数为空。", empty.getMessage());
        }
        // No idempotency record is left by any of the four rejected calls.
        assertEquals("0", value("SELECT COUNT(*) FROM t_idempotent_record"));
    }
}
