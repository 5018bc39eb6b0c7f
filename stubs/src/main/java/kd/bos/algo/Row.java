/*
 * Stand-in for the platform's Algo engine, written from the project's calls: one row of a DataSet,
 * fields looked up by name case-insensitively; an unknown name fails.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Integer> index;
    private final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    public Object get(String field) {
        return values[Expr.indexOf(index, field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Long ? (Long) v : Long.valueOf(Expr.num(v).longValue());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Integer ? (Integer) v : Integer.valueOf(Expr.num(v).intValue());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Expr.num(v);
    }

    public Date getDate(String field) {
        return Expr.date(get(field));
    }
}
