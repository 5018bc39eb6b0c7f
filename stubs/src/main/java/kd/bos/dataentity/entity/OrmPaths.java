/*
 * Stand-in for the platform's ORM, written from the project's calls: the SQL builder of one
 * statement (see Orm). The entity's table is t0; each entry or reference a property path passes
 * gets one LEFT JOIN (entry: t_e_k.fid = the parent's id; reference: target.fid = the reference
 * column), shared by the select fields, filters and order-by of the statement.
 */
package kd.bos.dataentity.entity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.orm.query.QFilter;

final class OrmPaths {

    private record Node(String alias, Orm.Table table) {
    }

    record Col(String sql, Integer type) {
    }

    final Orm.Table main;
    final List<Object> params = new ArrayList<>();
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();

    OrmPaths(String entity) {
        main = Orm.entityTable(entity);
        nodes.put("", new Node("t0", main));
    }

    /** The FROM part with the joins the paths resolved so far. */
    String from() {
        return main.name + " t0" + joins;
    }

    /** The column a property path ends at (a reference gives its id); null when a name is unknown. */
    Col col(String path) {
        String[] names = path.trim().toLowerCase(Locale.ROOT).split("\\.");
        Node node = nodes.get("");
        String key = "";
        for (int i = 0; i < names.length; i++) {
            Orm.Table table = node.table();
            String column = table.column(names[i]);
            if (i == names.length - 1) {
                return column == null ? null : new Col(node.alias() + "." + column, table.columns.get(column));
            }
            key += "." + names[i];
            if (column != null && table.refs.containsKey(column)) {
                Orm.Table target = Orm.table(table.refs.get(column));
                node = join(key, target, target.pk(), node.alias() + "." + column);
            } else if (column == null && table.entries.containsKey(names[i])) {
                node = join(key, Orm.table(table.entries.get(names[i])), "fid", node.alias() + "." + table.pk());
            } else {
                return null;
            }
        }
        return null;
    }

    private Node join(String key, Orm.Table table, String column, String on) {
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node("t" + nodes.size(), table);
            nodes.put(key, node);
            joins.append(" LEFT JOIN ").append(table.name).append(' ').append(node.alias()).append(" ON ")
                    .append(node.alias()).append('.').append(column).append(" = ").append(on);
        }
        return node;
    }

    String where(QFilter[] filters) {
        StringJoiner sql = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                sql.add(filters[i].toSql(this::condition));
            }
        }
        return sql.toString();
    }

    private String condition(QFilter filter) {
        Col col = col(filter.getProperty());
        if (col == null) {
            throw new IllegalArgumentException("unknown property " + filter.getProperty() + " of " + main.entity());
        }
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        Object value = filter.getValue();
        switch (cp) {
            case "in":
            case "not in":
                List<Object> values = list(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                values.forEach(v -> params.add(Orm.toDb(v, col.type())));
                return col.sql() + ("in".equals(cp) ? " IN (" : " NOT IN (") + Orm.marks(values.size()) + ")";
            case "like":
            case "match":
                params.add("match".equals(cp) ? "%" + value + "%" : value);
                return col.sql() + " LIKE ?";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    return col.sql() + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(Orm.toDb(value, col.type()));
                return col.sql() + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("unsupported filter op " + filter.getCP());
        }
    }

    /** The order-by terms as given ("billentry.material desc, biztime desc"), then the id and the entry seqs. */
    String orderBy(String orderBy) {
        StringJoiner sql = new StringJoiner(", ", " ORDER BY ", "");
        for (String term : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = term.trim().split("\\s+");
            Col col = parts[0].isEmpty() ? null : col(parts[0]);
            if (col != null) {
                sql.add(col.sql() + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : ""));
            }
        }
        sql.add("t0." + main.pk());
        for (Node node : nodes.values()) {
            if (node.table().isEntry() && node.table() != main) {
                sql.add(node.alias() + (node.table().columns.containsKey("fseq") ? ".fseq, " + node.alias() + "." : ".") + "fentryid");
            }
        }
        return sql.toString();
    }

    private static List<Object> list(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
