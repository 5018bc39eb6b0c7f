/*
 * Stand-in for the platform's code rules, written from the project's calls: getNumber gives the
 * next number of an entity from the counter table t_coderule_counter(fentity, fnext), formatted
 * "<ENTITY IN UPPER CASE>-<counter, 6 digits>", e.g. PM_PURAPPLYBILL-000001.
 */
package kd.bos.servicehelper.coderule;

import java.util.Iterator;
import java.util.Locale;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CodeRuleServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    public static synchronized String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        Iterator<Row> rows = DB.queryDataSet(CodeRuleServiceHelper.class.getName(), ROUTE,
                "SELECT fnext FROM t_coderule_counter WHERE fentity = ?", new Object[]{entity}).iterator();
        long next = 1L;
        if (rows.hasNext()) {
            next = rows.next().getLong("fnext");
        } else {
            DB.execute(ROUTE, "INSERT INTO t_coderule_counter (fentity, fnext) VALUES (?, ?)", new Object[]{entity, next});
        }
        DB.execute(ROUTE, "UPDATE t_coderule_counter SET fnext = ? WHERE fentity = ?", new Object[]{next + 1, entity});
        return String.format("%s-%06d", entity.toUpperCase(Locale.ROOT), next);
    }
}
