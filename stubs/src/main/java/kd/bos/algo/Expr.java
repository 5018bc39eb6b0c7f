/*
 * Stand-in for the platform's Algo engine, written from the project's calls: the expressions that
 * DataSet where/select/groupBy/join take. Field names (case-insensitive), number literals, null,
 * + - * / (division by zero gives null), = != <> < <= > >= (false when a side is null, except
 * "x = null" / "x != null", which test for null), YEAR(f), MONTH(f), parentheses, "expr as alias".
 * Numbers are compared by value, so 12.50 equals 12.5.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expr {
    /** Evaluates an expression against one row's values (null row: every field is null). */
    interface Ev {
        Object eval(Object[] row);
    }

    /** A select item: its output name and its expression. */
    record Item(String name, Ev ev) {
    }

    private static final Pattern ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+([\\w.]+)\\s*$");
    private static final Ev NULL = r -> null;

    private final String s;
    private final Map<String, Integer> index;
    private int p;

    private Expr(String s, Map<String, Integer> index) {
        this.s = s;
        this.index = index;
    }

    static Map<String, Integer> index(String[] columns) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            index.putIfAbsent(columns[i].toLowerCase(Locale.ROOT), i);
        }
        return index;
    }

    static int indexOf(Map<String, Integer> index, String field) {
        Integer i = index.get(field.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("Unknown field: " + field + " (fields: " + index.keySet() + ")");
        }
        return i;
    }

    /**
     * Only one comparison is parsed, and text left over after it throws. So in this stub a
     * condition cannot join comparisons with AND or OR. It also cannot hold a quoted string,
     * because primary() throws on a quote character. The platform's Algo engine accepts conditions
     * such as "billstatus = 'C' and qty > 0", but such a condition fails to parse here.
     */
    static Ev compile(String expr, Map<String, Integer> index) {
        Expr e = new Expr(expr, index);
        Ev ev = e.comparison();
        e.skip();
        if (e.p < e.s.length()) {
            throw e.error();
        }
        return ev;
    }

    static Item item(String selectItem, Map<String, Integer> index) {
        Matcher m = ALIAS.matcher(selectItem);
        String expr = m.matches() ? m.group(1) : selectItem;
        return new Item(m.matches() ? m.group(2) : selectItem.trim(), compile(expr, index));
    }

    static Object[] evalAll(Item[] items, Object[] row) {
        Object[] out = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i].ev().eval(row);
        }
        return out;
    }

    static Item[] items(String[] selectItems, Map<String, Integer> index) {
        Item[] items = new Item[selectItems.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = item(selectItems[i], index);
        }
        return items;
    }

    static String[] names(Item[] items) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name();
        }
        return names;
    }

    /** A value's identity for grouping and joining: numbers by value, dates by instant. */
    static Object key(Object v) {
        return v instanceof Number ? num(v).stripTrailingZeros() : v instanceof Date ? ((Date) v).toInstant() : v;
    }

    /** Key of a row for the given expressions; null when a join key part is null. */
    static List<Object> key(Ev[] evs, Object[] row, boolean nullable) {
        List<Object> key = new ArrayList<>(evs.length);
        for (Ev ev : evs) {
            Object v = ev.eval(row);
            if (v == null && !nullable) {
                return null;
            }
            key.add(key(v));
        }
        return key;
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            return new BigDecimal(((String) v).trim());
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) v).toInstant());
        }
        if (v instanceof Instant) {
            return Date.from((Instant) v);
        }
        throw new IllegalArgumentException("Not a date: " + v);
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private Ev comparison() {
        Ev a = additive();
        skip();
        String op = null;
        for (String o : new String[] { "!=", "<>", "<=", ">=", "==", "=", "<", ">" }) {
            if (s.startsWith(o, p)) {
                op = o;
                p += o.length();
                break;
            }
        }
        if (op == null) {
            return a;
        }
        Ev b = additive();
        String o = op;
        if (a == NULL || b == NULL) {
            Ev x = a == NULL ? b : a;
            if (o.equals("=") || o.equals("==")) {
                return r -> x.eval(r) == null;
            }
            if (o.equals("!=") || o.equals("<>")) {
                return r -> x.eval(r) != null;
            }
            return r -> Boolean.FALSE;
        }
        return r -> {
            Object u = a.eval(r);
            Object v = b.eval(r);
            if (u == null || v == null) {
                return Boolean.FALSE;
            }
            int c = compare(u, v);
            switch (o) {
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "!=": case "<>": return c != 0;
                default: return c == 0;
            }
        };
    }

    private Ev additive() {
        Ev a = term();
        for (skip(); p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-'); skip()) {
            a = arith(a, s.charAt(p++), term());
        }
        return a;
    }

    private Ev term() {
        Ev a = unary();
        for (skip(); p < s.length() && (s.charAt(p) == '*' || s.charAt(p) == '/'); skip()) {
            a = arith(a, s.charAt(p++), unary());
        }
        return a;
    }

    private Ev unary() {
        skip();
        if (p < s.length() && s.charAt(p) == '-') {
            p++;
            Ev x = unary();
            return r -> {
                Object v = x.eval(r);
                return v == null ? null : num(v).negate();
            };
        }
        return primary();
    }

    private Ev primary() {
        skip();
        if (p >= s.length()) {
            throw error();
        }
        char c = s.charAt(p);
        if (c == '(') {
            p++;
            Ev e = comparison();
            expect(')');
            return e;
        }
        int start = p;
        if (Character.isDigit(c) || c == '.') {
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                p++;
            }
            String text = s.substring(start, p);
            Object n = text.contains(".") ? new BigDecimal(text) : (Object) Long.valueOf(text);
            return r -> n;
        }
        if (!Character.isLetter(c) && c != '_') {
            throw error();
        }
        while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) {
            p++;
        }
        String name = s.substring(start, p);
        skip();
        if (p < s.length() && s.charAt(p) == '(') {
            p++;
            Ev arg = comparison();
            expect(')');
            String f = name.toUpperCase(Locale.ROOT);
            if (!f.equals("YEAR") && !f.equals("MONTH")) {
                throw new IllegalArgumentException("Unknown function " + name + " in: " + s);
            }
            int field = f.equals("YEAR") ? Calendar.YEAR : Calendar.MONTH;
            return r -> {
                Date d = date(arg.eval(r));
                if (d == null) {
                    return null;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                return cal.get(field) + (field == Calendar.MONTH ? 1 : 0);
            };
        }
        if (name.equalsIgnoreCase("null")) {
            return NULL;
        }
        int i = indexOf(index, name);
        return r -> r == null ? null : r[i];
    }

    private static Ev arith(Ev a, char op, Ev b) {
        return r -> {
            Object u = a.eval(r);
            Object v = b.eval(r);
            if (u == null || v == null) {
                return null;
            }
            BigDecimal x = num(u);
            BigDecimal y = num(v);
            switch (op) {
                case '+': return x.add(y);
                case '-': return x.subtract(y);
                case '*': return x.multiply(y);
                default:
                    if (y.signum() == 0) {
                        return null;
                    }
                    BigDecimal q = x.divide(y, MathContext.DECIMAL128);
                    return q.scale() < 0 ? q.setScale(0) : q;
            }
        };
    }

    private void expect(char c) {
        skip();
        if (p >= s.length() || s.charAt(p) != c) {
            throw error();
        }
        p++;
    }

    private void skip() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
            p++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot parse expression at " + p + ": " + s);
    }
}
