/*
 * Stand-in for the platform's ORM query service, written from the project's calls: one SELECT with
 * LEFT JOINs along the property paths of the select fields, filters and order-by (see
 * kd.bos.dataentity.entity.Orm). Results are flat: one row per entry row when entry fields are
 * selected, each value under its alias or its path as written, a reference alone as its id.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** At most top rows (all when top is not positive). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                                int top) {
        return Orm.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Orm.exists(entityName, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBys);
    }
}
