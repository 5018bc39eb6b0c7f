/*
 * Stand-in for the platform's Algo engine, written from the project's calls: an in-memory table
 * (column names case-insensitive) that keeps its rows in input order and can be read more than
 * once. Expressions are those of Expr. A DataSet made inside an AlgoContext is released when that
 * context closes.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row> {
    private final String[] columns;
    private final Map<String, Integer> index;
    private final List<Object[]> rows;
    private boolean released;

    public DataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns.clone();
        this.index = Expr.index(this.columns);
        this.rows = new ArrayList<>(rows);
        AlgoContext.register(this);
    }

    /** Rows for which the condition is true. */
    public DataSet where(String condition) {
        Expr.Ev ev = Expr.compile(condition, index);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            if (Boolean.TRUE.equals(ev.eval(row))) {
                out.add(row);
            }
        }
        return new DataSet(columns, out);
    }

    /** An independent copy. */
    public DataSet copy() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            out.add(row.clone());
        }
        return new DataSet(columns, out);
    }

    /** One column per item: a field name, or an expression with "as alias". */
    public DataSet select(String[] fields) {
        Expr.Item[] items = Expr.items(fields, index);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            out.add(Expr.evalAll(items, row));
        }
        return new DataSet(Expr.names(items), out);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** The first n rows. */
    public DataSet top(int n) {
        List<Object[]> all = rows();
        return new DataSet(columns, all.subList(0, Math.max(0, Math.min(n, all.size()))));
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows().iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(index, it.next());
            }
        };
    }

    String[] columns() {
        return columns;
    }

    Map<String, Integer> index() {
        return index;
    }

    List<Object[]> rows() {
        if (released) {
            throw new IllegalStateException("DataSet released: its AlgoContext is closed");
        }
        return rows;
    }

    void release() {
        released = true;
    }
}
