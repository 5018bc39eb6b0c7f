/*
 * Stand-in for the other app's (kd.mpscmm.msbd) idempotent helper, written from the project's
 * calls: a call is recorded per (service class, unique key) in t_idempotent_record once it
 * succeeded; a key already recorded is refused with a message.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class IdempotentHelper {
    private static final DBRoute ROUTE = DBRoute.of("scm");

    /** True when the key is not recorded yet for the class, so the call may go on. */
    public static boolean idempotentByUniqueKey(String serviceClass, String uniqueKey) {
        return !DB.queryDataSet(IdempotentHelper.class.getName(), ROUTE,
                "SELECT fclass FROM t_idempotent_record WHERE fclass = ? AND funiquekey = ?",
                new Object[]{serviceClass, uniqueKey}).iterator().hasNext();
    }

    /** Records the key as done (once). */
    public static void idempotentOp_success(String serviceClass, String uniqueKey) {
        if (idempotentByUniqueKey(serviceClass, uniqueKey)) {
            DB.execute(ROUTE, "INSERT INTO t_idempotent_record (fclass, funiquekey, fcreatetime) VALUES (?, ?, ?)",
                    new Object[]{serviceClass, uniqueKey, new Date()});
        }
    }

    public static String getIdempotentMsg(String serviceClass, String uniqueKey) {
        return "幂等校验：该请求已处理，不再重复执行（服务：" + serviceClass + "，唯一键：" + uniqueKey + "）。";
    }
}
