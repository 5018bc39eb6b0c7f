/*
 * Stand-in for the platform's org service, written from the project's calls: org functions from
 * t_bos_org_function, org relations from t_bos_org_relation (SQL with parameters).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgRelationParam;

public class OrgUnitServiceHelper {
    /** True when the org has the function (e.g. "05" inventory). */
    public static boolean checkOrgFunction(Long orgId, String functionCode) {
        return query("SELECT forgid FROM t_bos_org_function WHERE forgid = ? AND ffunction = ?",
                new Object[]{orgId, functionCode}).iterator().hasNext();
    }

    /**
     * The related orgs as {data: [{orgId, isDefault}]}, in relation order. With directViewType
     * "fromorg" they are the orgs related to the given one, otherwise the orgs it relates to. A view
     * type left null matches any.
     */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean up = "fromorg".equals(param.getDirectViewType());
        String sql = "SELECT " + (up ? "ffromorg" : "ftoorg") + " AS forgid, fisdefault FROM t_bos_org_relation WHERE "
                + (up ? "ftoorg" : "ffromorg") + " = ? AND (CAST(? AS VARCHAR) IS NULL OR ffromviewtype = ?)"
                + " AND (CAST(? AS VARCHAR) IS NULL OR ftoviewtype = ?) ORDER BY ffromorg, ftoorg";
        List<Map<String, Object>> data = new ArrayList<>();
        for (Row row : query(sql, new Object[]{param.getOrgId(), param.getFromViewType(), param.getFromViewType(),
                param.getToViewType(), param.getToViewType()})) {
            Map<String, Object> relation = new HashMap<>();
            relation.put("orgId", row.getLong("forgid"));
            relation.put("isDefault", "1".equals(String.valueOf(row.get("fisdefault")).trim()));
            data.add(relation);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    private static DataSet query(String sql, Object[] params) {
        return DB.queryDataSet(OrgUnitServiceHelper.class.getName(), DBRoute.of("sys"), sql, params);
    }
}
