/*
 * Stand-in for the other app's (kd.mpscmm.msbd) receipt/payment write-back allocation, written
 * from the project's calls. The real allocation belongs to that app; this stand-in writes no data
 * of its own and reports, through the callback, one flow record per param, built from that
 * param's own values (mainbillid, mainbillentryid, billno when given, amount, settleorgid, scene)
 * and the given entry key. The field is paidpreallamount for a prepayment, else paidallamount.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class RecPayWriteBackHelper {
    public interface FlowRecordCallback {
        void onFlowRecord(FlowRecord record);
    }

    public static void writeBackAndAllocate(String entity, boolean isPrePay, String entryKey, boolean alreadyWrittenBack,
                                            List<Map<String, Object>> params, FlowRecordCallback callback) {
        for (Map<String, Object> param : params) {
            Object amount = param.get("amount");
            callback.onFlowRecord(new FlowRecord(entryKey, id(param.get("mainbillid")),
                    param.get("billno") == null ? "" : String.valueOf(param.get("billno")), id(param.get("mainbillentryid")),
                    isPrePay ? "paidpreallamount" : "paidallamount",
                    amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString()),
                    id(param.get("settleorgid")), param.get("scene") == null ? null : String.valueOf(param.get("scene"))));
        }
    }

    private static long id(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public static class FlowRecord {
        private final String entrySign;
        private final long billId;
        private final String billNumber;
        private final long entryId;
        private final String field;
        private final BigDecimal flow;
        private final long settleOrgId;
        private final String scene;

        FlowRecord(String entrySign, long billId, String billNumber, long entryId, String field, BigDecimal flow,
                   long settleOrgId, String scene) {
            this.entrySign = entrySign;
            this.billId = billId;
            this.billNumber = billNumber;
            this.entryId = entryId;
            this.field = field;
            this.flow = flow;
            this.settleOrgId = settleOrgId;
            this.scene = scene;
        }

        public String getEntrySign() {
            return entrySign;
        }

        public long getBillId() {
            return billId;
        }

        public String getBillNumber() {
            return billNumber;
        }

        public long getEntryId() {
            return entryId;
        }

        /** The params carry no entry sequence, so it is 0. */
        public int getBillSeq() {
            return 0;
        }

        public String getField() {
            return field;
        }

        public BigDecimal getFlow() {
            return flow;
        }

        public long getSettleOrgId() {
            return settleOrgId;
        }

        public String getScene() {
            return scene;
        }
    }
}
