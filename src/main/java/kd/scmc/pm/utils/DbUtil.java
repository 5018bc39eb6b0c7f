/*
 * Thin static wrappers over DB: one runs a parameterized update on a route and returns the row
 * count, the other draws count new long ids for a table.
 */
package kd.scmc.pm.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库工具：执行 SQL、生成主键
 */
public class DbUtil {

    private DbUtil() {
    }

    /**
     * 执行带参数的增删改 SQL，返回影响行数
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    /**
     * 为表生成 count 个新主键
     */
    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
