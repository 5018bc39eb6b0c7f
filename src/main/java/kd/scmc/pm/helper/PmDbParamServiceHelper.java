/*
 * Reads one parameter by key from t_pm_dbparam on the scm route. It returns the first row's
 * fvalue, or null when the key is null or has no row.
 */
package kd.scmc.pm.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 采购管理参数（t_pm_dbparam）读取
 */
public class PmDbParamServiceHelper {

    private static final String SQL = "SELECT fvalue FROM t_pm_dbparam WHERE fkey = ?";

    private PmDbParamServiceHelper() {
    }

    /**
     * 参数值；未设置时为 null
     */
    public static String getValue(String key) {
        if (key == null) {
            return null;
        }
        DataSet dataSet = DB.queryDataSet(PmDbParamServiceHelper.class.getName(), DBRoute.of("scm"), SQL,
                new Object[]{key});
        // Returns inside the loop, so only the first row is read; when a key has several rows, no
        // order is set.
        for (Row row : dataSet) {
            return row.getString("fvalue");
        }
        return null;
    }
}
