/*
 * Stand-in for the platform's database access, written from the project's calls: one H2 database
 * (JDBC URL from the system property pm.db.url, in memory by default) serves the ORM, DB and
 * DbUtil. The schema (stubs-schema.sql, then pm-schema.sql from the classpath) is created when the
 * database has no tables.
 */
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import org.h2.tools.RunScript;

/**
 * Every call shares one static connection, which getConnection opens on first use and opens again
 * if it has been closed. execute and queryDataSet bind their parameters through prepare, which
 * turns any java.util.Date into a Timestamp. queryDataSet copies all rows into memory under the
 * column labels. genLongIds draws every id from the single sequence t_id_seq whatever table is
 * named, and the route and algo key arguments are not read.
 */
public class DB {
    private static Connection connection;

    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty("pm.db.url", "jdbc:h2:mem:pm;DB_CLOSE_DELAY=-1"));
                try (ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", null, new String[]{"TABLE"})) {
                    if (!rs.next()) {
                        createSchema();
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and creates the schema again (tests start from it). */
    public static synchronized void reset() {
        try (Statement st = getConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createSchema();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a SQL file (the host's data files). */
    public static void runScript(String file) {
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            RunScript.execute(getConnection(), reader);
        } catch (Exception e) {
            throw new IllegalStateException("cannot run " + file + ": " + e.getMessage(), e);
        }
    }

    private static void createSchema() throws SQLException {
        for (String resource : new String[]{"stubs-schema.sql", "pm-schema.sql"}) {
            try (Reader reader = new InputStreamReader(DB.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
                RunScript.execute(connection, reader);
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT NEXT VALUE FOR t_id_seq")) {
            for (int i = 0; i < count; i++) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    ids[i] = rs.getLong(1);
                }
            }
            return ids;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(columns, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
        }
        return ps;
    }
}
