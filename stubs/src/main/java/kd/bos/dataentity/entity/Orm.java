/*
 * Stand-in for the platform's ORM, written from the project's calls: the SQL side behind
 * QueryServiceHelper, BusinessDataServiceHelper and SaveServiceHelper (public only because they
 * live in other packages). One rule for every entity, read from the H2 database metadata:
 * entity e is table t_e, property p is column fp, id is fid; entry k of e is table t_e_k (fentryid
 * its id, fid its parent, fseq its seq); a column REFERENCES t_x(fid) is a reference to entity x.
 * Property paths (billentry.material.masterid.id) become LEFT JOINs (OrmPaths); values are `?`
 * parameters.
 */
package kd.bos.dataentity.entity;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final DBRoute ROUTE = DBRoute.of("scm");

    /** A reference of a loaded object, read when first asked for: target table and id. */
    record Ref(String table, Object id) {
    }

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Map<String, Table> TABLES = new HashMap<>();
    private static Connection cachedFor;

    private Orm() {
    }

    // ------------------------------------------------------------------ flat queries

    /** Rows of the select fields, each value under its alias or its path as written. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : select(entity, selectFields, filters, orderBy, top, names)) {
            DynamicObject obj = new DynamicObject(entity);
            for (int i = 0; i < row.length; i++) {
                obj.set(names.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = select(entity, selectFields, filters, orderBy, -1, names);
        return new DataSet(names.toArray(new String[0]), rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        OrmPaths paths = new OrmPaths(entity);
        String where = paths.where(filters);
        return !rows("SELECT 1 FROM " + paths.from() + where + " FETCH FIRST 1 ROWS ONLY", paths.params, null).isEmpty();
    }

    /** A select field whose property is not in the tables gives null. */
    private static List<Object[]> select(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
                                         List<String> names) {
        OrmPaths paths = new OrmPaths(entity);
        StringJoiner columns = new StringJoiner(", ");
        for (String field : selectFields.split(",")) {
            if (!field.isBlank()) {
                Matcher alias = ALIAS.matcher(field.trim());
                String path = alias.matches() ? alias.group(1).trim() : field.trim();
                names.add(alias.matches() ? alias.group(2) : path);
                OrmPaths.Col col = paths.col(path);
                columns.add(col == null ? "NULL" : col.sql());
            }
        }
        String where = paths.where(filters);
        String order = paths.orderBy(orderBy);
        if (top > 0) {
            paths.params.add(top);
        }
        return rows("SELECT " + columns + " FROM " + paths.from() + where + order + (top > 0 ? " FETCH FIRST ? ROWS ONLY" : ""),
                paths.params, null);
    }

    // ------------------------------------------------------------------ whole objects

    /** Whole objects (every column, entries, references) of the rows the filters select. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        OrmPaths paths = new OrmPaths(entity);
        String where = paths.where(filters);
        String order = paths.orderBy(orderBy);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : rows("SELECT t0." + paths.main.pk() + " FROM " + paths.from() + where + order, paths.params, null)) {
            ids.add(row[0]);
        }
        return objects(paths.main, new ArrayList<>(ids)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = pk == null ? Collections.emptyList() : objects(entityTable(entity), List.of(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    /** A new object of the entity: no values yet, an empty collection per entry. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(entity);
        for (String entry : entityTable(entity).entries.keySet()) {
            obj.set(entry, new DynamicObjectCollection());
        }
        return obj;
    }

    static DynamicObject resolve(Ref ref) {
        if (ref.id() instanceof Number && ((Number) ref.id()).longValue() == 0) {
            return null;
        }
        List<DynamicObject> found = objects(table(ref.table()), List.of(ref.id()));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects of the ids, in their order: main row, entry rows by seq, references read on first use. */
    private static List<DynamicObject> objects(Table table, List<Object> ids) {
        Map<String, DynamicObject> byId = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> labels = new ArrayList<>();
        for (Object[] row : rows("SELECT * FROM " + table.name + " WHERE " + table.pk() + " IN (" + marks(ids.size()) + ")", ids, labels)) {
            DynamicObject obj = object(table, labels, row);
            byId.put(String.valueOf(obj.values.get("id")), obj);
        }
        List<Object> found = new ArrayList<>();
        byId.values().forEach(obj -> found.add(obj.values.get("id")));
        for (Map.Entry<String, String> entry : table.entries.entrySet()) {
            Table entryTable = table(entry.getValue());
            byId.values().forEach(obj -> obj.values.put(entry.getKey(), new DynamicObjectCollection()));
            if (found.isEmpty()) {
                continue;
            }
            List<String> entryLabels = new ArrayList<>();
            String sql = "SELECT * FROM " + entryTable.name + " WHERE fid IN (" + marks(found.size()) + ") ORDER BY fid, "
                    + (entryTable.columns.containsKey("fseq") ? "fseq, " : "") + "fentryid";
            for (Object[] row : rows(sql, found, entryLabels)) {
                DynamicObject parent = byId.get(String.valueOf(row[entryLabels.indexOf("fid")]));
                ((DynamicObjectCollection) parent.values.get(entry.getKey())).add(object(entryTable, entryLabels, row));
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        ids.stream().map(String::valueOf).distinct().map(byId::get).filter(obj -> obj != null).forEach(result::add);
        return result;
    }

    private static DynamicObject object(Table table, List<String> labels, Object[] row) {
        DynamicObject obj = new DynamicObject(table.entity());
        for (int i = 0; i < row.length; i++) {
            String property = table.property(labels.get(i));
            String target = table.refs.get(labels.get(i));
            if (property != null) {
                obj.values.put(property, target != null && row[i] != null ? new Ref(target, row[i]) : row[i]);
            }
        }
        return obj;
    }

    // ------------------------------------------------------------------ save

    /** Writes each object's row and its entry rows: a new id and INSERT when it has none, else UPDATE. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            save(entityTable(obj.entity), obj, null, 0);
        }
    }

    private static void save(Table table, DynamicObject obj, Object parentId, int seq) {
        Object id = obj.values.get("id");
        boolean isNew = id == null || id instanceof Number && ((Number) id).longValue() == 0;
        if (isNew) {
            id = DB.genLongIds(table.name, 1)[0];
            obj.values.put("id", id);
        }
        if (table.isEntry() && obj.values.get("seq") == null) {
            obj.values.put("seq", seq);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        obj.values.forEach((property, value) -> {
            String column = table.column(property);
            if (column != null && !(value instanceof DynamicObjectCollection)) {
                row.put(column, toDb(value, table.columns.get(column)));
            }
        });
        row.remove(table.pk());
        if (table.isEntry()) {
            row.put("fid", parentId);
        }
        List<Object> params = new ArrayList<>(row.values());
        params.add(id);
        String set = row.isEmpty() ? table.pk() + " = " + table.pk() : String.join(" = ?, ", row.keySet()) + " = ?";
        if (isNew || execute("UPDATE " + table.name + " SET " + set + " WHERE " + table.pk() + " = ?", params) == 0) {
            row.put(table.pk(), id);
            execute("INSERT INTO " + table.name + " (" + String.join(", ", row.keySet()) + ") VALUES (" + marks(row.size()) + ")",
                    new ArrayList<>(row.values()));
        }
        for (Map.Entry<String, String> entry : table.entries.entrySet()) {
            if (obj.values.get(entry.getKey()) instanceof DynamicObjectCollection) {
                int i = 0;
                for (DynamicObject entryRow : (DynamicObjectCollection) obj.values.get(entry.getKey())) {
                    save(table(entry.getValue()), entryRow, id, ++i);
                }
            }
        }
    }

    // ------------------------------------------------------------------ JDBC

    private static List<Object[]> rows(String sql, List<Object> params, List<String> labels) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; labels != null && i <= meta.getColumnCount(); i++) {
                labels.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[meta.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = read(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int execute(String sql, List<Object> params) {
        return DB.execute(ROUTE, sql, params.toArray());
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = DB.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    /** Database values as the ORM gives them: dates as java.util.Date, large text as String. */
    private static Object read(Object value) throws SQLException {
        if (value instanceof Clob) {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value instanceof OffsetDateTime ? Date.from(((OffsetDateTime) value).toInstant()) : value;
    }

    /** A value as the column takes it: an object by its id, a Boolean as "1"/"0" in a text column. */
    static Object toDb(Object value, Integer type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Ref) {
            value = ((Ref) value).id();
        }
        if (value instanceof Boolean && type != null && (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR
                || type == Types.NVARCHAR)) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
    }

    static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    // ------------------------------------------------------------------ metadata

    /** A table as the metadata tells it; names lower case. */
    static final class Table {
        final String name;
        final Map<String, Integer> columns = new LinkedHashMap<>();
        /** reference column -> target table */
        final Map<String, String> refs = new HashMap<>();
        /** entry key -> entry table */
        final Map<String, String> entries = new LinkedHashMap<>();

        Table(String name) {
            this.name = name;
        }

        boolean isEntry() {
            return columns.containsKey("fentryid");
        }

        String pk() {
            return isEntry() ? "fentryid" : "fid";
        }

        String entity() {
            return name.substring(2);
        }

        String column(String property) {
            if ("id".equals(property)) {
                return pk();
            }
            return columns.containsKey("f" + property) ? "f" + property
                    : columns.containsKey(property) && !"fid".equals(property) ? property : null;
        }

        /** The property of a column; null for an entry row's parent id. */
        String property(String column) {
            if (column.equals(pk())) {
                return "id";
            }
            return "fid".equals(column) ? null : column.startsWith("f") ? column.substring(1) : column;
        }
    }

    static Table entityTable(String entity) {
        Table table = table("t_" + entity);
        if (table == null) {
            throw new IllegalArgumentException("no table t_" + entity + " for entity " + entity);
        }
        return table;
    }

    /** The table's metadata, read once per connection; null when there is no such table. */
    static synchronized Table table(String name) {
        Connection connection = DB.getConnection();
        if (connection != cachedFor) {
            TABLES.clear();
            cachedFor = connection;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!TABLES.containsKey(key)) {
            try {
                Table table = readTable(connection.getMetaData(), key);
                if (table == null) {
                    return null;
                }
                TABLES.put(key, table);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return TABLES.get(key);
    }

    private static Table readTable(DatabaseMetaData meta, String name) throws SQLException {
        Map<String, String[]> tables = new HashMap<>();
        try (ResultSet rs = meta.getTables(null, null, "%", null)) {
            while (rs.next()) {
                if (!"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                    tables.put(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT),
                            new String[]{rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")});
                }
            }
        }
        String[] found = tables.get(name);
        if (found == null) {
            return null;
        }
        Table table = new Table(name);
        try (ResultSet rs = meta.getColumns(null, found[0], found[1], "%")) {
            while (rs.next()) {
                if (found[1].equals(rs.getString("TABLE_NAME"))) {
                    table.columns.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"));
                }
            }
        }
        try (ResultSet rs = meta.getImportedKeys(null, found[0], found[1])) {
            while (rs.next()) {
                String column = rs.getString("FKCOLUMN_NAME").toLowerCase(Locale.ROOT);
                if (!"fid".equals(column) && !column.equals(table.pk())) {
                    table.refs.put(column, rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
        }
        for (String other : tables.keySet()) {
            Table entry = other.startsWith(name + "_") ? table(other) : null;
            if (entry != null && entry.columns.containsKey("fentryid") && entry.columns.containsKey("fid")) {
                table.entries.put(other.substring(name.length() + 1), other);
            }
        }
        return table;
    }
}
