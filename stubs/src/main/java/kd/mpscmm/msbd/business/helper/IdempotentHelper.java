/*
 * Stand-in for the other app's (kd.mpscmm.msbd) idempotent helper, written from the project's
 * calls: a call is recorded per (service class, unique key) in t_idempotent_record once it
 * succeeded; a key already recorded is refused with a message.
 */
package kd.mpscmm.msbd.business.helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import kd.bos.db.DB;

public class IdempotentHelper {
    /** True when the key is not recorded yet for the class, so the call may go on. */
    public static boolean idempotentByUniqueKey(String serviceClass, String uniqueKey) {
        try (PreparedStatement ps = DB.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM t_idempotent_record WHERE fclass = ? AND funiquekey = ?")) {
            ps.setString(1, serviceClass);
            ps.setString(2, uniqueKey);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1) == 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Records the key as done (once). */
    public static void idempotentOp_success(String serviceClass, String uniqueKey) {
        if (!idempotentByUniqueKey(serviceClass, uniqueKey)) {
            return;
        }
        try (PreparedStatement ps = DB.getConnection().prepareStatement(
                "INSERT INTO t_idempotent_record (fclass, funiquekey, fcreatetime) VALUES (?, ?, ?)")) {
            ps.setString(1, serviceClass);
            ps.setString(2, uniqueKey);
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String getIdempotentMsg(String serviceClass, String uniqueKey) {
        return "幂等校验：该请求已处理，不再重复执行（服务：" + serviceClass + "，唯一键：" + uniqueKey + "）。";
    }
}
