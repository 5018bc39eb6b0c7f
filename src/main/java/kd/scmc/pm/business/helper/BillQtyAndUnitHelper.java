/*
 * Converts a material quantity from one measure unit to another and rounds it to the target unit's
 * precision. Null, zero and same-unit inputs return before any query. Otherwise the material's
 * conversion rows between the two units are read in either direction, and the first usable row is
 * applied forwards or backwards. When no row fits, the call throws instead of returning a value.
 * The result is then rounded HALF_UP to the precision of the target unit, looked up from the
 * cache.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据数量与计量单位换算
 */
public class BillQtyAndUnitHelper {

    /**
     * Entity of per-material conversion rows, read here for srcunit, desunit, numerator and
     * denominator.
     */
    private static final String ENTITY_UNITCONV = "bd_measureunitconv";
    /**
     * Unit entity, loaded only to read the target unit's precision.
     */
    private static final String ENTITY_UNIT = "bd_measureunits";

    private BillQtyAndUnitHelper() {
    }

    /**
     * 按物料的计量单位换算关系，把 srcUnit 下的数量 qty 换算为 desUnit 下的数量，并按目标单位精度四舍五入。
     * 换算关系：1 srcunit = numerator / denominator desunit，也接受方向相反的换算行。
     * 同一单位直接返回原数量。
     *
     * @param materialId 物料（主档）id
     * @param srcUnit    源单位（bd_measureunits）
     * @param qty        源单位数量
     * @param desUnit    目标单位（bd_measureunits）
     * @return 目标单位数量
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // A null quantity gives zero rather than null, and no unit is read, so null units pass
        // here.
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        // Both units must be non-null and keyed by Long, or the cast or the call fails.
        Long srcUnitId = (Long) srcUnit.getPkValue();
        Long desUnitId = (Long) desUnit.getPkValue();
        // Returns the input as it is, without a query and without rounding to the target
        // precision.
        if (srcUnitId.equals(desUnitId) || qty.signum() == 0) {
            return qty;
        }

        // Both ids go into both in-filters, so rows in either direction match, and so do rows from
        // one of the units to itself; those match neither branch below and are skipped.
        List<Long> unitIds = Arrays.asList(srcUnitId, desUnitId);
        QFilter filter = new QFilter("material", "=", materialId)
                .and(new QFilter("srcunit", "in", unitIds))
                .and(new QFilter("desunit", "in", unitIds));
        DynamicObjectCollection convs = QueryServiceHelper.query(ENTITY_UNITCONV,
                "srcunit,desunit,numerator,denominator", filter.toArray());
        BigDecimal desQty = null;
        // The first usable row in query order wins; when rows exist in both directions, whichever
        // comes back first is used.
        for (DynamicObject conv : convs) {
            BigDecimal numerator = conv.getBigDecimal("numerator");
            BigDecimal denominator = conv.getBigDecimal("denominator");
            // Rows with a missing or zero factor are skipped, so the divisions below never divide
            // by zero.
            if (numerator == null || denominator == null || numerator.signum() == 0 || denominator.signum() == 0) {
                continue;
            }
            // Read through Number, so the id columns convert whatever numeric type they come back
            // as.
            long convSrc = ((Number) conv.get("srcunit")).longValue();
            long convDes = ((Number) conv.get("desunit")).longValue();
            // Forward row: qty × numerator / denominator. With 1 箱 = 5 个 stored as 箱→个, numerator
            // 5 and denominator 1, 12 箱 gives 60 个.
            if (convSrc == srcUnitId && convDes == desUnitId) {
                // DECIMAL128 keeps 34 significant digits, so a non-terminating quotient such as
                // 1/3 is cut off instead of throwing ArithmeticException.
                desQty = qty.multiply(numerator).divide(denominator, MathContext.DECIMAL128);
                break;
            }
            // Reverse row: qty × denominator / numerator. With that same 箱→个 row, 12 个 gives 12 ×
            // 1 / 5 = 2.4 箱.
            if (convSrc == desUnitId && convDes == srcUnitId) {
                desQty = qty.multiply(denominator).divide(numerator, MathContext.DECIMAL128);
                break;
            }
        }
        // 无换算关系时抛出异常：回写方据此失败回滚，不把源单位数量当作目标单位数量写入
        if (desQty == null) {
            // The message is filled with the material id and the two unit ids, in that order.
            throw new IllegalStateException(String.format(ResManager.loadKDString(
                    "物料[%1$s]未维护计量单位[%2$s]到[%3$s]的换算关系。", "BillQtyAndUnitHelper_0", "scmc-pm-business"),
                    materialId, srcUnitId, desUnitId));
        }

        // If the unit is not found, the quotient is returned at DECIMAL128 scale, without
        // rounding.
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(desUnitId, ENTITY_UNIT);
        if (unit != null) {
            // For example, with precision 2, 2.4 becomes 2.40 and 1/3 becomes 0.33.
            desQty = desQty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
        }
        return desQty;
    }
}
