/*
 * Stand-in for the platform's Algo engine, written from the project's calls: groupBy(keys) then
 * max/min/sum(field) ... finish(). The result has the key columns, then one column per aggregate
 * under the aggregated field's own name. Groups keep the order of their first row; keys match by
 * value (12.50 = 12.5); nulls are skipped by the aggregates (all null gives null).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields.clone();
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[] { "max", field });
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[] { "min", field });
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] { "sum", field });
        return this;
    }

    public DataSet finish() {
        Expr.Item[] keys = Expr.items(groupFields, source.index());
        Expr.Ev[] keyEvs = new Expr.Ev[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyEvs[i] = keys[i].ev();
        }
        int n = keys.length;
        String[] columns = new String[n + aggregates.size()];
        System.arraycopy(Expr.names(keys), 0, columns, 0, n);
        Expr.Ev[] aggEvs = new Expr.Ev[aggregates.size()];
        for (int i = 0; i < aggEvs.length; i++) {
            columns[n + i] = aggregates.get(i)[1].trim();
            aggEvs[i] = Expr.compile(aggregates.get(i)[1], source.index());
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            Object[] out = groups.computeIfAbsent(Expr.key(keyEvs, row, true), k -> {
                Object[] o = new Object[columns.length];
                System.arraycopy(Expr.evalAll(keys, row), 0, o, 0, n);
                return o;
            });
            for (int i = 0; i < aggEvs.length; i++) {
                Object v = aggEvs[i].eval(row);
                Object cur = out[n + i];
                if (v == null) {
                    continue;
                }
                switch (aggregates.get(i)[0]) {
                    case "max":
                        out[n + i] = cur == null || Expr.compare(v, cur) > 0 ? v : cur;
                        break;
                    case "min":
                        out[n + i] = cur == null || Expr.compare(v, cur) < 0 ? v : cur;
                        break;
                    default:
                        out[n + i] = cur == null ? Expr.num(v) : ((BigDecimal) cur).add(Expr.num(v));
                }
            }
        }
        return new DataSet(columns, new ArrayList<>(groups.values()));
    }
}
