/*
 * Stand-in for the platform's permission service, written from the project's calls: 1 when a
 * t_perm_grant row grants the user the permission item on the entity of the app in the org, else
 * 0. The third argument (the org view, "02" purchase) has no column: grants are per org.
 */
package kd.bos.servicehelper.permission;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import kd.bos.db.DB;

public class PermissionServiceHelper {
    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entity,
                                      String permItem) {
        if (userId == null || orgId == null) {
            return 0;
        }
        try (PreparedStatement ps = DB.getConnection().prepareStatement("SELECT COUNT(*) FROM t_perm_grant WHERE fuserid = ?"
                + " AND forgid = ? AND fappid = ? AND fentity = ? AND fpermitem = ?")) {
            Object[] params = {userId, orgId, appId, entity, permItem};
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1) > 0 ? 1 : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
