/*
 * Stand-in for the platform's org service, written from the project's calls: org functions from
 * t_bos_org_function, org relations from t_bos_org_relation (plain JDBC with parameters).
 */
package kd.bos.servicehelper.org;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.org.model.OrgRelationParam;

public class OrgUnitServiceHelper {
    /** True when the org has the function (e.g. "05" inventory). */
    public static boolean checkOrgFunction(Long orgId, String functionCode) {
        List<Object[]> rows = query("SELECT forgid FROM t_bos_org_function WHERE forgid = ? AND ffunction = ?",
                new Object[]{orgId, functionCode});
        return !rows.isEmpty();
    }

    /**
     * The related orgs as {data: [{orgId, isDefault}]}, in relation order. With directViewType
     * "fromorg" they are the orgs related to the given one, otherwise the orgs it relates to. A view
     * type left null matches any.
     */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean up = "fromorg".equals(param.getDirectViewType());
        String sql = "SELECT " + (up ? "ffromorg" : "ftoorg") + ", fisdefault FROM t_bos_org_relation WHERE "
                + (up ? "ftoorg" : "ffromorg") + " = ? AND (CAST(? AS VARCHAR) IS NULL OR ffromviewtype = ?)"
                + " AND (CAST(? AS VARCHAR) IS NULL OR ftoviewtype = ?) ORDER BY ffromorg, ftoorg";
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object[] row : query(sql, new Object[]{param.getOrgId(), param.getFromViewType(), param.getFromViewType(),
                param.getToViewType(), param.getToViewType()})) {
            Map<String, Object> relation = new HashMap<>();
            relation.put("orgId", ((Number) row[0]).longValue());
            relation.put("isDefault", "1".equals(String.valueOf(row[1]).trim()));
            data.add(relation);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    private static List<Object[]> query(String sql, Object[] params) {
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[]{rs.getObject(1), rs.getMetaData().getColumnCount() > 1 ? rs.getObject(2) : null});
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
