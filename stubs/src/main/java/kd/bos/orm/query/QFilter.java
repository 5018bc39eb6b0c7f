/*
 * Stand-in for the platform's ORM query filter, written from the project's calls:
 * QFilter(property path, op, value) with ops =, !=, >, >=, <, <=, in, like, match (contains);
 * and / or; toArray(). The ORM stand-in (kd.bos.dataentity.entity.Orm) turns it into SQL.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Glue for the ORM stand-in: the whole filter as SQL, each single condition written by leafSql. */
    public String toSql(Function<QFilter, String> leafSql) {
        String sql = "(" + leafSql.apply(this) + ")";
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(leafSql) + ")";
        }
        return sql;
    }
}
