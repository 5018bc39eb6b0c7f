/*
 * Stand-in for the platform's code rules, written from the project's calls: getNumber gives the
 * next number of an entity from the counter table t_coderule_counter(fentity, fnext), formatted
 * "<ENTITY IN UPPER CASE>-<counter, 6 digits>", e.g. PM_PURAPPLYBILL-000001.
 */
package kd.bos.servicehelper.coderule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        Connection conn = DB.getConnection();
        try {
            long next = 1L;
            try (PreparedStatement ps = conn.prepareStatement("SELECT fnext FROM t_coderule_counter WHERE fentity = ?")) {
                ps.setString(1, entity);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        next = rs.getLong(1);
                    } else {
                        try (PreparedStatement insert = conn.prepareStatement(
                                "INSERT INTO t_coderule_counter (fentity, fnext) VALUES (?, ?)")) {
                            insert.setString(1, entity);
                            insert.setLong(2, 1L);
                            insert.executeUpdate();
                        }
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("UPDATE t_coderule_counter SET fnext = ? WHERE fentity = ?")) {
                ps.setLong(1, next + 1);
                ps.setString(2, entity);
                ps.executeUpdate();
            }
            return String.format("%s-%06d", entity.toUpperCase(Locale.ROOT), next);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
