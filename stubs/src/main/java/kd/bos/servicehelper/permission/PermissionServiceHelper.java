/*
 * Stand-in for the platform's permission service, written from the project's calls: 1 when a
 * t_perm_grant row grants the user the permission item on the entity of the app in the org, else
 * 0. The third argument (the org view, "02" purchase) has no column: grants are per org.
 */
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entity,
                                      String permItem) {
        if (userId == null || orgId == null) {
            return 0;
        }
        return DB.queryDataSet(PermissionServiceHelper.class.getName(), DBRoute.of("sys"),
                "SELECT fuserid FROM t_perm_grant WHERE fuserid = ? AND forgid = ? AND fappid = ? AND fentity = ?"
                        + " AND fpermitem = ?", new Object[]{userId, orgId, appId, entity, permItem})
                .iterator().hasNext() ? 1 : 0;
    }
}
